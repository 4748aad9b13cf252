/*
 * The app's only activity: Capacitor's BridgeActivity with the YXYSaveImage plugin registered, the
 * splash overlay shown over the content until the page has loaded, and the page's native object
 * YXYNative, whose calls hand on to PushHelper and VoiceService. Every intent that reaches the
 * activity, the launch intent included, goes to PushHelper.captureIntent for its route.
 */
package vip.xiaomo.youxianyuan;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(SaveImagePlugin.class);
        super.onCreate(savedInstanceState);
        SplashOverlay splash = new SplashOverlay(this);
        splash.attach(this);
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                splash.dismissWhenReady();
            }
        });
        bridge.getWebView().addJavascriptInterface(new YXYNative(), "YXYNative");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushHelper.captureIntent(this, intent, bridge != null ? bridge.getWebView() : null);
    }

    /** The page's window.YXYNative: each call only hands on. */
    public final class YXYNative {
        @JavascriptInterface
        public String pushInit() {
            return PushHelper.initPush(MainActivity.this, bridge.getWebView());
        }

        @JavascriptInterface
        public void setBadge(int count) {
            PushHelper.setBadge(MainActivity.this, count);
        }

        @JavascriptInterface
        public String takeRoute() {
            return PushHelper.takePendingRoute();
        }

        @JavascriptInterface
        public void voice(int mode) {
            VoiceService.set(MainActivity.this, mode);
        }
    }
}
