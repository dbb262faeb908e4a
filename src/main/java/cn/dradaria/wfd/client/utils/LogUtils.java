/*
 * Wraps android.util.Log so every message goes out under one fixed tag with the caller's name in
 * brackets, e.g. d("VideoView", "start") logs "[VideoView] start" at debug level. The d, w, e, i
 * and v levels take a Context, an Activity or a plain String name, and d, w, e, i and wtf also
 * have a String-plus-Throwable form. All overloads apply one filter first: null or empty messages
 * are dropped, on user builds so are messages longer than 200 characters, and a null Context or
 * Activity drops the message too.
 */
package cn.dradaria.wfd.client.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class LogUtils {

    private static final String TAG = "ZWfdClient";
    /**
     * Build.TYPE is compared ignoring case, and only the "user" build type turns on the length
     * limit.
     */
    public static final boolean USER_TYPE = Build.TYPE.equalsIgnoreCase("user");
    /**
     * Messages over the limit are dropped whole, not truncated, so on a user build a 201-character
     * message produces no output. On other builds the limit is Integer.MAX_VALUE, which no String
     * length exceeds.
     */
    private static final int MSG_LENGTH = USER_TYPE ? 200 : Integer.MAX_VALUE;

    public static void d(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        // Uses the runtime class's simple name, so a subclass logs its own name, and an anonymous
        // class gives an empty name and a bare [] prefix.
        String className = context.getClass().getSimpleName();
        Log.d(TAG, "[" + className + "] " + message);
        return;
    }

    /**
     * Activity is a Context, so these overloads behave like the Context ones; the compiler picks
     * this one for Activity arguments because it is the more specific type.
     */
    public static void d(Activity activity, String message) {
        if (activity == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = activity.getClass().getSimpleName();
        Log.d(TAG, "[" + className + "] " + message);
        return;
    }

    /**
     * className is not checked, so a null name is printed as "null" by string concatenation.
     */
    public static void d(String className, String message) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        Log.d(TAG, "[" + className + "] " + message);
        return;
    }

    public static void d(String className, String message, Throwable tr) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        // A null tr falls through to the plain call, so passing null is the same as the
        // two-argument form.
        if (tr != null) {
            Log.d(TAG, "[" + className + "] " + message, tr);
            return;
        }
        Log.d(TAG, "[" + className + "] " + message);
        return;
    }

    /**
     * A call such as w(null, msg) does not compile: the Context, Activity and String overloads all
     * match, and String is unrelated to Activity.
     */
    public static void w(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = context.getClass().getSimpleName();
        Log.w(TAG, "[" + className + "] " + message);
        return;
    }

    public static void w(Activity activity, String message) {
        if (activity == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = activity.getClass().getSimpleName();
        Log.w(TAG, "[" + className + "] " + message);
        return;
    }

    public static void w(String className, String message) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        Log.w(TAG, "[" + className + "] " + message);
        return;
    }

    public static void w(String className, String message, Throwable tr) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        if (tr != null) {
            Log.w(TAG, "[" + className + "] " + message, tr);
            return;
        }
        Log.w(TAG, "[" + className + "] " + message);
        return;
    }

    public static void e(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = context.getClass().getSimpleName();
        Log.e(TAG, "[" + className + "] " + message);
        return;
    }

    public static void e(Activity activity, String message) {
        if (activity == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = activity.getClass().getSimpleName();
        Log.e(TAG, "[" + className + "] " + message);
        return;
    }

    public static void e(String className, String message) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        Log.e(TAG, "[" + className + "] " + message);
        return;
    }

    /**
     * The filter runs before tr is looked at, so an empty or over-long message drops the stack
     * trace as well.
     */
    public static void e(String className, String message, Throwable tr) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        if (tr != null) {
            Log.e(TAG, "[" + className + "] " + message, tr);
            return;
        }
        Log.e(TAG, "[" + className + "] " + message);
        return;
    }


    /**
     * The info-level forms use the same filter and prefix; only the Log method called differs.
     */
    public static void i(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = context.getClass().getSimpleName();
        Log.i(TAG, "[" + className + "] " + message);
        return;
    }

    public static void i(Activity activity, String message) {
        if (activity == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = activity.getClass().getSimpleName();
        Log.i(TAG, "[" + className + "] " + message);
        return;
    }

    public static void i(String className, String message) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        Log.i(TAG, "[" + className + "] " + message);
        return;
    }

    public static void i(String className, String message, Throwable tr) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        if (tr != null) {
            Log.i(TAG, "[" + className + "] " + message, tr);
            return;
        }
        Log.i(TAG, "[" + className + "] " + message);
        return;
    }

    /**
     * The verbose level has only its Context, Activity and String forms, none of them with a
     * Throwable.
     */
    public static void v(Context context, String message) {
        if (context == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = context.getClass().getSimpleName();
        Log.v(TAG, "[" + className + "] " + message);
        return;
    }

    public static void v(Activity activity, String message) {
        if (activity == null || TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        String className = activity.getClass().getSimpleName();
        Log.v(TAG, "[" + className + "] " + message);
        return;
    }

    public static void v(String className, String message) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        Log.v(TAG, "[" + className + "] " + message);
        return;
    }


    /**
     * The filter still applies here, so an empty or over-long wtf message is dropped without being
     * reported.
     */
    public static void wtf(String className, String message) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        Log.wtf(TAG, "[" + className + "] " + message);
        return;
    }

    /**
     * As with the other Throwable forms, a null tr logs the message without a trace.
     */
    public static void wtf(String className, String message, Throwable tr) {
        if (TextUtils.isEmpty(message)
                || message.length() > MSG_LENGTH) {
            return;
        }
        if (tr != null) {
            Log.wtf(TAG, "[" + className + "] " + message, tr);
            return;
        }
        Log.wtf(TAG, "[" + className + "] " + message);
        return;
    }
}
