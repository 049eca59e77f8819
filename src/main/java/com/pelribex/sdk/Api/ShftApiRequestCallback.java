package com.pelribex.sdk.Api;

import org.json.JSONObject;

/**
 * Receives the parsed answer of one ShftApiRequest, on the UI thread.
 */
public interface ShftApiRequestCallback {
  void onComplete(JSONObject responseBody);
}
