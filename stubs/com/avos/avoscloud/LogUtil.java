// Stand-in for the LeanCloud SDK and its server (none can be had here): the SDK's logger.
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {
    public static class log {
        public static void e(String tag, String message) {
            Log.e(tag, message);
        }
    }
}
