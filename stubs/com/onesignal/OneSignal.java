// Stand-in for the OneSignal push notification SDK, whose real work needs Google Play services and
// OneSignal's server, which can't be had here. init() registers the device once with a new player id;
// tags are written to the Android log.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class OneSignal {

    private static final String TAG = "OneSignal";

    private static String userId;

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTag(String key, String value) {
        Log.i(TAG, "sendTag " + key + "=" + value);
    }

    public static void deleteTag(String key) {
        Log.i(TAG, "deleteTag " + key);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState();
    }

    public static class Builder {

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            if (userId == null)
                userId = UUID.randomUUID().toString();
            Log.i(TAG, "registered as " + userId);
        }
    }

    public static class OSPermissionSubscriptionState {

        public OSSubscriptionState getSubscriptionStatus() {
            return new OSSubscriptionState();
        }
    }

    public static class OSSubscriptionState {

        public String getUserId() {
            return userId;
        }
    }
}
