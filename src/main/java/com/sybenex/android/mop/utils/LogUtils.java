/*
 * Sends SDK log calls to android.util.Log under a tag prefixed with "MOP:", and copies each
 * message to one optional static LogListener, which gets the tag without the prefix. Every level
 * except force first checks NcEnvironment.get().getCurrentEnableLog(), so turning that off
 * silences both logcat and the listener; force always logs, at warning priority. Each level has
 * overloads for a format string with arguments, a plain message (null becomes ""), and a message
 * with a Throwable. The same flag also gates a stack-trace formatter, a raw println, a reused
 * debug Toast and caller-frame logging done by reading the stack.
 */
package com.sybenex.android.mop.utils;

import android.util.Log;
import android.widget.Toast;

import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcMobileSdk;

public class LogUtils {
    /**
     * Used only when this class reports its own failures, such as a format string that
     * String.format rejects.
     */
    private static final String TAG = "LogUtils";
    private static final String PREFIX = "MOP:";

    /**
     * One listener for the whole process; setLogListener replaces it, and null turns forwarding
     * off.
     */
    private static LogListener logListener;
    /**
     * A single Toast is kept so repeated showToast calls change its text instead of stacking new
     * toasts.
     */
    private static Toast mToast;

    private LogUtils() {
    }

    /**
     * 강제로 로그를 보이기 위한 함수.
     *
     * @param tag Tag
     * @param msg Log
     */
    public static void force(final String tag, final String msg, final Object... args) {
        try {
            // String.format runs twice, once for logcat and once for the listener. A bad pattern
            // or argument, e.g. force("T", "%d", "x"), throws before anything is logged. The catch
            // passes it to e(String, String, Throwable), which checks the enable flag, so with
            // logging off the failure is dropped even though force itself ignores the flag.
            Log.w(PREFIX + tag, String.format(msg, args));

            if (logListener != null) {
                logListener.onForce(tag, String.format(msg, args));
            }
        } catch (Exception e) {
            e(TAG, "Exception : ", e);
        }
    }

    /**
     * Has no enable-flag check, so the message always reaches logcat and the listener's onForce.
     */
    public static void force(String tag, String msg) {
        if (msg == null) {
            msg = "";
        }

        Log.w(PREFIX + tag, msg);

        if (logListener != null) {
            logListener.onForce(tag, msg);
        }
    }

    public static void force(final String tag, final String msg, final Throwable tr) {
        String out = msg == null ? "" : msg;
        Log.w(PREFIX + tag, out, tr);

        if (logListener != null) {
            // The listener text is msg followed directly by tr.getMessage() with no separator; a
            // Throwable without a message adds the text "null", e.g. "failed: " becomes "failed:
            // null".
            logListener.onForce(tag, out + tr.getMessage());
        }
    }

    public static void force(final String tag, Throwable tr) {
        Log.w(PREFIX + tag, tr);

        if (logListener != null) {
            // The listener gets only the Throwable's message; the stack trace goes to logcat
            // alone.
            logListener.onForce(tag, tr.getMessage());
        }
    }

    public static void setLogListener(final LogListener ls) {
        logListener = ls;
    }

    public static void w(final String tag, final String msg, final Object... args) {
        // Checked before any formatting, so when logging is off the arguments are never formatted.
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        try {
            Log.w(PREFIX + tag, String.format(msg, args));

            if (logListener != null) {
                logListener.onWarning(tag, String.format(msg, args));
            }
        } catch (Exception e) {
            e(TAG, "Exception : ", e);
        }
    }

    // log warning
    public static void w(String tag, String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        Log.w(PREFIX + tag, msg);

        if (logListener != null) {
            logListener.onWarning(tag, msg);
        }
    }

    public static void w(final String tag, final String msg, final Throwable tr) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        String out = msg == null ? "" : msg;
        Log.w(PREFIX + tag, out, tr);

