package ai.lorlatro.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * The call keep-alive foreground service. While any holder is registered (see
 * {@link CallKeepAlivePolicy.Holders}) it keeps the process in the foreground with an
 * ongoing, silent notification and holds a partial wake lock. The notification carries
 * no call content.
 */
public class CallKeepAliveService extends Service {

    private static final String TAG = "YaahCallKeepAlive";

    /** The intent extra carrying the app language for the notification copy. */
    static final String EXTRA_LANG = "lang";

    /** Set from the lifecycle callbacks; reported by the status endpoint. */
    private static volatile boolean running;

    /** The holder set — see CallKeepAlivePolicy.Holders. */
    static final CallKeepAlivePolicy.Holders HOLDERS = new CallKeepAlivePolicy.Holders();

    /** The CPU wake lock, held for the service lifetime, not reference-counted and
     *  bounded by {@link CallKeepAlivePolicy#WAKE_LOCK_TIMEOUT_MS}. */
    private PowerManager.WakeLock wakeLock;

    static boolean isRunning() {
        return running;
    }

    /** Registers {@code tag} and starts the service; an already-running service still
     *  receives the intent. Rolls the registration back and rethrows if the system
     *  refuses the start. */
    static void hold(Context context, String tag, String lang) {
        // The tag is registered before the start so the catch can roll it back. The start is sent
        // even when the service already runs, so a new language reaches onStartCommand.
        HOLDERS.add(tag);
        Intent intent = new Intent(context, CallKeepAliveService.class);
        intent.putExtra(EXTRA_LANG, lang == null ? "" : lang);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException e) {
            // The rollback stops the service only if no other holder remains.
            if (HOLDERS.remove(tag)) context.stopService(new Intent(context, CallKeepAliveService.class));
            throw e;
        }
    }

    /** Drops {@code tag}'s registration — the service stops only when no holder remains;
     *  returns whether this tag was held. */
    static boolean release(Context context, String tag) {
        // Read before removing, because remove reports emptiness, not whether this tag was held.
        boolean wasHolding = HOLDERS.holds(tag);
        if (HOLDERS.remove(tag)) {
            context.stopService(new Intent(context, CallKeepAliveService.class));
        }
        return wasHolding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // running is set here and cleared in onDestroy, so it tracks the service's lifetime.
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requested language, then the phone locale, then English.
        String lang = CallKeepAlivePolicy.pickLang(
            intent == null ? null : intent.getStringExtra(EXTRA_LANG),
            Locale.getDefault().getLanguage()
        );
        // Every start must promote to the foreground; if promotion fails, stop instead
        // of running without a notification.
        try {
            // The microphone foreground type exists from API 30; older releases pass 0.
            int type = Build.VERSION.SDK_INT >= 30
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : 0;
            ServiceCompat.startForeground(
                this,
                CallKeepAlivePolicy.NOTIFICATION_ID,
                buildNotification(lang),
                type
            );
        } catch (RuntimeException e) {
            Log.e(TAG, "startForeground failed: " + e.getClass().getSimpleName(), e);
            // The start is refused without a retry; a holder has to call hold again.
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // The wake lock is taken only after a successful promotion.
        acquireWakeLock();
        // Not sticky: holders start the service again explicitly when they need it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The runtime is stopped before holders are cleared, so no hold outlives the task.
        VoiceCallRuntimeHolder.stopIfCreated();
        // Removing the task clears every holder.
        HOLDERS.clear();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        running = false;
        super.onDestroy();
    }

    /** Acquires the partial wake lock unless one is already held. */
    private void acquireWakeLock() {
        // Repeated starts reuse the held lock instead of replacing it.
        if (wakeLock != null && wakeLock.isHeld()) return; // already held; never stack
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CallKeepAlivePolicy.WAKE_LOCK_TAG);
        // Without reference counting, one release frees the lock however many acquires ran.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(CallKeepAlivePolicy.WAKE_LOCK_TIMEOUT_MS);
    }

    /** Releases the wake lock if held; safe to call when it is not. */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    private Notification buildNotification(String lang) {
        String[] text = CallKeepAlivePolicy.texts(lang);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating an existing channel id again updates its name, so a language change
                // renames the channel.
                NotificationChannel channel = new NotificationChannel(
                    CallKeepAlivePolicy.CHANNEL_ID,
                    text[0],
                    NotificationManager.IMPORTANCE_LOW
                );
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // SINGLE_TOP brings the running activity back instead of stacking a new one.
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent openCall = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification without the system's deferral.
        return new NotificationCompat.Builder(this, CallKeepAlivePolicy.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(text[1])
            .setContentText(text[2])
            .setContentIntent(openCall)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and never bound.
        return null;
    }
}
