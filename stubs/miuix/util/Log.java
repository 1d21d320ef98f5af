/*
 * Stand-in for the miuix log library (outside code, not served): a wrapper over
 * android.util.Log. The full logger of the real library also keeps a file log; here both loggers
 * write to logcat.
 */
package miuix.util;

import android.content.Context;

public final class Log {
    public interface Facade {
        void debug(String tag, String msg);

        void info(String tag, String msg);

        void info(String tag, String msg, Throwable tr);

        void warn(String tag, String msg);

        void warn(String tag, String msg, Throwable tr);

        void error(String tag, String msg);

        void error(String tag, String msg, Throwable tr);
    }

    private static final Facade LOGCAT = new Facade() {
        @Override
        public void debug(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        @Override
        public void info(String tag, String msg) {
            android.util.Log.i(tag, msg);
        }

        @Override
        public void info(String tag, String msg, Throwable tr) {
            android.util.Log.i(tag, msg, tr);
        }

        @Override
        public void warn(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        @Override
        public void warn(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }

        @Override
        public void error(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

        @Override
        public void error(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, msg, tr);
        }
    };

    private Log() {
    }

    public static Facade getFullLogger(Context context) {
        return LOGCAT;
    }

    public static Facade getLogcatLogger() {
        return LOGCAT;
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
