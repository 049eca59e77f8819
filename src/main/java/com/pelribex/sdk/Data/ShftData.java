package com.pelribex.sdk.Data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding the cross-promotion advertisements and which one the screen shows next.
 */
public class ShftData {
  private static ShftData mInstance;

  public JSONArray advertisements = new JSONArray();
  private int mCurrentAdvertisementIndex = 0;

  public static ShftData getInstance() {
    if (mInstance == null) {
      mInstance = new ShftData();
    }
    return mInstance;
  }

  private ShftData() {}

  /**
   * Never null: an empty JSONObject when there is no advertisement.
   */
  public JSONObject getCurrentAdvertisement() {
    JSONObject advertisement = advertisements.optJSONObject(mCurrentAdvertisementIndex % Math.max(1, advertisements.length()));
    return advertisement != null ? advertisement : new JSONObject();
  }

  /**
   * Steps to the next advertisement, back to the first after the last.
   */
  public void incrementCurrentAdvertisementIndex() {
    mCurrentAdvertisementIndex = (mCurrentAdvertisementIndex + 1) % Math.max(1, advertisements.length());
  }
}
