/*
 * Tests VoiceService as the page drives it through YXYNative.voice. Mode 1 runs it in the
 * foreground with an ongoing notification, and mode 2 adds the microphone once RECORD_AUDIO is
 * granted. Mode 0 or a removed task stops it. Robolectric starts no service on its own, so start
 * builds the one the app asked for.
 */
package vip.xiaomo.youxianyuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    /**
     * The last service built by start; teardown destroys it.
     */
    private ServiceController<VoiceService> service;

    @After
    public void destroy() {
        // Destroys only a service still on, so the state VoiceService.on() reports does not carry
        // into the next test.
        if (service != null && VoiceService.on()) service.destroy();
    }

    @Test
    public void voiceModesRunAndStopForegroundService() {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.YXYNative page = TestSupport.nativeObject(a);
        page.voice(1);
        ShadowService shadow = start(a);
        Notification n = shadow.getLastForegroundNotification();
        assertEquals(1066, shadow.getLastForegroundNotificationId());
        assertEquals("voice", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("正在语音房中", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(VoiceService.on());

        // Granted before mode 2, which then shows the microphone text and foreground type.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.voice(2);
        n = shadow.getLastForegroundNotification();
        assertEquals("正在语音房中 · 麦克风已开启", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((service.get().getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);

        page.voice(0);
        // Mode 0 stops the service from inside; on() is checked false only once the service is
        // destroyed.
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
        service.destroy();
        assertFalse(VoiceService.on());
    }

    @Test
    public void removingTaskStopsService() {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        TestSupport.nativeObject(a).voice(1);
        ShadowService shadow = start(a);
        // Called directly, as when the user swipes the task away.
        service.get().onTaskRemoved(new Intent(a, MainActivity.class));
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void modeBackOnBeforeStoppedServiceIsDestroyedStartsNewService() {
        MainActivity a = TestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        MainActivity.YXYNative page = TestSupport.nativeObject(a);
        page.voice(1);
        start(a);
        // start overwrites service, so the first instance is kept here.
        ServiceController<VoiceService> stopping = service;
        page.voice(0);
        // Mode 1 again before the old instance is destroyed must start a second one.
        page.voice(1);
        ShadowService shadow = start(a);
        // Destroying the old instance late must leave on() and the new notification as they are.
        stopping.destroy();
        assertTrue(VoiceService.on());
        assertEquals("正在语音房中", shadow.getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Android starts the service that the app asked for: Robolectric leaves that to the test. */
    private ShadowService start(MainActivity a) {
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(VoiceService.class.getName(), started.getComponent().getClassName());
        // No flags and start id 1, as for a first start.
        service = Robolectric.buildService(VoiceService.class, started).create().startCommand(0, 1);
        return shadowOf(service.get());
    }
}
