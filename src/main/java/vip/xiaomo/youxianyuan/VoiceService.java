/*
 * Runs as a foreground service while a voice-room mode is active, holding a partial wake lock and
 * showing an ongoing notification. Callers use the static set(): the static me points to the
 * running instance, so set updates or stops that instance and starts a new service only when none
 * exists. onStartCommand takes its mode from want rather than from the intent. It must promote the
 * service to foreground at once and then stops again if the mode was cleared meanwhile. quit and
 * onDestroy clear me, and onDestroy releases the wake lock.
 */
package vip.xiaomo.youxianyuan;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * 语音房前台服务：在语音房中时挂常驻通知并持有 wake lock 保活，本身不采集音频。
 */
public class VoiceService extends Service {
    /**
     * The same id is used on every startForeground call, so show() replaces the existing
     * notification.
     */
    private static final int ID = 1066;
    private static final String CH = "voice";
    /**
     * Process-wide reference to the running instance, set in onCreate and cleared in quit or
     * onDestroy, so a mode set while a stopped instance awaits onDestroy starts a new service.
     */
    private static VoiceService me;
    // 最近一次请求的模式，onStartCommand 据此显示或退出
    private static int want = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 模式切换入口：<=0 关闭服务；服务已在运行则直接刷新通知，否则启动前台服务 */
    static void set(Context ctx, int mode) {
        // Recorded first, so a service that is still starting picks up the latest mode in
        // onStartCommand.
        want = mode;
        if (mode <= 0) {
            if (me != null) me.quit();
            return;
        }
        if (me != null) {
            me.show(mode);
            return;
        }
        Intent i = new Intent(ctx, VoiceService.class).putExtra("mode", mode);
        try {
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            // 后台启动前台服务可能抛异常，此时直接放弃
        }
    }

    /**
     * True from onCreate until the current instance quits or is destroyed.
     */
    static boolean on() {
        return me != null;
    }

    private PowerManager.WakeLock wl;

    @Override
    public void onCreate() {
        super.onCreate();
        me = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c =
                    new NotificationChannel(CH, "语音房", NotificationManager.IMPORTANCE_LOW);
            c.setDescription("在语音房中时显示");
            c.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(c);
        }
        // partial wake lock 保持到服务销毁，6 小时超时兜底
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "youxianyuan:voice");
        // Not reference-counted, so the single release in onDestroy frees it.
        wl.setReferenceCounted(false);
        // 6 × 60 × 60 × 1000 = 21,600,000ms.
        wl.acquire(6 * 60 * 60 * 1000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService 后必须 startForeground
        show(want > 0 ? want : 1);
        // If the mode was cleared between set() and this call, the service still shows mode 1
        // first and then stops.
        if (want <= 0) quit();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void show(int mode) {
        // The microphone is shown only for mode 2 or above with RECORD_AUDIO granted; mode 1 never
        // claims it.
        boolean mic = mode >= 2
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;

        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with UPDATE_CURRENT means repeated show() calls reuse one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat_voice)
                .setContentTitle("有仙缘")
                .setContentText(mic ? "正在语音房中 · 麦克风已开启" : "正在语音房中")
                .setContentIntent(pi)
                .setOngoing(true)
                .setSilent(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                // 前台服务通知立即显示
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();

        // Stays 0 below Q.
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 没有录音权限时不带 microphone 类型
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            // The microphone type is added only from R upward.
            if (mic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
        }
        try {
            ServiceCompat.startForeground(this, ID, n, type);
        } catch (Exception e) {
            // 失败时降级为不带 microphone 类型重试，仍失败则退出服务
            try {
                ServiceCompat.startForeground(
                        this,
                        ID,
                        n,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                : 0);
            } catch (Exception e2) {
                quit();
            }
        }
    }

    private void quit() {
        if (me == this) me = null;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 任务被移除时关闭服务
        want = 0;
        quit();
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still refers to this instance, so a newer instance is not dropped.
        if (me == this) me = null;
        if (wl != null && wl.isHeld()) wl.release();
        super.onDestroy();
    }
}
