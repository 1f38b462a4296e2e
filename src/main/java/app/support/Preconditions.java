/*
 * Holds static checks that throw when an ad session or an argument is in the wrong state, plus
 * small helpers. These are a tag prefixer, a null-aware equality test and a coroutine error
 * handler. The session checks read the started and finished flags and the owner of the session's
 * configuration.
 */
package app.support;

import android.text.TextUtils;

import app.ads.AdSessionSettings;

import app.format.HtmlFallback;

import app.coroutines.ExceptionFallback;

import kotlinx.coroutines.CoroutineExceptionHandler;

import app.adsession.IntMath;
import app.adsession.ModePanel;

import analytics.core.WebViewUtil;

public class Preconditions {

    /**
     * A session must be started and not yet finished. If it is unstarted, the not-started message
     * is reported, even when it is also finished.
     */
    public static void checkStarted(ModePanel session) {
        if (!session.started) {
            throw new IllegalStateException("AdSession is not started");
        } else if (session.finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    public static void checkNotFinished(ModePanel session) {
        if (session.finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    /**
     * This throws unless the configuration's owner is IntMath.NATIVE.
     */
    public static void checkImpressionAllowed(ModePanel session) {
        AdSessionSettings adSessionContext = session.configuration;
        if (IntMath.NATIVE != adSessionContext.owner) {
            throw new IllegalStateException("Impression event is not expected from the Native AdSession");
        }
    }

    /**
     * Null is reported as IllegalArgumentException, not NullPointerException.
     */
    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Both null and "" fail, because TextUtils.isEmpty treats them alike.
     */
    public static void checkNotEmpty(String string, String errorMessage) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static void formatLog(String tag, String format, Object obj) {
        String prefixedTag = prefixTag(tag);
        String.format(format, obj);
    }

    public static String prefixTag(String tag) {
        return HtmlFallback.concat("TransportRuntime.", tag);
    }

    /**
     * Two nulls are equal. A null and a non-null value are not equal, and equals is never called
     * on null.
     */
    public static boolean areEqual(Object first, Object second) {
        return (first == second) || (first != null && first.equals(second));
    }

    /**
     * The handler is looked up in the context and, if one is found, given the exception. If no
     * handler is found, the fallback runs. If the lookup or the handler throws something else,
     * that error is wrapped with the original added as suppressed, and the fallback handles the
     * wrapper.
     */
    public static void handleCoroutineException(u9.f_2 context, Throwable exception) {
        try {
            int key = CoroutineExceptionHandler.Y;
            CoroutineExceptionHandler handler = context.a(CoroutineExceptionHandler.a_2.a);
            if (handler != null) {
                handler.p(context, exception);
                return;
            }
        } catch (Throwable secondException) {
            if (exception != secondException) {
                RuntimeException combined = new RuntimeException("Exception while trying to handle coroutine exception", secondException);
                WebViewUtil.addSuppressedSafely(combined, exception);
                exception = combined;
            }
        }
        ExceptionFallback.handle(context, exception);
    }
}
