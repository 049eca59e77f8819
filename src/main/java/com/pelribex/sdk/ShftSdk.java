/*
 * Static entry point that turns app-facing calls, often with JSON string arguments, into calls on
 * the shared ShftApi instance, and schedules or cancels local notifications through
 * ShftNotificationReceiver. Session state lives in ShftApi, so the static getters return null
 * until install has authenticated, which makes install the call that must come first. JSON strings
 * are flattened into maps of their top-level keys before forwarding, and a parse failure is
 * reported through the callback where one is given. The ShftSdk instance itself keeps only the
 * Context passed to install.
 */
package com.pelribex.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.pelribex.sdk.Api.ShftApi;
import com.pelribex.sdk.Callbacks.CancelLocalPushNotificationCallback;
import com.pelribex.sdk.Callbacks.GetFacebookUsersPropertiesCallback;
import com.pelribex.sdk.Callbacks.GetLeaderboardCallback;
import com.pelribex.sdk.Callbacks.GetUserDataCallback;
import com.pelribex.sdk.Callbacks.GetUserDataPropertiesCallback;
import com.pelribex.sdk.Callbacks.InstallCallback;
import com.pelribex.sdk.Callbacks.ScheduleLocalPushNotificationCallback;
import com.pelribex.sdk.Callbacks.SetApiUrlCallback;
import com.pelribex.sdk.Callbacks.SetLeaderboardScoreCallback;
import com.pelribex.sdk.Callbacks.SetUserDataCallback;
import com.pelribex.sdk.Callbacks.SetUserDataPropertiesCallback;
import com.pelribex.unity.ShftNotificationReceiver;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ShftSdk {
    private static final String TAG = ShftSdk.class.getSimpleName();
    private static ShftSdk mInstance;
    /**
     * Set only by the instance install overload, and null before that.
     */
    private Context mContext;

    /**
     * Lazily creates the single instance.
     */
    public static ShftSdk getInstance() {
        if (mInstance == null) {
            mInstance = new ShftSdk();
        }
        return mInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Reads through to ShftApi, so it reflects a userId replaced by a later setUserData reply.
     */
    public static String getUserId() {
        ShftApi api = ShftApi.getInstance();
        return api.getUserId();
    }

    public static String getAccessToken() {
        ShftApi api = ShftApi.getInstance();
        return api.getAccessToken();
    }

    /**
     * Affects every request built afterwards, including the auth request from install if this is
     * called first.
     */
    public static void setApiUrl(String apiUrl, SetApiUrlCallback setApiUrlCallback) {
        ShftApi api = ShftApi.getInstance();
        api.setApiUrl(apiUrl, setApiUrlCallback);
    }

    // UserData

    public static void getUserData(GetUserDataCallback getUserDataCallback) {
        Log.d(TAG, "getUserData");
        ShftApi api = ShftApi.getInstance();
        api.getUserData(getUserDataCallback);
    }

    /**
     * Only top-level keys are copied; nested objects and arrays stay as JSONObject or JSONArray
     * values in the map. Malformed JSON sends no request; the callback gets an "Invalid JSON" error.
     */
    public static void setUserData(String userDataJson, SetUserDataCallback setUserDataCallback) {
        Log.d(TAG, "setUserData");
        ShftApi api = ShftApi.getInstance();
        try {
            HashMap<String, Object> userData = new HashMap<String, Object>();
            JSONObject jsonObject = new JSONObject(userDataJson);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jsonObject.get(key);
                userData.put(key, value);
            }
            // Reached only once the whole string has parsed; ShftApi may still answer through the
            // same callback with an Unauthenticated error.
            api.setUserData(userData, setUserDataCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            if (setUserDataCallback != null) {
                setUserDataCallback.onComplete(api.getError("Invalid JSON", e.getMessage()));
            }
        }
    }

    // Leaderboard

    public static void getLeaderboard(String leaderboardName, int offset, int limit, GetLeaderboardCallback getLeaderboardCallback) {
        // Offset and limit go through unchecked, so negative values land in the query as given.
        ShftApi api = ShftApi.getInstance();
        api.getLeaderboard(leaderboardName, offset, limit, getLeaderboardCallback);
    }

    public static void setLeaderboardScore(int score, String name, SetLeaderboardScoreCallback setLeaderboardScoreCallback) {
        ShftApi api = ShftApi.getInstance();
        api.setLeaderboardScore(score, name, setLeaderboardScoreCallback);
    }

    // Properties

    public static void setUserDataProperties(String userDataPropertiesJson, SetUserDataPropertiesCallback setUserDataPropertiesCallback) {
        // Parsed the same way as setUserData, and the map is later sent wrapped under a
        // "properties" key. Malformed JSON means no request and an "Invalid JSON" error.
        Log.d(TAG, "setUserDataProperties");
        ShftApi api = ShftApi.getInstance();
        try {
            HashMap<String, Object> userDataProperties = new HashMap<String, Object>();
            JSONObject jsonObject = new JSONObject(userDataPropertiesJson);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jsonObject.get(key);
                userDataProperties.put(key, value);
            }
            // For example, '{"level":3}' reaches the server as {"properties":{"level":3}}.
            api.setUserDataProperties(userDataProperties, setUserDataPropertiesCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            if (setUserDataPropertiesCallback != null) {
                setUserDataPropertiesCallback.onComplete(api.getError("Invalid JSON", e.getMessage()));
            }
        }
    }

    public static void getUserDataProperties(GetUserDataPropertiesCallback getUserDataPropertiesCallback) {
        ShftApi api = ShftApi.getInstance();
        api.getUserDataProperties(getUserDataPropertiesCallback);
    }

    public static void getFacebookUsersProperties(String facebookIds, String properties, GetFacebookUsersPropertiesCallback getFacebookUsersPropertiesCallback) {
        ShftApi api = ShftApi.getInstance();
        api.getFacebookUsersProperties(facebookIds, properties, getFacebookUsersPropertiesCallback);
    }

    // Install

    public void install(Context context, String appId, String apiKey,
                        String userId, HashMap<String, Object> configMap,
                        InstallCallback installCallback) {
        Log.d(TAG, "install() from HashMap configMap");
        // The Context is stored before authentication starts and stays even if authentication
        // never completes.
        mContext = context;
        ShftApi api = ShftApi.getInstance();
        api.authenticate(appId, apiKey, userId, configMap, installCallback);
    }

    public static void install(Context context, String appId, String apiKey,
                               String userId, String jsonConfig,
                               InstallCallback installCallback) {
        // Converts the JSON config string to a map and hands it to the instance overload through
        // getInstance(). Malformed JSON prints a trace and nothing is authenticated, so
        // installCallback never fires.
        Log.d(TAG, "install() from string jsonConfig");
        try {
            HashMap<String, Object> configMap = new HashMap<String, Object>();
            JSONObject jsonObject = new JSONObject(jsonConfig);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jsonObject.get(key);
                configMap.put(key, value);
            }
            // The map goes to the singleton's overload, so the Context lands on the same instance
            // that getContext reads.
            getInstance().install(context, appId, apiKey, userId, configMap, installCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////
    // Unity Push Notifications...
    ////////////////////////////////////////

    public static void cancelLocalPushNotification(
            Activity activity,
            int notificationId,
            CancelLocalPushNotificationCallback cancelLocalPushNotificationCallback) {
        // The receiver's boolean result is passed to the callback unchanged.
        boolean notificationCancelled = ShftNotificationReceiver.cancelNotification(activity, notificationId);
        if (cancelLocalPushNotificationCallback != null) {
            cancelLocalPushNotificationCallback.onComplete(notificationCancelled);
        }
    }

    public static void scheduleLocalPushNotification(
            Activity activity,
            int notificationId,
            long delayInSeconds,
            String title,
            String text,
            String ticker,
            String unityClass,
            ScheduleLocalPushNotificationCallback scheduleLocalPushNotificationCallback) {
        // Scheduling returns nothing, so the callback below fires whenever one is given, whatever
        // the outcome.
        ShftNotificationReceiver.scheduleNotification(
                activity,
                notificationId,
                delayInSeconds,
                title,
                text,
                ticker,
                unityClass
        );

        if (scheduleLocalPushNotificationCallback != null) {
            // The callback gets an echo of the inputs without unityClass, e.g. id 5 with delay 60
            // yields notificationId 5 and delayInSeconds 60 alongside title, text and ticker.
            HashMap<String, Object> pushNotification = new HashMap<String, Object>();
            pushNotification.put("notificationId", notificationId);
            pushNotification.put("title", title);
            pushNotification.put("text", text);
            pushNotification.put("ticker", ticker);
            pushNotification.put("delayInSeconds", delayInSeconds);

            JSONObject notificationObject = new JSONObject(pushNotification);
            scheduleLocalPushNotificationCallback.onComplete(notificationObject.toString());
        }
    }
}
