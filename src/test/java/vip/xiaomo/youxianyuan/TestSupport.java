package vip.xiaomo.youxianyuan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Launches MainActivity as Android does, with the WebView facts that Robolectric leaves out. */
final class TestSupport {
    private TestSupport() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Frames come as the clock moves, not all at once: the splash animates without end.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The page's window.YXYNative. */
    static MainActivity.YXYNative nativeObject(MainActivity a) {
        return (MainActivity.YXYNative) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("YXYNative");
    }

    /** Runs the main looper until the WebView has evaluated JavaScript holding part. */
    static String awaitJs(WebView web, String part) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(part)) return js;
        }
        throw new AssertionError("no JavaScript with " + part + ", last: " + shadowOf(web).getLastEvaluatedJavascript());
    }

    /** A loaded page reports progress 100, which Capacitor checks before onPageLoaded. */
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** Robolectric has no WebView provider, so the real getInstance throws. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
