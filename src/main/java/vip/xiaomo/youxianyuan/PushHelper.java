/*
 * Connects the push SDK, launcher badges and notification taps to the app's WebView. initPush
 * creates the notification channel and asks once for the notification permission. It then loads
 * the push SDK by reflection and returns its client id, or polls for the id on a background thread
 * and passes it to JavaScript later. setBadge clamps the unread count and sends it to the SDK and
 * to brand-specific launchers, clearing message notifications when the count reaches zero.
 * captureIntent stores a tapped notification's route in pendingRoute and forwards it to the page,
 * and takePendingRoute hands it out once. The volatile static fields are shared by these calls
 * across threads.
 */
package vip.xiaomo.youxianyuan;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 推送 + 角标 + 通知跳转辅助。
 *
 * - initPush：反射初始化个推并同步取 clientId，取到即返回；取到为空时另起后台线程轮询
 *   getClientid，拿到后通过 window.__yxyPushToken 回传给 JS。
 * - setBadge：个推 setBadgeNum + 各厂商系统角标（华为/荣耀/vivo/三星）。
 * - captureIntent：从通知点击进来的 intent 取 yxy_route 作为软路由，先挂在 pendingRoute，
 *   WebView 可用时同时调用 window.__yxyPushOpen；之后可由 takePendingRoute() 一次性取走。
 * - Android 13+ 首次请求 POST_NOTIFICATIONS，只弹一次、不强制。
 *
 * 个推 SDK 通过反射加载，编译期不依赖。AppID 空 / SDK 缺失 / 厂商调用失败一律静默吞掉。
 */
public final class PushHelper {
    private PushHelper() {}

    /** 系统托盘消息通道。 */
    public static final String CHANNEL_ID = "yxy_msg_v1";
    /** 语音群组前台通知（VoiceService）的 id；与消息通知分开，清通知时要跳过它。 */
    private static final int VOICE_NOTIF_ID = 1066;

    /**
     * Holds at most one route: a newer captureIntent overwrites one that was not taken, and
     * takePendingRoute resets it to the empty string.
     */
    private static volatile String pendingRoute = "";
    /**
     * Set before initialize is invoked, so later initPush calls skip initialize even if the first
     * invocation threw.
     */
    private static volatile boolean pushInited = false;
    /**
     * Lasts for the process: once set, the permission dialog is not posted again until the process
     * restarts, even if the user dismissed it.
     */
    private static volatile boolean askedPostNotif = false;