        if (logListener != null) {
            logListener.onWarning(tag, out + tr.getMessage());
        }
    }

    public static void w(final String tag, Throwable tr) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        Log.w(PREFIX + tag, tr);

        if (logListener != null) {
            logListener.onWarning(tag, tr.getMessage());
        }
    }

    public static void i(final String tag, final String msg, final Object... args) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        try {
            Log.i(PREFIX + tag, String.format(msg, args));

            if (logListener != null) {
                logListener.onInfo(tag, String.format(msg, args));
            }
        } catch (Exception e) {
            e(TAG, "Exception : ", e);
        }
    }

    public static void i(String tag, String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        Log.i(PREFIX + tag, msg);

        if (logListener != null) {
            logListener.onInfo(tag, msg);
        }
    }

    public static void i(final String tag, final String msg, final Throwable tr) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        String out = msg == null ? "" : msg;
        Log.i(PREFIX + tag, out, tr);

        if (logListener != null) {
            logListener.onInfo(tag, out + tr.getMessage());
        }
    }

    public static void v(final String tag, final String msg, final Object... args) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        try {
            Log.v(PREFIX + tag, String.format(msg, args));

            if (logListener != null) {
                logListener.onVerbose(tag, String.format(msg, args));
            }
        } catch (Exception e) {
            e(TAG, "Exception : ", e);
        }
    }

    public static void v(String tag, String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        Log.v(PREFIX + tag, msg);

        if (logListener != null) {
            logListener.onVerbose(tag, msg);
        }
    }

    public static void v(final String tag, final String msg, final Throwable tr) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        String out = msg == null ? "" : msg;
        Log.v(PREFIX + tag, out, tr);

        if (logListener != null) {
            logListener.onVerbose(tag, out + tr.getMessage());
        }
    }

    // log debug
    public static void d(final String tag, final String msg, final Object... args) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        try {
            Log.d(PREFIX + tag, String.format(msg, args));

            if (logListener != null) {
                logListener.onDebug(tag, String.format(msg, args));
            }
        } catch (Exception e) {
            e(TAG, "Exception : ", e);
        }
    }

    public static void d(String tag, String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        Log.d(PREFIX + tag, msg);

        if (logListener != null) {
            logListener.onDebug(tag, msg);
        }
    }

    public static void d(final String tag, final String msg, final Throwable tr) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        String out = msg == null ? "" : msg;
        Log.d(PREFIX + tag, out, tr);

        if (logListener != null) {
            logListener.onDebug(tag, out + tr.getMessage());
        }
    }

    // Notice log error
    public static void n(final String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        // getTag reads a fixed stack depth, so it has to be called directly from this method, as
        // it is on both lines here; calling it through another helper would shift the frames and
        // name the wrong class.
        Log.e(PREFIX + getTag(), msg == null ? "" : msg);

        if (logListener != null) {
            logListener.onNotice(getTag(), msg == null ? "" : msg);
        }
    }

    public static void n(final String tag, final String msg, final Object... args) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        try {
            // Notices go to logcat at error priority but reach the listener through onNotice, so a
            // listener can tell them apart from e() calls while logcat cannot.
            Log.e(PREFIX + tag, String.format(msg, args));

            if (logListener != null) {
                logListener.onNotice(tag, String.format(msg, args));
            }
        } catch (Exception e) {
            e(TAG, "Exception : ", e);
        }
    }

    public static void n(final String tag, String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        Log.e(PREFIX + tag, msg);

        if (logListener != null) {
            logListener.onNotice(tag, msg);
        }
    }

    public static void n(final String tag, final String msg, final Throwable tr) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        String out = msg == null ? "" : msg;
        Log.e(PREFIX + tag, out, tr);

        if (logListener != null) {
            logListener.onNotice(tag, out + tr.getMessage());
        }
    }

    // log error
    public static void e(final String tag, final String msg, final Object... args) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        try {
            Log.e(PREFIX + tag, String.format(msg, args));

            if (logListener != null) {
                logListener.onError(tag, String.format(msg, args));
            }
        } catch (Exception e) {
            // Resolves to e(String, String, Throwable), because a non-varargs overload is chosen
            // first, so a bad format inside this method does not loop back into it.
            e(TAG, "Exception : ", e);
        }
    }

    public static void e(final String tag, String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        Log.e(PREFIX + tag, msg);

        if (logListener != null) {
            logListener.onError(tag, msg);
        }
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        String out = msg == null ? "" : msg;
        Log.e(PREFIX + tag, out, tr);

        if (logListener != null) {
            logListener.onError(tag, out + tr.getMessage());
        }
    }

    /**
     * Returns "" when logging is off, so callers can concatenate the result without a null check.
     */
    public static String getStackTraceString(Throwable tr) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return "";
        }

        return Log.getStackTraceString(tr);
    }

    /**
     * Writes at the priority the caller gives, e.g. Log.DEBUG, with the prefixed tag; unlike the
     * level methods it does not notify the listener.
     */
    public static void println(int priority, String tag, String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        if (msg == null) {
            msg = "";
        }

        Log.println(priority, PREFIX + tag, msg);
    }

    /**
     * Shows "[Debug] : " + msg using the application context from NcMobileSdk.
     */
    public static void showToast(String msg) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        try {
            String logMsg = "[Debug] : " + msg;

            // Created on the first call; later calls reuse it through setText, so a new message
            // replaces the one on screen.
            if (mToast == null) {
                mToast = Toast.makeText(NcMobileSdk.getApplicationContext(), logMsg, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(logMsg);
            }
            mToast.show();
        } catch (Exception e) {
            // Logs with Log.e directly instead of through e(), so a Toast failure never reaches
            // the listener.
            Log.e(TAG, "Can't show debug message!\n[NcLog] : " + msg + "\nCause : ", e);
        }
    }

    /**
     * Logs the calling method at debug priority, using the tag as given, without the "MOP:" prefix
     * and without the listener.
     */
    public static void printMethodLog(String tag) {
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }

        final StackTraceElement[] elements = new Throwable().getStackTrace();
        if (elements.length >= 2) {
            // Index 0 is printMethodLog itself, so index 1 is its caller. The file name and line
            // number run together with no separator, e.g. "com.a.Foo.bar(Foo.java42) : start...".
            StackTraceElement element = elements[1];
            Log.d(tag, element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName()
                    + element.getLineNumber() + ") : start...");
        }
    }

    /**
     * Returns the simple class name of the code that called the logging method, or "" when the
     * stack is too short or reading it fails.
     */
    private static String getTag() {
        String callerClazzName = "";
        try {
            final StackTraceElement[] elements = new Throwable().getStackTrace();
            if (elements.length >= 3) {
                // Frame 0 is getTag, frame 1 the logging method, frame 2 its caller. For
                // "com.a.b.Foo", lastIndexOf finds the final dot and substring gives "Foo"; a name
                // with no dot gives -1, so substring(0) keeps the whole name.
                StackTraceElement element = elements[2];
                final int lastDotPos = element.getClassName().lastIndexOf(".");
                callerClazzName = element.getClassName().substring(lastDotPos + 1);
            }
        } catch (Exception e) {
            Log.w(TAG, "[NcLog][" + e + "]", e);
        }

        return callerClazzName;
    }

    /**
     * Implemented by the host to receive forwarded messages, with one callback per level; each
     * gets the tag without the "MOP:" prefix.
     */
    public interface LogListener {
        void onForce(String tag, String msg);

        void onWarning(String tag, String msg);

        void onInfo(String tag, String msg);

        void onVerbose(String tag, String msg);

        void onDebug(String tag, String msg);

        void onNotice(String tag, String msg);

        void onError(String tag, String msg);

        void onException(String tag, String msg);
    }
}
