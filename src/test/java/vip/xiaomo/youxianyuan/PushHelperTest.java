/*
 * Tests the page's push calls end to end. YXYNative.pushInit makes the notification channel, asks
 * for POST_NOTIFICATIONS once and hands the client id to the page. setBadge clamps the count and
 * reaches the SDK and the maker's launcher, and a zero badge clears message notifications. A route
 * from any intent is kept once and sent to the page. The client id appears on another thread, so
 * the tests poll the evaluated JavaScript with TestSupport.awaitJs.
 */
package vip.xiaomo.youxianyuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.igexin.sdk.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest {

    /** PushHelper and the push SDK keep their state for the process; each test starts a new one. */
    @Before
    public void newProcess() {
        // Static fields outlive a test in the same JVM; setting them by name fails if a field is
        // renamed.
        ReflectionHelpers.setStaticField(PushHelper.class, "pushInited", false);
        ReflectionHelpers.setStaticField(PushHelper.class, "askedPostNotif", false);
        ReflectionHelpers.setStaticField(PushHelper.class, "pendingRoute", "");
        // With no instance, getInstance builds a new PushManager whose client id is empty again.
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
    }

    @Test
    public void pushInitMakesChannelAsksOnceAndHandsOnClientId() {
        // The brand comes back lowercased as the third argument of the token call.
        ShadowBuild.setBrand("Xiaomi");
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.YXYNative page = TestSupport.nativeObject(a);

        // Empty, because PushManager sets the client id only after initialize's thread has slept
        // 300 ms.
        assertEquals("", page.pushInit());
        NotificationChannel ch = a.getSystemService(NotificationManager.class).getNotificationChannel(PushHelper.CHANNEL_ID);
        assertEquals("android.resource://vip.xiaomo.youxianyuan/" + R.raw.yxy_water, ch.getSound().toString());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

        String js = TestSupport.awaitJs(a.getBridge().getWebView(), "__yxyPushToken(");
        // Takes the text inside the first quotes: from __yxyPushToken('abc','android','xiaomi');
        // it yields abc.
        String cid = js.split("__yxyPushToken\\('")[1].split("'")[0];
        assertFalse(cid.isEmpty());
        assertTrue(js, js.endsWith("('" + cid + "','android','xiaomi');"));
        assertEquals(cid, page.pushInit());
        // The same request object means the second pushInit asked for nothing.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void badgeIsClampedAndReachesSdkAndLaunchers() {
        // Registered under the authority that the HUAWEI path calls, so its last call can be read
        // back.
        LauncherBadge huawei = Robolectric.buildContentProvider(LauncherBadge.class)
                .create("com.huawei.android.launcher.settings").get();
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        // 150 is over the cap, so both the SDK and the launcher get 99.
        TestSupport.nativeObject(a).setBadge(150);
        assertEquals(99, (int) ReflectionHelpers.getField(PushManager.getInstance(), "badgeNum"));
        assertEquals("change_badge", huawei.method);
        assertEquals(99, huawei.extras.getInt("badgenumber"));
        assertEquals("vip.xiaomo.youxianyuan.MainActivity", huawei.extras.getString("class"));

        // Same activity, other maker: the count now goes out as a broadcast, so only the last one
        // sent is checked.
        ShadowBuild.setManufacturer("samsung");
        TestSupport.nativeObject(a).setBadge(5);
        List<Intent> sent = shadowOf(a.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        assertEquals(5, last.getIntExtra("badge_count", -1));
    }

    @Test
    public void badgeZeroClearsMessagesButKeepsVoiceRoom() {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Id 7 sits on the push channel; 1066 is ongoing on the voice channel, the id that
        // VoiceServiceTest expects for the voice room.
        nm.notify(7, new Notification.Builder(a, PushHelper.CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_voice).build());
        nm.notify(1066, new Notification.Builder(a, "voice").setSmallIcon(R.drawable.ic_stat_voice).setOngoing(true).build());
        // A negative count acts as 0: the SDK gets 0 and only the push channel's notification
        // goes.
        TestSupport.nativeObject(a).setBadge(-3);
        StatusBarNotification[] left = nm.getActiveNotifications();
        assertEquals(1, left.length);
        assertEquals(1066, left[0].getId());
        assertEquals(0, (int) ReflectionHelpers.getField(PushManager.getInstance(), "badgeNum"));
    }

    @Test
    public void tappedRouteIsKeptOnceAndSentToPage() {
        // The spaces around the route are trimmed away.
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("yxy_route", " /chat/7 ");
        ActivityController<MainActivity> c = TestSupport.launch(tap);
        MainActivity.YXYNative page = TestSupport.nativeObject(c.get());
        WebView web = c.get().getBridge().getWebView();
        assertEquals("/chat/7", page.takeRoute());
        assertEquals("", page.takeRoute());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__yxyPushOpen('/chat/7');"));

        // A VIEW link carries the route URL-encoded in its yxy_route query parameter.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vip.xiaomo.youxianyuan://open?yxy_route=%2Fchat%2F8")));
        assertEquals("/chat/8", page.takeRoute());

        c.newIntent(new Intent().putExtra("yxy_route", "/u/o'k"));
        // The quote is escaped with a backslash, so the route stays one JavaScript string.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__yxyPushOpen('/u/o\\'k')"));
        // Clears the route so the next check sees only the next intent.
        page.takeRoute();

        c.newIntent(new Intent(Intent.ACTION_MAIN));
        // An intent without a route leaves nothing to take.
        assertEquals("", page.takeRoute());
    }

    /** A launcher's badge provider, which keeps the last call it was given. */
    public static class LauncherBadge extends ContentProvider {
        /**
         * The last method and extras given to call, null until a call comes.
         */
        String method;
        Bundle extras;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            this.method = method;
            this.extras = extras;
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
