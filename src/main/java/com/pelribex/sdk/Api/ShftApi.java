/*
 * Holds the session state for one app and turns each SDK call into a JSON HTTP request against a
 * shared base URL. authenticate must run first: it stores the app id and API key, gathers device
 * info, posts it with the API key header, and keeps the accessToken and userId from a reply that
 * carries both. Most other methods check for a userId or token and, without one, answer the
 * callback at once with a JSON error string. Otherwise they build the path from the stored ids,
 * send the token as the authorization header through ShftApiRequest, and pass the JSON reply back
 * as a string.
 */
package com.pelribex.sdk.Api;

import android.net.Uri;

import com.pelribex.sdk.Callbacks.GetFacebookUsersPropertiesCallback;
import com.pelribex.sdk.Callbacks.GetLeaderboardCallback;
import com.pelribex.sdk.Callbacks.GetUserDataCallback;
import com.pelribex.sdk.Callbacks.GetUserDataPropertiesCallback;
import com.pelribex.sdk.Callbacks.InstallCallback;
import com.pelribex.sdk.Callbacks.SetApiUrlCallback;
import com.pelribex.sdk.Callbacks.SetLeaderboardScoreCallback;
import com.pelribex.sdk.Callbacks.SetUserDataCallback;
import com.pelribex.sdk.Callbacks.SetUserDataPropertiesCallback;
import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.Utils.DeviceDetection;
import com.pelribex.sdk.Utils.DeviceInfoCallback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShftApi {
    private static final String TAG = ShftApi.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused afterwards, so the session fields below
     * persist between calls.
     */
    private static ShftApi mInstance;
    /**
     * Read each time a URL is built, so a change through setApiUrl affects only requests built
     * after it.
     */
    public static String API_URL = "https://api.sdk-backend.example/api/v1";

    /**
     * Set by authenticate and placed into the property, leaderboard and auth paths; before that,
     * String.format writes the text "null" in its place.
     */
    private String mAppId;
    /**
     * Null until authenticate or a setUserData reply carries both accessToken and userId; the null
     * check on it gates most user calls.
     */
    private String mUserId;
    /**
     * Sent without any scheme prefix as the authorization header value, and replaced together with
     * mUserId.
     */
    private String mAccessToken;
    private String mApiKey;
    private HashMap<String, Object> mConfigMap;

    public static ShftApi getInstance() {
        if (mInstance == null) {
            mInstance = new ShftApi();
        }
        return mInstance;
    }

    private ShftApi() {
        // prevent external initialization
    }

    ///////////////////////////////
    // API URL METHODS
    ///////////////////////////////

    private String getUrlForApiMethod(String apiMethod) {
        // Joins base and method with one slash, e.g. base ".../api/v1" and "users/42" give
        // ".../api/v1/users/42"; a base already ending in a slash would give a doubled slash.
        return String.format(
                "%1$s/%2$s",
                ShftApi.API_URL,
                apiMethod
        );
    }

    public void setApiUrl(String apiUrl, final SetApiUrlCallback setApiUrlCallback) {
        // Changes the static base for every caller at once; the value is not checked, and the
        // callback only echoes it back.
        ShftApi.API_URL = apiUrl;
        if (setApiUrlCallback != null) {
            setApiUrlCallback.onComplete(apiUrl);
        }
    }

    ///////////////////////////////
    // HEADERS
    ///////////////////////////////

    private HashMap<String, String> getHeaders(HashMap<String, String> additionalHeaders) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("accept", "application/json; charset=UTF-8");
        headers.put("content-type", "application/json; charset=UTF-8");
        // Added last, so an extra header with the same lowercase key replaces a default; keys
        // compare case-sensitively, so "Content-Type" would sit beside "content-type" instead of
        // replacing it.
        headers.putAll(additionalHeaders);
        return headers;
    }

    private HashMap<String, String> getAuthorizationHeader() {
        HashMap<String, String> authHeader = new HashMap<String, String>();
        // Before authentication this value is null.
        authHeader.put("authorization", mAccessToken);
        return authHeader;
    }

    ///////////////////////////////
    // PROPERTIES
    ///////////////////////////////

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getUserId() {
        return mUserId;
    }

    ///////////////////////////////
    // API METHODS
    ///////////////////////////////

    public String getError(String error, String reason) {
        // Builds the payload callbacks receive in place of a server reply, e.g.
        // getError("Unauthenticated", "userId is null") gives a JSON object with those values
        // under "error" and "reason"; key order is not fixed because the source is a HashMap.
        HashMap<String, String> errorHash = new HashMap<String, String>();
        errorHash.put("error", error);
        errorHash.put("reason", reason);
        JSONObject jsonObject = new JSONObject(errorHash);
        return jsonObject.toString();
    }

    // UserData

    public void getUserData(final GetUserDataCallback getUserDataCallback) {
        // Fails fast without a request when there is no session; the error goes through the same
        // callback a server reply would use.
        if (mUserId == null) {
            if (getUserDataCallback != null) {
                getUserDataCallback.onComplete(getError("Unauthenticated", "userId is null"));
            }
            return;
        }

        // A GET still passes an empty body map so ShftApiRequest always receives one.
        HashMap<String, Object> requestBody = new HashMap<String, Object>();
        HashMap<String, String> headers = getHeaders(getAuthorizationHeader());
        ShftApiRequestCallback callback = new ShftApiRequestCallback() {
            @Override
            public void onComplete(JSONObject responseBody) {
                if (getUserDataCallback != null) {
                    getUserDataCallback.onComplete(responseBody.toString());
                }
            }
        };
        String userApiMethod = String.format("users/%1$s", mUserId);
        String apiUrl = getUrlForApiMethod(userApiMethod);
        new ShftApiRequest(requestBody, headers, callback).execute(apiUrl, "GET");
    }

    public void setUserData(HashMap<String, Object> userData, final SetUserDataCallback setUserDataCallback) {
        if (mUserId == null) {
            if (setUserDataCallback != null) {
                setUserDataCallback.onComplete(getError("Unauthenticated", "userId is null"));
            }
            return;
        }

        HashMap<String, String> headers = getHeaders(getAuthorizationHeader());
        ShftApiRequestCallback callback = new ShftApiRequestCallback() {
            @Override
            public void onComplete(JSONObject responseBody) {
                // Updating the user token if the response carries one...
                if (responseBody.has("accessToken") && responseBody.has("userId")) {
                    // Both keys must be present before either is stored; a JSONException is only
                    // printed, and the caller's callback still runs below with the raw reply.
                    try {
                        mAccessToken = responseBody.getString("accessToken");
                        mUserId = responseBody.getString("userId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (setUserDataCallback != null) {
                    setUserDataCallback.onComplete(responseBody.toString());
                }
            }
        };
        String userPatchApiMethod = String.format("users/%1$s", mUserId);
        String apiUrl = getUrlForApiMethod(userPatchApiMethod);
        // The caller's map is sent directly as the PATCH body, addressed by the stored userId.
        new ShftApiRequest(userData, headers, callback).execute(apiUrl, "PATCH");
    }

    // Properties

    public void setUserDataProperties(HashMap<String, Object> userDataProperties, final SetUserDataPropertiesCallback setUserDataPropertiesCallback) {
        if (mUserId == null) {
            if (setUserDataPropertiesCallback != null) {
                setUserDataPropertiesCallback.onComplete(getError("Unauthenticated", "userId is null"));
            }
            return;
        }

        HashMap<String, String> headers = getHeaders(getAuthorizationHeader());

        HashMap<String, Object> propertiesPatch = new HashMap<String, Object>();
        // The properties travel nested, as {"properties": {caller's keys}}.
        propertiesPatch.put("properties", userDataProperties);
        ShftApiRequestCallback callback = new ShftApiRequestCallback() {
            @Override
            public void onComplete(JSONObject responseBody) {
                if (setUserDataPropertiesCallback != null) {
                    setUserDataPropertiesCallback.onComplete(responseBody.toString());
                }
            }
        };
        // The path also needs mAppId from authenticate, although only mUserId is checked above.
        String userDataPropertiesApiMethod = String.format("users/%1$s/applications/%2$s/properties", mUserId, mAppId);
        String apiUrl = getUrlForApiMethod(userDataPropertiesApiMethod);
        new ShftApiRequest(propertiesPatch, headers, callback).execute(apiUrl, "PATCH");
    }

    public void getUserDataProperties(final GetUserDataPropertiesCallback getUserDataPropertiesCallback) {
        if (mUserId == null) {
            if (getUserDataPropertiesCallback != null) {
                getUserDataPropertiesCallback.onComplete(getError("Unauthenticated", "userId is null"));
            }
            return;
        }

        HashMap<String, Object> requestBody = new HashMap<String, Object>();
        HashMap<String, String> headers = getHeaders(getAuthorizationHeader());
        ShftApiRequestCallback callback = new ShftApiRequestCallback() {
            @Override
            public void onComplete(JSONObject responseBody) {
                if (getUserDataPropertiesCallback != null) {
                    getUserDataPropertiesCallback.onComplete(responseBody.toString());
                }
            }
        };
        String getUserDataPropertiesApiPath = String.format("users/%1$s/applications/%2$s/properties", mUserId, mAppId);
        String apiUrl = getUrlForApiMethod(getUserDataPropertiesApiPath);
        new ShftApiRequest(requestBody, headers, callback).execute(apiUrl, "GET");
    }

    public void getFacebookUsersProperties(String facebookIds, String properties, final GetFacebookUsersPropertiesCallback getFacebookUsersPropertiesCallback) {
        // Only the token is required here, since this path does not contain the userId.
        if (mAccessToken == null) {
            if (getFacebookUsersPropertiesCallback != null) {
                getFacebookUsersPropertiesCallback.onComplete(getError("Unauthenticated", "accessToken is null"));
            }
            return;
        }

        HashMap<String, Object> requestBody = new HashMap<String, Object>();

        // The id list is sent as the given string, with no splitting or checking.
        requestBody.put("facebookIds", facebookIds);

        HashMap<String, String> headers = getHeaders(getAuthorizationHeader());
        ShftApiRequestCallback callback = new ShftApiRequestCallback() {
            @Override
            public void onComplete(JSONObject responseBody) {
                if (getFacebookUsersPropertiesCallback != null) {
                    getFacebookUsersPropertiesCallback.onComplete(responseBody.toString());
                }
            }
        };
        // Uri.encode escapes the requested property list so commas or spaces cannot break the
        // query string; the app id is inserted as is.
        String getFacebookUsersPropertiesApiMethod = String.format("users/facebook/applications/%1$s/properties?properties=%2$s", mAppId, Uri.encode(properties));
        String apiUrl = getUrlForApiMethod(getFacebookUsersPropertiesApiMethod);
        new ShftApiRequest(requestBody, headers, callback).execute(apiUrl, "POST");
    }

    //  Leaderboard

    public void getLeaderboard(String leaderboardName, int offset, int limit, final GetLeaderboardCallback getLeaderboardCallback) {
        // There is no session check: without authentication the request still goes out with a null
        // authorization value and "null" as appId.
        HashMap<String, Object> requestBody = new HashMap<String, Object>();

        HashMap<String, String> headers = getHeaders(getAuthorizationHeader());
        ShftApiRequestCallback callback = new ShftApiRequestCallback() {
            @Override
            public void onComplete(JSONObject responseBody) {
                if (getLeaderboardCallback != null) {
                    getLeaderboardCallback.onComplete(responseBody.toString());
                }
            }
        };
        // Offset and limit become decimal text through %s; offset 20 and limit 10 give
        // "&offset=20&limit=10". The name is URL-encoded, so "a b&c" travels as "a%20b%26c".
        String getLeaderboardApiMethod = String.format(
                "leaderboards/entries?appId=%1$s&name=%2$s&offset=%3$s&limit=%4$s",
                mAppId,
                Uri.encode(leaderboardName),
                offset,
                limit
        );
        String apiUrl = getUrlForApiMethod(getLeaderboardApiMethod);
        new ShftApiRequest(requestBody, headers, callback).execute(apiUrl, "GET");
    }

    public void setLeaderboardScore(int score, String leaderboardName, final SetLeaderboardScoreCallback setLeaderboardScoreCallback) {
        if (mUserId == null) {
            if (setLeaderboardScoreCallback != null) {
                setLeaderboardScoreCallback.onComplete(getError("Unauthenticated", "userId is null"));
            }
            return;
        }

        HashMap<String, Object> putBody = new HashMap<String, Object>();
        // The score is boxed to an Integer under "value", and the entry is addressed by the stored
        // userId in the path.
        putBody.put("value", score);

        HashMap<String, String> headers = getHeaders(getAuthorizationHeader());
        ShftApiRequestCallback callback = new ShftApiRequestCallback() {
            @Override
            public void onComplete(JSONObject responseBody) {
                if (setLeaderboardScoreCallback != null) {
                    setLeaderboardScoreCallback.onComplete(responseBody.toString());
                }
            }
        };

        String leaderboardApiMethod = String.format(
                "leaderboards/entries/%1$s?appId=%2$s&name=%3$s",
                mUserId,
                mAppId,
                Uri.encode(leaderboardName)
        );
        String apiUrl = getUrlForApiMethod(leaderboardApiMethod);
        new ShftApiRequest(putBody, headers, callback).execute(apiUrl, "PUT");
    }

    private void handleCrossPromoAdvertisementResponse(JSONObject responseBody) {
        // A reply without this key leaves the advertisements already stored in ShftData as they
        // were.
        if (responseBody.has("advertisements")) {
            try {
                JSONArray advertisements = responseBody.getJSONArray("advertisements");
                // The shared ShftData singleton is the only place this result lands; other code
                // reads it from there.
                ShftData.getInstance().advertisements = advertisements;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void getCrossPromoAdvertisements() {
        // Without a token the call does nothing, and there is no callback either way, so its
        // result shows only through ShftData.
        if (mAccessToken != null) {
            HashMap<String, Object> requestBody = new HashMap<String, Object>();

            HashMap<String, String> headers = getHeaders(getAuthorizationHeader());
            ShftApiRequestCallback callback = new ShftApiRequestCallback() {
                @Override
                public void onComplete(JSONObject responseBody) {
                    handleCrossPromoAdvertisementResponse(responseBody);
                }
            };
            String apiUrl = getUrlForApiMethod("advertisements/xpromo");
            new ShftApiRequest(requestBody, headers, callback).execute(apiUrl, "GET");
        }
    }

    private String getAuthApiPath(String appId, String userId) {
        // Null and empty ids both choose the path without an id, e.g. appId "app1" gives
        // "applications/app1/auth/user", while userId "u7" gives "applications/app1/auth/user/u7".
        if (userId == null || userId.length() == 0) {
            return String.format("applications/%1$s/auth/user", appId);
        } else {
            return String.format("applications/%1$s/auth/user/%2$s", appId, userId);
        }
    }

    public void authenticate(final String appId,
                             final String apiKey,
                             final String userId,
                             final HashMap<String, Object> configMap,
                             final InstallCallback installCallback) {
        // Stored before device detection runs, so these are set even if the auth request later
        // fails.
        mAppId = appId;
        mApiKey = apiKey;
        mConfigMap = configMap;

        DeviceDetection deviceDetection = new DeviceDetection();
        DeviceInfoCallback deviceInfoCallback = new DeviceInfoCallback() {
            @Override
            public void onComplete(HashMap<String, Object> deviceInfo) {
                HashMap<String, Object> postBody = new HashMap<String, Object>();
                // Device info entries are added after "sdk", so a device key named "sdk" would
                // replace the config map.
                postBody.put("sdk", configMap);
                postBody.putAll(deviceInfo);

                HashMap<String, String> additionalHeaders = new HashMap<String, String>();
                // Authentication sends the API key header instead of the authorization token,
                // which is not known yet.
                additionalHeaders.put("SHFT-API-KEY", mApiKey);
                HashMap<String, String> headers = getHeaders(additionalHeaders);

                ShftApiRequestCallback callback = new ShftApiRequestCallback() {
                    @Override
                    public void onComplete(JSONObject responseBody) {
                        // installCallback fires only for a reply with both accessToken and userId;
                        // any other reply, including an error body, ends here with no callback.
                        if (responseBody.has("accessToken") && responseBody.has("userId")) {
                            try {
                                // Token and userId are stored before the ads are read and before
                                // installCallback runs, so code inside the callback can already
                                // make authenticated calls.
                                mAccessToken = responseBody.getString("accessToken");
                                mUserId = responseBody.getString("userId");
                                handleCrossPromoAdvertisementResponse(responseBody);
                                if (installCallback != null) {
                                    installCallback.onComplete(responseBody.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                String authMethod = getAuthApiPath(appId, userId);
                String apiUrl = getUrlForApiMethod(authMethod);
                new ShftApiRequest(postBody, headers, callback).execute(apiUrl, "POST");
            }
        };
        // The request is built only inside the device-info callback, so nothing is sent until
        // device detection reports back.
        deviceDetection.getDeviceInfoAsync(deviceInfoCallback);
    }

}
