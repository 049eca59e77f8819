package com.pelribex.sdk.Api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one HTTP call off the UI thread. execute() takes the URL as params[0] and the method as
 * params[1]. The response text is handed to the callback on the UI thread as a JSONObject.
 */
public class ShftApiRequest extends AsyncTask<String, String, String> {
  private final static String TAG = ShftApiRequest.class.getSimpleName();

  // Callback
  private ShftApiRequestCallback _callback;

  // Headers
  private HashMap<String, String> _headersHashMap;

  // Post body
  private HashMap<String, Object> _postHashMap;

  public ShftApiRequest(HashMap<String, Object> postBody, HashMap<String, String> headers, ShftApiRequestCallback callback) {
    _postHashMap = postBody;
    _headersHashMap = headers;
    _callback = callback;
  }

  @Override
  protected String doInBackground(String... params) {
    HttpURLConnection urlConnection = null;
    BufferedReader reader = null;
    // Both params must be passed. These reads sit outside the try, so a short array throws instead
    // of becoming error JSON.
    String requestUrl = params[0];
    String requestMethod = params[1]; // GET, POST, etc

    String responseData = null;

    Gson gson = new Gson();

    // Create the request
    try {
      URL url = new URL(requestUrl);
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestMethod(requestMethod);
      urlConnection.setDoInput(true);
      urlConnection.setUseCaches(false);

      // Set any HTTP headers
      for (Map.Entry<String, String> item : _headersHashMap.entrySet()) {
        String key = item.getKey();
        String value = item.getValue();

        urlConnection.setRequestProperty(key, value);
      }

      // Check the HTTP method
      // POST, PATCH or PUT send the post body as JSON
      if ("POST".equals(requestMethod) || "PATCH".equals(requestMethod) || "PUT".equals(requestMethod)) {
        // Only these three methods send _postHashMap. For GET and others the body is ignored.
        urlConnection.setDoOutput(true);

        // Convert the HTTP body to JSON
        String httpBodyJsonString = new JSONObject(_postHashMap).toString();
        // Write the HTTP body data to the stream
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
        writer.write(httpBodyJsonString);
        writer.flush();
        writer.close();
      }

      // Read data from the stream
      InputStream inputStream = urlConnection.getInputStream();
      // Returning null here or on an empty body means onPostExecute never calls the callback.
      if (inputStream == null) {
        // Nothing to do.
        return null;
      }
      StringBuffer buffer = new StringBuffer();

      // Read the input stream into a String
      reader = new BufferedReader(new InputStreamReader(inputStream));

      String line;
      while ((line = reader.readLine()) != null) {
        // Each reader readline will get a line but the \n is consumed so the buffer won't have newline characters (doesn't matter for JSON)
        buffer.append(line);
      }

      if (buffer.length() == 0) {
        // Stream was empty.  No point in parsing.
        return null;
      }

      responseData = buffer.toString();
    } catch (MalformedURLException e) {
      e.printStackTrace();
      // Malformed URL. Return error data structure
      HashMap<String, String> errorHashMap = new HashMap<String, String>();
      errorHashMap.put("error", e.getMessage());
      errorHashMap.put("type", e.getClass().getName());
      responseData = gson.toJson(errorHashMap);
    } catch (IOException e) {
      e.printStackTrace();
      // Problem reading input stream Return error data structure
      HashMap<String, String> errorHashMap = new HashMap<String, String>();
      errorHashMap.put("error", e.getMessage());
      errorHashMap.put("type", e.getClass().getName());
      responseData = gson.toJson(errorHashMap);
    } catch (Exception e) {
      e.printStackTrace();
      // Other failure. Return error data structure
      HashMap<String, String> errorHashMap = new HashMap<String, String>();
      errorHashMap.put("error", e.getMessage());
      errorHashMap.put("type", e.getClass().getName());
      responseData = gson.toJson(errorHashMap);
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (final IOException e) {
          Log.e(TAG, "Error closing stream", e);
        }
      }
    }

    return responseData;
  }

  @Override
  protected void onPostExecute(String result) {
    try {
      // The callback fires for any non-null text. Text that is not a JSON object reaches it as
      // the same error data structure that doInBackground returns.
      if (this._callback != null && result != null) {
        this._callback.onComplete(new JSONObject(result));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      HashMap<String, String> errorHashMap = new HashMap<String, String>();
      errorHashMap.put("error", e.getMessage());
      errorHashMap.put("type", e.getClass().getName());
      this._callback.onComplete(new JSONObject(errorHashMap));
    }
  }
}
