package com.pelribex.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts ShftFragment: the game opens the cross-promotion screen by starting this activity.
 */
public class ShftActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().add(android.R.id.content, new ShftFragment()).commit();
    }
  }
}
