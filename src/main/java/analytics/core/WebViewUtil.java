/*
 * Static helpers for web content and a few other tasks. injectScript places a script tag into HTML
 * by trying a chain of pattern positions, and callJs and dispatchAfmaEvent build JavaScript calls
 * and run them through a WebBridge. getChromePackage picks a browser package that offers a Custom
 * Tabs service and caches the choice in a static field. The remaining helpers attach suppressed
 * exceptions, summarise an object by class name and identity hash, null-check provider results and
 * build byte chunks from a header.
 */
package analytics.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import app.support.Preconditions;
import ba.Intrinsics;
import d.Log2;
import h6.WebBridge;
import j.HtmlFallback;
import q0.StringConcat;
import t8.HtmlPatterns;
import x9.ExceptionHelper;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WebViewUtil {
    public static boolean primaryFlag;
    public static boolean secondaryFlag;
    public static String chromePackage = null;

    /**
     * Throwable.addSuppressed throws IllegalArgumentException when given the throwable itself, so
     * that case is skipped; any other pair goes to ExceptionHelper.implementations.
     */
    public static final void addSuppressedSafely(Throwable throwable, Throwable exception) {
        Intrinsics.e(throwable, "$this$addSuppressed");
        Intrinsics.e(exception, "exception");
        if (throwable != exception) {
            ExceptionHelper.implementations.addSuppressed(throwable, exception);
        }
    }

    public static void appendObjectSummary(Object obj, StringBuilder sb) {
        if (obj == null) {
            sb.append("null");
            return;
        }
        String simpleName = obj.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full name is cut after its last '.'
        // (char 46): a.b.Outer$1 becomes Outer$1.
        if (simpleName.length() <= 0) {
            simpleName = obj.getClass().getName();
            int lastIndexOf = simpleName.lastIndexOf(46);
            if (lastIndexOf > 0) {
                simpleName = simpleName.substring(lastIndexOf + 1);
            }
        }
        sb.append(simpleName);
        sb.append('{');
        // The summary ends with the identity hash in hex, giving for example Foo{1b6d3586.
        sb.append(Integer.toHexString(System.identityHashCode(obj)));
    }

    public static String injectScript(String scriptBody, String html) {
        Pattern firstPattern = HtmlPatterns.beforePrimary;
        String script = "<script type=\"text/javascript\">" + scriptBody + "</script>";
        Preconditions.checkNotEmpty(html, "HTML is null or empty");
        // Collect [start, end] index pairs of the HTML comments
        List<int[]> commentList = new ArrayList<>();
        int length = html.length();
        int i = 0;
        // Each pass finds the next "<!--" from i. A closed comment is stored as [start, index of
        // "-->"], and scanning resumes after the three-character terminator, so "<!--a-->x" gives
        // [0, 5] and i becomes 8. An unclosed comment is recorded as running to the end of the
        // HTML and stops the scan.
        while (i < length) {
            int commentStart = html.indexOf("<!--", i);
            if (commentStart < 0) {
                i = length;
            } else {
                int commentEnd = html.indexOf("-->", commentStart);
                if (commentEnd >= 0) {
                    int[] closedRange = new int[2];
                    closedRange[0] = commentStart;
                    closedRange[1] = commentEnd;
                    commentList.add(closedRange);
                    i = commentEnd + 3;
                } else {
                    int[] openRange = new int[2];
                    openRange[0] = commentStart;
                    openRange[1] = length;
                    commentList.add(openRange);
                    i = length;
                }
            }
        }
        // Array.newInstance with dimensions 0 and 2 yields an empty int[][] that serves only as
        // the array type for toArray.
        int[][] commentRanges = commentList.toArray((int[][]) Array.newInstance(int.class, 0, 2));
        StringBuilder sb = new StringBuilder(html.length() + script.length() + 16);
        // Positions are tried in a fixed order: after or before the primary, secondary and
        // tertiary patterns, then before the fallback pattern. The comment ranges are passed to
        // every attempt. The first insert call that returns true ends the chain and the builder's
        // text is returned; if all fail, HtmlFallback.combine builds the result instead.
        if (!HtmlPatterns.insertAfter(html, sb, HtmlPatterns.afterPrimary, script, commentRanges)) {
            if (!HtmlPatterns.insertBefore(html, sb, HtmlPatterns.beforePrimary, script, commentRanges)) {
                if (!HtmlPatterns.insertAfter(html, sb, HtmlPatterns.afterSecondary, script, commentRanges)) {
                    if (!HtmlPatterns.insertBefore(html, sb, HtmlPatterns.beforeSecondary, script, commentRanges)) {
                        if (!HtmlPatterns.insertAfter(html, sb, HtmlPatterns.afterTertiary, script, commentRanges)) {
                            if (!HtmlPatterns.insertBefore(html, sb, HtmlPatterns.beforeTertiary, script, commentRanges)) {
                                if (!HtmlPatterns.insertBefore(html, sb, HtmlPatterns.beforeFallback, script, commentRanges)) {
                                    return HtmlFallback.combine(script, html);
                                }
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns its argument unchanged when it is non-null and throws NullPointerException
     * otherwise.
     */
    public static <T> T checkProvided(T t) {
        if (t != null) {
            return t;
        }
        throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }

    public static String getChromePackage(Context context) {
        // A cached non-null answer is returned at once. A null answer is not kept, so a later call
        // queries the PackageManager again.
        String cached = chromePackage;
        if (cached != null) {
            return cached;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.example.com"));
        ResolveInfo resolveActivity = packageManager.resolveActivity(intent, 0);
        String defaultPackage = null;
        if (resolveActivity != null) {
            defaultPackage = resolveActivity.activityInfo.packageName;
        }
        // The only candidates are activities for a plain http VIEW intent whose package also
        // resolves the Custom Tabs service action.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        ArrayList<String> packages = new ArrayList<>();
        for (ResolveInfo resolveInfo : activities) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(resolveInfo.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                packages.add(resolveInfo.activityInfo.packageName);
            }
        }
        // No candidate gives null, and a single candidate is chosen outright. With several, the
        // default handler wins if it is a candidate and no specialized handler exists. Otherwise
        // the result is the first of four fixed package names that is present, or null if none is
        // present.
        if (packages.isEmpty()) {
            chromePackage = null;
        } else if (packages.size() == 1) {
            chromePackage = packages.get(0);
        } else {
            if (!TextUtils.isEmpty(defaultPackage)) {
                // The default handler is only used when no activity handles specific hosts and paths
                boolean hasSpecializedHandler = false;
                try {
                    // Flag 64 is GET_RESOLVED_FILTER, so each result carries its IntentFilter. A
                    // handler counts as specialized when its filter names at least one data
                    // authority and one data path, and a RuntimeException here leaves the flag
                    // false.
                    List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 64);
                    if (handlers != null && handlers.size() != 0) {
                        Iterator<ResolveInfo> iterator = handlers.iterator();
                        while (true) {
                            if (iterator.hasNext()) {
                                ResolveInfo handler = iterator.next();
                                IntentFilter filter = handler.filter;
                                if (filter != null && filter.countDataAuthorities() != 0 && handler.filter.countDataPaths() != 0 && handler.activityInfo != null) {
                                    hasSpecializedHandler = true;
                                    break;
                                }
                            } else {
                                hasSpecializedHandler = false;
                                break;
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                }
                if (!hasSpecializedHandler && packages.contains(defaultPackage)) {
                    chromePackage = defaultPackage;
                    return chromePackage;
                }
            }
            if (packages.contains("com.android.chrome")) {
                chromePackage = "com.android.chrome";
            } else if (packages.contains("com.chrome.beta")) {
                chromePackage = "com.chrome.beta";
            } else if (packages.contains("com.chrome.dev")) {
                chromePackage = "com.chrome.dev";
            } else if (packages.contains("com.google.android.apps.chrome")) {
                chromePackage = "com.google.android.apps.chrome";
            }
        }
        return chromePackage;
    }

    public static List<byte[]> buildChunks(byte[] header) {
        // Reads bytes 10 and 11 as a little-endian unsigned 16-bit count, so the header needs at
        // least 12 bytes. Bytes 0x38 and 0x01 give 312, and the second chunk then holds 312 ×
        // 1,000,000,000 / 48000 = 6,500,000. The third chunk holds the constant 80,000,000, and
        // both are encoded as eight bytes.
        int samples = ((header[11] & 0xff) << 8) | (header[10] & 0xff);
        ArrayList<byte[]> chunks = new ArrayList<>(3);
        chunks.add(header);
        chunks.add(longToBytes((((long) samples) * 1000000000L) / 48000L));
        chunks.add(longToBytes(80000000L));
        return chunks;
    }

    public static void callJs(WebBridge bridge, String function, String arguments) {
        // The builder is sized for the name, the arguments and three extra characters for "(" and
        // ");". String.valueOf makes a null arguments value count as the four characters of
        // "null".
        String script = StringConcat.concat(new StringBuilder(function.length() + 3 + String.valueOf(arguments).length()), function, "(", arguments, ");");
        bridge.executeScript(script);
    }

    public static byte[] longToBytes(long x) {
        // Uses the device's native byte order, so the same value gives different byte sequences on
        // little- and big-endian devices. On a little-endian device, 1 becomes 01 followed by
        // seven zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
        buffer.putLong(x);
        return buffer.array();
    }

    public static void dispatchAfmaEvent(WebBridge bridge, String eventName, JSONObject data) {
        String json = data.toString();
        // Builds a call to window.AFMA_ReceiveMessage that falls back to an empty function when it
        // is undefined, with the event name in single quotes and the JSON as the second argument.
        // For example, "ready" with {"a":1} gives (window.AFMA_ReceiveMessage || function()
        // {})('ready',{"a":1});.
        StringBuilder sb = new StringBuilder();
        sb.append("(window.");
        sb.append("AFMA_ReceiveMessage");
        sb.append(" || function() {})");
        sb.append("(");
        sb.append("'");
        sb.append(eventName);
        sb.append("'");
        sb.append(",");
        sb.append(json);
        sb.append(");");
        String message = String.valueOf(sb.toString());
        if (message.length() != 0) {
            "Dispatching AFMA event: ".concat(message);
        }
        Log2.v(3);
        bridge.executeScript(sb.toString());
    }
}
