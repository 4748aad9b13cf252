/*
 * Robolectric tests that MainActivity comes up with its WebView, the YXYSaveImage plugin, the
 * YXYNative object and the splash overlay, and that the overlay leaves on time whether or not the
 * page loads. Time moves only through idle, in 10 ms steps, and splash finds the overlay by what
 * it holds.
 */
package vip.xiaomo.youxianyuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBringsUpBridgePluginNativeObjectAndSplash() {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView web = a.getBridge().getWebView();
        assertNotNull(web);
        assertNotNull(a.getBridge().getPlugin("YXYSaveImage"));
        assertNotNull(TestSupport.nativeObject(a));
        assertNotNull(splash(a));
    }

    @Test
    public void splashStaysMinimumAfterPageLoadThenGoes() {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        idle(500);
        WebView web = a.getBridge().getWebView();
        // Robolectric loads no page, so the load is reported to Capacitor's client by hand.
        a.getBridge().getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Together these bound the timing: the overlay is still shown MIN_SHOW_MS minus 600 after
        // the load and gone 600 ms later.
        idle(SplashOverlay.MIN_SHOW_MS - 600);
        assertNotNull(splash(a));
        idle(600);
        assertNull(splash(a));
    }

    @Test
    public void splashGoesAtMaxWithoutPageLoad() {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        idle(SplashOverlay.MAX_SHOW_MS - 100);
        assertNotNull(splash(a));
        idle(600);
        assertNull(splash(a));
    }

    /** Lets time pass in frame-sized steps, so that animations run frame by frame. */
    private static void idle(long ms) {
        // A value that is not a multiple of 10 rounds up: idle(5) still runs one 10 ms step.
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The overlay's root: the content's child that is not Capacitor's layout holding the WebView. */
    private static View splash(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Null means only Capacitor's layout is left, which the tests read as the splash gone.
            if (child.findViewById(com.getcapacitor.android.R.id.webview) == null) return child;
        }
        return null;
    }
}
