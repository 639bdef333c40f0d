/*
 * Exercises expiry handling from two sides: ExpiryNotice's in-app corner text with its 48-hour
 * phases, and ExpiryReminder's notifications and scheduled jobs with their 7-day phases. Most
 * tests start a pending device against the local device service, then push configs straight into
 * MainActivity.configured. They read the result from the notice view, the notification manager or
 * the job scheduler. The last test runs the reminder job itself, once with the service stopped and
 * once with it running.
 */
package tv.galvora.player;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpiryTest {
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    @Before public void setUp() throws Exception { Devices.start(); }

    @Test public void cornerNoticeWarnsWithin48hOnTheDayAndAfterExpiry() throws Exception {
        MainActivity activity = Devices.pending();
        View root = activity.findViewById(android.R.id.content);
        // 40 hours out lies inside the 48-hour window but falls on a later date, so the notice
        // gives the reminder wording with the formatted date.
        long soon = System.currentTimeMillis() + 40 * HOUR;
        // The empty playlist link fails, so the layer is rebuilt twice; the notice must stay on it.
        activity.configured(Devices.active("", soon, ""));
        Devices.await(() -> Devices.shows(root, "Playlist problem"));
        assertEquals("GALVORA TV \u00b7 EXPIRY REMINDER\nAccess expires " + DateFormat.getMediumDateFormat(activity)
                .format(new Date(soon)) + " \u00b7 Contact your administrator to renew", notice(root));
        // 23:59:59.999 today is the latest instant still on the current day, so the today wording
        // applies whatever hour the test runs.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        today.set(Calendar.MILLISECOND, 999);
        activity.configured(Devices.active("", today.getTimeInMillis(), ""));
        assertEquals("GALVORA TV \u00b7 EXPIRES TODAY\nContact your administrator to keep watching.", notice(root));
        // Status expired with a past expiry swaps the screen to the expired message and the notice
        // to its expired wording.
        activity.configured(expired());
        assertTrue(Devices.shows(root, "Access expired"));
        assertEquals("GALVORA TV \u00b7 ACCESS EXPIRED\nContact your administrator to renew.", notice(root));
    }

    @Test public void phaseBoundaries() {
        Calendar noon = Calendar.getInstance();
        // Noon is fixed so that +11 hours stays on the same calendar day while +24 and +36 hours
        // land on later dates.
        noon.set(2030, Calendar.JUNE, 12, 12, 0, 0);
        long now = noon.getTimeInMillis();
        // Zero means no expiry and gives phase 0. ExpiryNotice starts at exactly 48 hours and
        // steps to 2 at 36 hours, 3 at 24 hours, and 4 for later the same day or any past instant.
        assertEquals(0, ExpiryNotice.phase(0, now));
        assertEquals(0, ExpiryNotice.phase(now + 48 * HOUR + 1, now));
        assertEquals(1, ExpiryNotice.phase(now + 48 * HOUR, now));
        assertEquals(2, ExpiryNotice.phase(now + 36 * HOUR, now));
        assertEquals(3, ExpiryNotice.phase(now + 24 * HOUR, now));
        assertEquals(4, ExpiryNotice.phase(now + 11 * HOUR, now));
        assertEquals(4, ExpiryNotice.phase(now - 1, now));
        // ExpiryReminder's steps are 7 days, 1 day and expiry itself, and a negative expiry is
        // phase 0.
        assertEquals(0, ExpiryReminder.phase(-1, now));
        assertEquals(0, ExpiryReminder.phase(now + 7 * DAY + 1, now));
        assertEquals(1, ExpiryReminder.phase(now + 7 * DAY, now));
        assertEquals(2, ExpiryReminder.phase(now + DAY, now));
        assertEquals(3, ExpiryReminder.phase(now, now));
    }

    @Test public void notifiesAtSevenDaysOneDayAndExpiryOnceAllowed() throws Exception {
        MainActivity activity = Devices.pending();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Five days out is inside the 7-day stage, but nothing is posted until POST_NOTIFICATIONS
        // is granted. This config only requests the permission, and the result callback then posts
        // the reminder.
        activity.configured(Devices.active("", now + 5 * DAY, ""));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, new String[] {POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Galvora TV access expires within 7 days", title(notifications));
        // 20 hours left moves to the 24-hour title, and expiry to the expired title; each is read
        // from the first notification in the list.
        activity.configured(Devices.active("", now + 20 * HOUR, ""));
        assertEquals("Galvora TV access expires within 24 hours", title(notifications));
        activity.configured(expired());
        assertEquals("Your Galvora TV access has expired", title(notifications));
    }

    @Test public void schedulesStageAndRefreshJobsAndCancelsThemWhenIneligible() throws Exception {
        MainActivity activity = Devices.pending();
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        long now = System.currentTimeMillis();
        activity.configured(Devices.active("", now + 3 * DAY, ""));
        // Job 1302 is the refresh job: it runs every 6 hours, persists across reboots, and its
        // service can only be bound through BIND_JOB_SERVICE.
        JobInfo refresh = jobs.getPendingJob(1302);
        assertEquals(6 * HOUR, refresh.getIntervalMillis());
        assertEquals("android.permission.BIND_JOB_SERVICE",
                activity.getPackageManager().getServiceInfo(refresh.getService(), 0).permission);
        assertTrue(refresh.isPersisted() && jobs.getPendingJob(1301).isPersisted());
        // Job 1301 fires at the next reminder stage. With 3 days left it waits 2 days for the
        // 1-day stage, and with 10 days left it waits 3 days for the 7-day stage. The minute of
        // slack covers the time the test itself takes.
        assertEquals(2 * DAY, jobs.getPendingJob(1301).getMinLatencyMillis(), 60_000);
        activity.configured(Devices.active("", now + 10 * DAY, ""));
        assertEquals(3 * DAY, jobs.getPendingJob(1301).getMinLatencyMillis(), 60_000);
        // A changed expiry reschedules only the stage job; the refresh job stays the same
        // instance.
        assertSame(refresh, jobs.getPendingJob(1302));
        activity.configured(expired());
        // Once expired no stage remains, so 1301 is cancelled while refreshing goes on; disabled
        // cancels both jobs.
        assertNull(jobs.getPendingJob(1301));
        assertSame(refresh, jobs.getPendingJob(1302));
        activity.configured(new JSONObject().put("status", "disabled"));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test public void jobRefreshesTheConfigAndFallsBackToTheStoredExpiryOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Stores a 3-day active expiry, the value the job falls back to when it cannot reach the
        // service.
        ExpiryReminder.update(app, System.currentTimeMillis() + 3 * DAY, "active");
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        ExpiryReminder offline = Robolectric.buildService(ExpiryReminder.class).create().get();
        // With the service stopped the config refresh fails, so the job works from the stored
        // expiry; the finally block restarts the service for the second half.
        Devices.stop();
        try {
            assertTrue(offline.onStartJob(job()));
            Devices.await(() -> shadowOf(offline).getIsJobFinished());
        } finally {
            Devices.start();
        }
        // Three days left gives the 7-day title, and both jobs stay scheduled.
        assertEquals("Galvora TV access expires within 7 days", title(notifications));
        assertEquals(2, jobs.getAllPendingJobs().size());
        // The stand-in answers pending: the account is no longer eligible.
        ExpiryReminder online = Robolectric.buildService(ExpiryReminder.class).create().get();
        // onStartJob returns true because its work continues off the main thread, which is why the
        // test waits for the finish.
        assertTrue(online.onStartJob(job()));
        // The pending answer makes the device ineligible: every job is cancelled, the reminder is
        // removed, and the job reports itself finished.
        Devices.await(() -> jobs.getAllPendingJobs().isEmpty());
        assertTrue(shadowOf(online).getIsJobFinished());
        assertEquals(0, shadowOf(notifications).size());
    }

    private static JSONObject expired() throws Exception {
        // An expired config has status expired and an expiry one hour in the past.
        return Devices.active("", System.currentTimeMillis() - HOUR, "").put("status", "expired");
    }

    private static String notice(View root) {
        return ((TextView) root.findViewWithTag("galvora-expiry-notice")).getText().toString();
    }

    private static String title(NotificationManager notifications) {
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        return shown.extras.getString(Notification.EXTRA_TITLE);
    }

    private static JobParameters job() {
        // The parameters carry id 1302, the refresh job's id, as onStartJob would see it when the
        // scheduler runs that job.
        return new JobParameters(null, null, 1302, null, null, null, 0, false, false, false, null, null, null);
    }
}
