package tv.galvora.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import java.util.Date;

import org.json.JSONObject;

/**
 * Posts access-expiry reminders seven days before, one day before and at expiry.
 * A periodic persisted job refreshes the stored expiry from the server; a one-shot
 * persisted job wakes for the next reminder stage.
 */
public final class ExpiryReminder extends JobService {

    private static final String CHANNEL = "subscription";
    private static final int NEXT = 1301;
    private static final int REFRESH = 1302;
    private static final int NOTICE = 1303;
    /**
     * 24 × 60 × 60 × 1000 milliseconds; the refresh period DAY / 4 is therefore six hours.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Written by onStopJob on the main thread and read by the worker thread, so it must be
     * volatile for the worker to see the change.
     */
    private volatile boolean stopped;

    /** Human text describing the stored expiry. */
    static String caption(Context context, long expiresAt) {
        // Zero or a negative value means no expiry is known, and the caption is then empty.
        if (expiresAt <= 0) return "";
        String day = DateFormat.getMediumDateFormat(context).format(new Date(expiresAt));
        int phase = phase(expiresAt, System.currentTimeMillis());
        if (phase == 3) return "Access expired \u00b7 Contact your administrator";
        return phase > 0
                ? "Access expires " + day + " \u00b7 Contact your administrator to renew"
                : "Access valid until " + day;
    }

    /** Stores the expiry, reschedules the reminder jobs and posts any due notice. */
    static void update(Context context, long expiresAt, String status) {
        update(context, expiresAt, status, true);
    }

    /** Stores the only expiry the device will act on, then updates reminders and any notice. */
    private static void update(Context context, long expiresAt, String status,
                               boolean reschedule) {
        SharedPreferences preferences = context.getSharedPreferences("expiry", MODE_PRIVATE);
        long previous = preferences.getLong("at", 0);
        preferences.edit()
                .putLong("at", expiresAt)
                // Only an active or expired status makes the account eligible for reminders.
                .putBoolean("eligible", status.equals("active") || status.equals("expired"))
                .apply();
        // A changed expiry or an ineligible status restarts the reminder ladder.
        if (previous != expiresAt
                || (!status.equals("active") && !status.equals("expired"))) {
            // Clearing "sent" lets every stage post again for the new expiry. The visible notice
            // belongs to the old expiry, so it is cancelled.
            preferences.edit().remove("sent").apply();
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE))
                    .cancel(NOTICE);
        }
        // The job path passes false because it calls schedule itself on the main thread after
        // jobFinished.
        if (reschedule) schedule(context);
        notifyIfDue(context);
    }

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences("expiry", MODE_PRIVATE);
        long expiresAt = preferences.getLong("at", 0);
        long now = System.currentTimeMillis();
        // The one-shot job is always cancelled first, so at most one stage wake-up is pending, and
        // none is pending after an early return.
        scheduler.cancel(NEXT);
        if (expiresAt <= 0 || !preferences.getBoolean("eligible", false)) {
            scheduler.cancel(REFRESH);
            return;
        }
        ComponentName service = new ComponentName(context, ExpiryReminder.class);
        // Scheduling an existing id replaces that job, so the periodic refresh is only created
        // when it is absent; otherwise every update would restart its six-hour period.
        if (!hasJob(scheduler, REFRESH)) {
            scheduler.schedule(new JobInfo.Builder(REFRESH, service)
                    .setPeriodic(DAY / 4)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true).build());
        }
        // Pick the earliest stage time still in the future. For example, with expiry three days
        // away the seven-day mark has passed, so the job wakes one day before expiry, two days
        // from now. After expiry only the periodic refresh remains.
        long trigger = expiresAt - 7 * DAY;
        if (trigger <= now) trigger = expiresAt - DAY;
        if (trigger <= now) trigger = expiresAt;
        if (trigger <= now) return;
        JobInfo.Builder builder = new JobInfo.Builder(NEXT, service);
        builder.setMinimumLatency(trigger - now)
                // Allow the system up to an hour past the reminder time.
                .setOverrideDeadline((trigger - now) + 60 * 60_000L)
                .setPersisted(true);
        scheduler.schedule(builder.build());
    }

    /** Whether a job with this id is already pending, so the periodic refresh is not replaced. */
    private static boolean hasJob(JobScheduler scheduler, int id) {
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (info.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /** Idempotent: 7 days, 24 hours, then expiry are each emitted at most once per expiry. */
    static void notifyIfDue(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("expiry", MODE_PRIVATE);
        if (!preferences.getBoolean("eligible", false)) return;
        long expiresAt = preferences.getLong("at", 0);
        int phase = phase(expiresAt, System.currentTimeMillis());
        // "sent" holds the highest stage already posted. A device asleep through stages 1 and 2
        // posts only stage 3.
        if (phase == 0 || preferences.getInt("sent", 0) >= phase) return;
        // Without the runtime permission, or with notifications disabled, "sent" is left
        // unchanged, so the stage is retried on the next call.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager notifications = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 24 && !notifications.areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists is allowed, so this runs on every notice.
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Access expiry reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(context, NOTICE,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        String title = phase == 3 ? "Your Galvora TV access has expired"
                : phase == 2 ? "Galvora TV access expires within 24 hours"
                : "Galvora TV access expires within 7 days";
        // Every stage uses the same id, so a later stage replaces the earlier notice.
        notifications.notify(NOTICE, builder
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(title)
                .setContentText(caption(context, expiresAt))
                .setStyle(new Notification.BigTextStyle()
                        .bigText(caption(context, expiresAt)))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
        // Recorded only after notify, so a stage skipped above is never marked as sent.
        preferences.edit().putInt("sent", phase).apply();
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        new Thread(() -> {
            try {
                DeviceClient client = new DeviceClient(this);
                client.register(Ui.isTv(this) ? "tv" : "phone");
                JSONObject config = client.config();
                if (!stopped) {
                    // A missing expiresAt becomes 0, which means no expiry. A missing status
                    // becomes "", which makes the account ineligible.
                    update(this, config.optLong("expiresAt", 0), config.optString("status"),
                            false);
                }
            } catch (Exception offline) {
                // Without a fresh config, check the last stored expiry.
                if (!stopped) notifyIfDue(this);
            } finally {
                // Finish on the main thread and reschedule from the stored expiry.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // false means no retry. The next wake-up comes from schedule instead.
                    jobFinished(parameters, false);
                    if (!stopped) schedule(this);
                });
            }
        }, "Galvora-expiry").start();
        // true keeps the job running until jobFinished is called from the worker.
        return true;
    }

    /** Flags the worker as stopped and asks the system to retry the job. */
    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        return true;
    }

    /** Missing account expiry or more than seven days remaining returns no active ladder. */
    static int phase(long expiresAt, long now) {
        if (expiresAt <= 0) return 0;
        long remaining = expiresAt - now;
        if (remaining > 7 * DAY) return 0;
        if (expiresAt <= now) return 3;
        if (remaining <= DAY) return 2;
        return 1;
    }
}