    /** 渠道 + 自定义 水滴提示音（res/raw/yxy_water，渠道创建后铃声不可改） */
    public static void ensureChannel(Context ctx) {
        // Notification channels exist only from API 26, so older versions return without doing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx == null) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "新消息通知",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("好友私聊、好友申请、云宝传讯与仙友圈提醒");
            ch.enableVibration(true);
            ch.setShowBadge(true);
            // Builds an android.resource URI from the package name and the raw resource id, so the
            // system can play the bundled sound.
            Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.yxy_water);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ch.setSound(soundUri, attrs);
            // Creating a channel whose id already exists only updates its name and description, so
            // initPush can call this on every run.
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }

    /** 设备品牌（小写）；BRAND 为空时退回 MANUFACTURER */
    public static String brand() {
        // Example: BRAND " Foo " gives "foo". A blank BRAND falls back to MANUFACTURER, and if
        // both are missing the result is empty. Locale.ROOT keeps lowercasing independent of the
        // device language.
        String b = Build.BRAND == null ? "" : Build.BRAND.trim();
        if (b.isEmpty() && Build.MANUFACTURER != null) b = Build.MANUFACTURER.trim();
        return b.toLowerCase(Locale.ROOT);
    }

    /** 拉起个推并把 clientId 抬给 WebView；AppID 空 → 空串。 */
    public static String initPush(Activity act, WebView web) {
        // Without an Activity nothing is set up and the caller gets an empty client id.
        if (act == null) return "";
        ensureChannel(act);
        // Android 13+ 需要 POST_NOTIFICATIONS 才能显示通知，只弹一次不强制
        if (!askedPostNotif && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(act, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Marked before the dialog is posted, so repeated initPush calls schedule it only
            // once.
            askedPostNotif = true;
            // requestPermissions runs on the UI thread of a live activity, hence the post and the
            // isFinishing check.
            act.runOnUiThread(() -> {
                if (act.isFinishing()) return;
                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0x440);
            });
        }
        String appId = "YOUR_GETUI_APP_ID";
        // An empty app id skips the SDK entirely and returns an empty id.
        if (appId.trim().isEmpty()) return "";
        // The application context, not the Activity, is handed to the SDK calls and to the polling
        // thread.
        final Context appCtx = act.getApplicationContext();
        try {
            // Looking the class up by name means that without the SDK this throws, lands in the
            // outer catch and returns an empty id.
            Class<?> pmCls = Class.forName("com.igexin.sdk.PushManager");
            Object pm = pmCls.getMethod("getInstance").invoke(null);
            if (!pushInited) {
                pushInited = true;
                pmCls.getMethod("initialize", Context.class).invoke(pm, appCtx);
            }
            Method getCid = pmCls.getMethod("getClientid", Context.class);
            Object cidObj = getCid.invoke(pm, appCtx);
            final String cid0 = cidObj == null ? "" : String.valueOf(cidObj).trim();
            // An id that is already available is returned directly, and the JavaScript callback
            // below is not used for it.
            if (!cid0.isEmpty()) return cid0;
            // 冷启动：initialize 之后异步取到 CID 再抬给 JS（每 600ms 一次，最多 ~15s）
            new Thread(() -> {
                // There are 25 tries with a 600 ms sleep before each, so at most 15 s pass. The
                // loop stops at the first non-empty id.
                for (int i = 0; i < 25; i++) {
                    try {
                        Thread.sleep(600);
                        Object c = getCid.invoke(pm, appCtx);
                        String cid = c == null ? "" : String.valueOf(c).trim();
                        // With a null WebView the loop still polls all 25 times but never reports
                        // the id.
                        if (!cid.isEmpty() && web != null) {
                            // Both values are escaped because they are placed inside single-quoted
                            // JavaScript literals.
                            final String safeCid = escapeJs(cid);
                            final String safeBrand = escapeJs(brand());
                            // evaluateJavascript has to be called on the UI thread, so the call is
                            // posted there from the worker.
                            act.runOnUiThread(() -> {
                                try {
                                    web.evaluateJavascript(
                                            "window.__yxyPushToken&&window.__yxyPushToken('" + safeCid + "','android','" + safeBrand + "');",
                                            null);
                                } catch (Exception ignored) {}
                            });
                            return;
                        }
                    } catch (Exception ignored) {}
                }
            }, "yxy-gt-cid").start();
        } catch (Throwable ignored) {}
        // Reached when the SDK is missing, a reflective call fails, or the id is still pending. In
        // the last case the id arrives later through window.__yxyPushToken.
        return "";
    }

    /**
     * 角标设置。rawCount：未读总数（0 = 清零），限制在 0..99。
     *
     *   - count == 0 时先清掉消息通知（保留语音群组前台通知）。
     *   - 个推 setBadgeNum（反射调用）。
     *   - 各厂商系统角标：
     *     · Huawei / Honor：ContentResolver.call(content://com.huawei.android.launcher.settings/badge/ 或
     *       content://com.hihonor.android.launcher.settings/badge/, "change_badge", ...)
     *     · vivo / iQOO：广播 launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM
     *     · Samsung：广播 android.intent.action.BADGE_COUNT_UPDATE
     *   厂商逻辑全部 try/catch 吞异常。
     */
    public static void setBadge(Context ctx, int rawCount) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // Example: -5 becomes 0 and 150 becomes 99, so a negative count also clears notifications
        // below.
        final int count = Math.max(0, Math.min(99, rawCount));
        final String pkg = app.getPackageName();
        // Every launcher update names MainActivity in the app's package as the badged component.
        final String cls = pkg + ".MainActivity";
        // 角标清零 → 同时清掉消息通知（保留语音群组前台通知这种常驻项）
        if (count == 0) clearMessageNotifications(app);
        // 个推 setBadgeNum：直接传入当前数量（含 0）
        try {
            Class<?> pmCls = Class.forName("com.igexin.sdk.PushManager");
            Object pm = pmCls.getMethod("getInstance").invoke(null);
            pmCls.getMethod("setBadgeNum", Context.class, int.class).invoke(pm, app, count);
        } catch (Throwable ignored) {}
        // Manufacturer and brand are joined so a match on either selects a launcher. A device can
        // match several blocks and then receives each update.
        String mfr = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        // Huawei / honor 专属 call 协议
        if (mfr.contains("huawei")) {
            try {
                Bundle b = new Bundle();
                b.putString("package", pkg);
                b.putString("class", cls);
                b.putInt("badgenumber", count);
                app.getContentResolver().call(
                        Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, b);
            } catch (Throwable ignored) {}
        }
        // Sends the same change_badge bundle as the Huawei block; only the launcher provider
        // authority differs.
        if (mfr.contains("honor") || mfr.contains("hihonor")) {
            try {
                Bundle b = new Bundle();
                b.putString("package", pkg);
                b.putString("class", cls);
                b.putInt("badgenumber", count);
                app.getContentResolver().call(
                        Uri.parse("content://com.hihonor.android.launcher.settings/badge/"),
                        "change_badge", null, b);
            } catch (Throwable ignored) {}
        }
        // vivo iQOO
        if (mfr.contains("vivo") || mfr.contains("iqoo")) {
            try {
                Intent i = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
                i.putExtra("packageName", pkg);
                i.putExtra("className", cls);
                i.putExtra("notificationNum", count);
                i.addFlags(0x01000000);
                app.sendBroadcast(i);
            } catch (Throwable ignored) {}
        }
        // Samsung 早期广播
        if (mfr.contains("samsung")) {
            try {
                // The count, package and class travel as extras of an implicit broadcast. Where no
                // launcher listens, the broadcast simply has no receiver.
                Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                i.putExtra("badge_count", count);
                i.putExtra("badge_count_package_name", pkg);
                i.putExtra("badge_count_class_name", cls);
                app.sendBroadcast(i);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * 清掉所有消息通知，只保留语音群组前台通知（ongoing 或 id==VOICE_NOTIF_ID）。
     * API<23 或取不到活动通知列表时，仅在语音服务未运行时回退 cancelAll。异常一律吞掉。
     */
    private static void clearMessageNotifications(Context app) {
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // getActiveNotifications lists only notifications posted by this app, so the loop
                // never touches other apps.
                StatusBarNotification[] list = nm.getActiveNotifications();
                if (list != null) {
                    for (StatusBarNotification sbn : list) {
                        // Cancelling by both tag and id targets the exact notification. Ongoing
                        // items and the voice id are kept.
                        if (sbn.getId() != VOICE_NOTIF_ID && !sbn.isOngoing())
                            nm.cancel(sbn.getTag(), sbn.getId());
                    }
                    // Once a list was obtained the method ends here, so cancelAll is only a
                    // fallback.
                    return;
                }
            }
            // cancelAll would also remove the voice service's notification, so it runs only when
            // VoiceService.on() returns false.
            if (!VoiceService.on()) nm.cancelAll();
        } catch (Throwable ignored) {}
    }

    /**
     * 系统托盘点击进来的 intent：取软路由 yxy_route。
     * 寻参顺序：① extra "yxy_route"；② data URI 的 yxy_route 查询参数。
     */
    public static void captureIntent(Activity act, Intent intent, WebView web) {
        if (intent == null) return;
        String route = null;
        try {
            // If reading the extra fails, route stays null and the data URI is tried instead.
            route = intent.getStringExtra("yxy_route");
        } catch (Exception ignored) {}
        if (route == null || route.trim().isEmpty()) {
            Uri data = intent.getData();
            // getQueryParameter decodes the value: a URI ending in ?yxy_route=%2Fchat%2F7 yields
            // "/chat/7".
            if (data != null) route = data.getQueryParameter("yxy_route");
        }
        if (route == null || route.trim().isEmpty()) return;
        // Removing the extra keeps the same route from being captured again if this intent is
        // passed in once more. A route taken from the data URI stays on the intent.
        intent.removeExtra("yxy_route");
        final String cleanRoute = route.trim();
        // Stored even when the page is called directly, so takePendingRoute can still return it
        // later.
        pendingRoute = cleanRoute;
        if (act != null && web != null) {
            final String jsArg = escapeJs(cleanRoute);
            // Only a defined window.__yxyPushOpen receives the route, trimmed and escaped.
            act.runOnUiThread(() -> {
                try {
                    web.evaluateJavascript(
                            "window.__yxyPushOpen&&window.__yxyPushOpen('" + jsArg + "');",
                            null);
                } catch (Exception ignored) {}
            });
        }
    }

    /** 取走 pendingRoute（无则空串）。 */
    public static String takePendingRoute() {
        // Reads and then resets, so a second call returns the empty string.
        String r = pendingRoute;
        pendingRoute = "";
        return r;
    }

    /**
     * Makes a string fit inside a single-quoted JavaScript literal; null becomes empty.
     * Backslashes are doubled first so the quote escapes added next are not doubled again,
     * carriage returns are dropped and newlines become spaces. Example: a'b, a newline and c
     * become a\'b c.
     */
    private static String escapeJs(String s) {
        if (s == null) s = "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", " ");
    }
}
