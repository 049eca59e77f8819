/*
 * Shows the current advertisement held by ShftData in an Android fragment. onCreateView inflates
 * the layout, finds the views, and sends clicks to ShftUi: the install button, install image
 * button and ad image go to onInstallClicked, and both close views go to onCloseClicked.
 * alignLayout then places the close and install buttons from the ad's "layout" JSON, and
 * renderAdvertisements loads each of the ad's assets as a video or an image. Both steps read the
 * view fields, so the findViewById calls must run first. A static instance field always holds the
 * most recently constructed fragment.
 */
package com.pelribex.ui;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.Utils.UiUtils;
import com.pelribex.unity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShftFragment extends Fragment {
  private final static String TAG = ShftFragment.class.getSimpleName();

  /**
   * Every constructor call overwrites this, so it always refers to the latest fragment built.
   * getInstance creates a fragment only when none has been constructed yet.
   */
  private static ShftFragment mInstance;
  /**
   * Pixel value, because setMargins takes pixels. It is applied only to the edges a button is
   * aligned against.
   */
  private static final int DEFAULT_MARGIN = 25;

  // UI Variables
  private Button mInstallButton;
  private ImageButton mInstallButtonImage;
  private Button mCloseButton;
  private ImageButton mCloseButtonImage;
  private ProgressBar mLoadingSpinner;
  private ImageView mImageView;
  private VideoView mVideoView;

  public ShftFragment() {
    mInstance = this;
  }

  public static ShftFragment getInstance() {
    if (mInstance == null) {
      mInstance = new ShftFragment();
    }
    return mInstance;
  }

  @Override
  public void onAttach(Context context) {
    Log.d(TAG, "onAttach");
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");

    // Retain this fragment instance across configuration changes
    this.setRetainInstance(true);

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");

    // Find the main view
    View view = inflater.inflate(R.layout.activity_content, container, false);

    // Prepare to receive events for the Install Button
    mInstallButton = view.findViewById(R.id.installButtonDefault);
    // Each listener passes ShftFragment.getInstance() rather than this. That is the most recently
    // constructed fragment.
    mInstallButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.d(TAG, "mInstallButton onClick");

        ShftUi.getInstance().onInstallClicked(getActivity(), ShftFragment.getInstance());
      }
    });

    // Prepare to receive events for the Install Button Image
    mInstallButtonImage = view.findViewById(R.id.installButtonImage);
    mInstallButtonImage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.d(TAG, "mInstallButtonImage onClick");

        ShftUi.getInstance().onInstallClicked(getActivity(), ShftFragment.getInstance());
      }
    });

    // Prepare to receive events for the Close Button
    mCloseButton = view.findViewById(R.id.closeButtonDefault);
    mCloseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.d(TAG, "mCloseButton onClick");

        ShftUi.getInstance().onCloseClicked(getActivity(), ShftFragment.getInstance());
      }
    });

    // Prepare to receive events for the Close Button Image
    mCloseButtonImage = view.findViewById(R.id.closeButtonImage);
    mCloseButtonImage.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.d(TAG, "mCloseButtonImage onClick");

        ShftUi.getInstance().onCloseClicked(getActivity(), ShftFragment.getInstance());
      }
    });

    // Loading spinner - to show that the asset isn't here yet
    mLoadingSpinner = view.findViewById(R.id.loadingSpinner);

    // Image View to receive events - if someone clicks on the image
    mImageView = view.findViewById(R.id.imageView);
    mImageView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Log.d(TAG, "mImageView onClick");

        ShftUi.getInstance().onInstallClicked(getActivity(), ShftFragment.getInstance());
      }
    });

    // Video View - shown only when the advertisement has a video asset
    mVideoView = view.findViewById(R.id.videoView);

    // Automatically adjust the layout based on the current advertisements layout attributes
    alignLayout();

    // Load the assets for the current advertisement
    renderAdvertisements();

    // By this point the buttons are placed and asset loading has started. Both steps use the
    // fields assigned above, so they must stay after the findViewById calls.
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.d(TAG, "onViewCreated");
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
  }

  /**
   * Joins baseUrl and bucketUrl with a slash, for example "a" and "b/c.png" give "a/b/c.png". If
   * either key is missing, it prints the stack trace and returns null.
   */
  private String getAssetUrl(JSONObject asset) {
    String assetUrl = null;
    // Build the asset URL from the asset, base Url, and bucket URL
    try {
      assetUrl = String.format("%1$s/%2$s", asset.get("baseUrl"), asset.get("bucketUrl"));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return assetUrl;
  }

  /**
   * Reads position and assetUrl from the install button config. If a read fails, the values read
   * before it are kept and the rest stay "". The button is always centred horizontally and the
   * position sets only its vertical placement. An empty assetUrl shows the text Button, and any
   * other value shows the ImageButton.
   */
  private void setInstallButtonStyle(JSONObject installButtonLayout) {
    String installButtonPosition = "";
    String installButtonAssetUrl = "";
    try {
      // Position is read before assetUrl, so a missing "position" leaves assetUrl empty too. The
      // result is a text button at vertical centre.
      installButtonPosition = installButtonLayout.getString("position");
      installButtonAssetUrl = installButtonLayout.getString("assetUrl");
      // Width and height must be present, but are not applied
      installButtonLayout.getInt("width");
      installButtonLayout.getInt("height");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Margin pixels
    // [Left, Top, Right, Bottom]
    int margin[] = new int[] {0, 0, 0, 0};

    RelativeLayout.LayoutParams installButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // This rule is added in every case; the switch below adds only vertical rules.
    installButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    // For example, "bottom-center" gives margins {0, 0, 0, 25} and aligns the button to the parent
    // bottom. "" or any unknown value centres it vertically with no margin.
    switch (installButtonPosition) {
      case "top-center":
        margin[1] = DEFAULT_MARGIN; // top
        installButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        break;
      case "middle-center":
        installButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        break;
      case "bottom-center":
        margin[3] = DEFAULT_MARGIN; // bottom
        installButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        break;
      default:
        installButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL); // Default is center-vertical
        break;
    }

    // Margins
    installButtonLayoutParams.setMargins(margin[0], margin[1], margin[2], margin[3]);

    // If the asset url is empty
    if (installButtonAssetUrl.length() == 0) {
      // This method makes only one of the two install views visible, the text Button here or the
      // ImageButton in the else branch.
      final String installButtonText = getResources().getString(R.string.button_install);

      // Set text and styles for Button
      mInstallButton.setText(installButtonText);
      mInstallButton.setLayoutParams(installButtonLayoutParams);

      // Show the install button
      mInstallButton.setVisibility(View.VISIBLE);
    } else {
      // Set ImageButton styles
      mInstallButtonImage.setLayoutParams(installButtonLayoutParams);

      // Show the install button image
      mInstallButtonImage.setVisibility(View.VISIBLE);

      // Set the install button image
      UiUtils.setButtonImageFromRemoteUrl(installButtonAssetUrl, mInstallButtonImage, getActivity());
    }
  }

  /**
   * Same reading pattern as the install button, but placed in one of four corners. The two edges
   * touching that corner each get DEFAULT_MARGIN.
   */
  private void setCloseButtonStyle(JSONObject closeButtonLayout) {
    String closeButtonPosition = "";
    String closeButtonAssetUrl = "";
    try {
      closeButtonPosition = closeButtonLayout.getString("position");
      closeButtonAssetUrl = closeButtonLayout.getString("assetUrl");
      // Width and height must be present, but are not applied
      closeButtonLayout.getInt("width");
      closeButtonLayout.getInt("height");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Margin pixels
    // [Left, Top, Right, Bottom]
    int margin[] = new int[] {0, 0, 0, 0};

    RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    switch (closeButtonPosition) {
      case "top-left":
        margin[0] = DEFAULT_MARGIN; // Left
        margin[1] = DEFAULT_MARGIN; // Top
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        break;
      // The default label sits directly above "top-right", so "" or an unknown position falls
      // through to it. For example, "" gives margins {0, 25, 25, 0} aligned top and right.
      default:
      case "top-right":
        margin[2] = DEFAULT_MARGIN; // Right
        margin[1] = DEFAULT_MARGIN; // Top
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        break;
      case "bottom-left":
        margin[0] = DEFAULT_MARGIN; // Left
        margin[3] = DEFAULT_MARGIN; // Bottom
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        break;
      case "bottom-right":
        margin[2] = DEFAULT_MARGIN; // Right
        margin[3] = DEFAULT_MARGIN; // Bottom
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        break;
    }

    // Margins
    closeButtonLayoutParams.setMargins(margin[0], margin[1], margin[2], margin[3]);

    // If the asset url is empty
    if (closeButtonAssetUrl.length() == 0) {
      final String closeButtonText = getResources().getString(R.string.button_close);

      // Set button styles
      mCloseButton.setText(closeButtonText);
      mCloseButton.setLayoutParams(closeButtonLayoutParams);

      // Show the button
      mCloseButton.setVisibility(View.VISIBLE);
    } else {
      // Set button styles
      mCloseButtonImage.setLayoutParams(closeButtonLayoutParams);

      // Show the button
      mCloseButtonImage.setVisibility(View.VISIBLE);

      // The remote image is fetched and set on the ImageButton by UiUtils, with the activity
      // passed along.
      UiUtils.setButtonImageFromRemoteUrl(closeButtonAssetUrl, mCloseButtonImage, getActivity());
    }
  }

  /**
   * Pulls layout.closeButton and layout.installButton from the current advertisement. If "layout"
   * or "closeButton" is missing, both stay empty objects, because installButton is read last. If
   * only "installButton" is missing, the close button still gets its config. An empty object
   * produces the default placement and a text button.
   */
  private void alignLayout() {
    final JSONObject currentAdvertisement = ShftData.getInstance().getCurrentAdvertisement();

    JSONObject closeButton = new JSONObject();
    JSONObject installButton = new JSONObject();

    try {
      JSONObject layout = currentAdvertisement.getJSONObject("layout");
      closeButton = layout.getJSONObject("closeButton");
      installButton = layout.getJSONObject("installButton");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Want to manipulate the styles of the Close Button and Install Button
    setCloseButtonStyle(closeButton);
    setInstallButtonStyle(installButton);
  }

  /**
   * Walks the "assets" array and shows each entry by its "type". Types other than "video" and
   * "image" are skipped. A JSONException on any entry, such as a missing "type", stops the loop,
   * so the remaining assets are not shown. The URL passed on can be null when getAssetUrl fails.
   */
  public void renderAdvertisements() {
    Log.d(TAG, "renderAdvertisements");

    final JSONObject currentAdvertisement = ShftData.getInstance().getCurrentAdvertisement();

    try {
      JSONArray assetsArray = currentAdvertisement.getJSONArray("assets");

      for (int i = 0; i < assetsArray.length(); i++) {
        JSONObject asset = assetsArray.getJSONObject(i);
        String assetType = asset.getString("type");
        String assetUrl = getAssetUrl(asset);

        switch (assetType) {
          case "video": {
            showVideo(assetUrl);
            break;
          }
          case "image": {
            showImage(assetUrl);
            break;
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Makes the VideoView visible and registers the prepared listener before setting the URI. The
   * spinner is hidden and playback starts only once the player reports it is prepared.
   */
  private void showVideo(String videoUrl) {
    Log.d(TAG, "showVideo=" + videoUrl);

    mVideoView.setVisibility(View.VISIBLE);
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mediaPlayer) {
        mLoadingSpinner.setVisibility(View.GONE);
        mVideoView.start();
      }
    });
    mVideoView.setVideoURI(Uri.parse(videoUrl));
  }

  /**
   * Hands the image URL, the target ImageView and the loading spinner to UiUtils, which does the
   * loading.
   */
  private void showImage(String imageUrl) {
    Log.d(TAG, "showImage=" + imageUrl);

    UiUtils.setStaticAdFromRemoteUrl(imageUrl, mImageView, mLoadingSpinner);
  }
}
