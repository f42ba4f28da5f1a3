/*
 * Static pass-throughs from tag and message to Android's Log at error and debug level.
 */
package me.seven.support_utils.log;

import android.util.Log;

/*日志输出*/
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
