/*
 * Runs a persisted hourly job that, while the stored on-switch is true, downloads a JSON feed from
 * the start URL's host and posts a notification for the first eligible item. schedule and cancel
 * manage the single job id. onStartJob hands the work to a background thread that calls
 * jobFinished after check returns or throws. check chains allowed, the quiet-hours test, fetch,
 * time and show. The ids already notified persist in shared preferences across runs and are pruned
 * to those the latest feed still lists.
 */
package com.bellenor.app;

import android.Manifest;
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
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic job that fetches a JSON list of promo items and shows at most
 * one notification per run for an item that is active and not yet shown.
 */
public class NotifyJob extends JobService {

    static final String PREFS = "app";
    static final String KEY_ON = "notify_on";
    static final String KEY_ASKED = "notify_asked";
    /**
     * String set of item ids that already produced a notification. check reads it and rewrites it
     * whenever the feed contained an items array.
     */
    private static final String KEY_SHOWN = "notify_shown";
    private static final String CHANNEL = "promo";
    /**
     * schedule, cancel and the pending-job lookup all use this id, so they address the same job.
     */
    private static final int JOB_ID = 1;

    /**
     * One hour between runs. The system may delay a run, and because of the network requirement it
     * starts one only when some network is available.
     */
    private static final long PERIOD_MS = 60L * 60 * 1000;

    /** No notifications from QUIET_FROM until QUIET_UNTIL (hour of day). */
    private static final int QUIET_FROM = 22;
    /**
     * Quiet hours wrap past midnight, so check tests h >= 22 or h < 9. At 21:59 h is 21 and the
     * run proceeds; at 08:30 h is 8 and it stops.
     */
    private static final int QUIET_UNTIL = 9;

    /** Upper limit for the downloaded response. */
    private static final int MAX_BYTES = 64 * 1024;

    /**
     * Thread of the current run, kept so onStopJob can interrupt it.
     */
    private volatile Thread worker;

    static SharedPreferences prefs(final Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Schedules the periodic job unless it is already pending. */
    static void schedule(final Context ctx) {
        final JobScheduler js = (JobScheduler) ctx.getSystemService(
            Context.JOB_SCHEDULER_SERVICE);
        if (js == null) {
            return;
        }
        // Scheduling again with the same id would replace the pending job and restart its period,
        // so an existing entry is left alone.
        for (final JobInfo info : js.getAllPendingJobs()) {
            if (info.getId() == JOB_ID) {
                return;
            }
        }
        // A persisted job survives a reboot. Without the boot-completed permission schedule
        // throws, and the catch below then leaves the job unscheduled.
        final JobInfo job = new JobInfo.Builder(JOB_ID,
            new ComponentName(ctx, NotifyJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MS)
            .setPersisted(true)
            .build();
        try {
            js.schedule(job);
        } catch (final RuntimeException e) {
            // scheduling failed; notifications stay off
        }
    }

    static void cancel(final Context ctx) {
        final JobScheduler js = (JobScheduler) ctx.getSystemService(
            Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            js.cancel(JOB_ID);
        }
    }

    /** Whether the app may post notifications. */
    static boolean allowed(final Context ctx) {
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant. On earlier versions only
        // the per-app notification switch checked below applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ctx.checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        final NotificationManager nm = (NotificationManager) ctx
            .getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Returning false tells the system no work is pending, so the job is released at once.
        if (!prefs(this).getBoolean(KEY_ON, false)) {
            cancel(this); // user turned notifications off
            return false;
        }
        // onStartJob runs on the main thread, where network I/O is not allowed. The work therefore
        // moves to a new thread, and returning true keeps the job alive until jobFinished.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    check();
                } catch (final Throwable t) {
                    // ignore; the next run tries again
                }
                // false asks for no retry; the periodic schedule brings the next run.
                jobFinished(params, false);
            }
        });
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning true asks the system to reschedule the stopped run.
        final Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
        return true;
    }

    private void check() throws Exception {
        if (!allowed(this)) {
            return;
        }
        final int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= QUIET_FROM || h < QUIET_UNTIL) {
            return;
        }
        // A null body or an object without an items array ends the run without touching the shown
        // set.
        final String body = fetch(getString(R.string.start_url));
        if (body == null) {
            return;
        }
        final JSONArray items = new JSONObject(body).optJSONArray("items");
        if (items == null) {
            return;
        }
        final SharedPreferences prefs = prefs(this);
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // written back.
        final Set<String> shown = new HashSet<>(prefs
            .getStringSet(KEY_SHOWN, new HashSet<String>()));
        // ids still present in the feed; others are dropped from the shown set
        final Set<String> alive = new HashSet<>();
        final long now = System.currentTimeMillis();

        boolean fired = false;
        for (int i = 0; i < items.length(); i++) {
            final JSONObject it = items.optJSONObject(i);
            if (it == null) {
                continue;
            }
            final String id = str(it, "id");
            if (id.isEmpty()) {
                continue;
            }
            // Every item with an id counts as alive, even after a notification fired, so ids later
            // in the feed stay remembered.
            alive.add(id);
            final String title = str(it, "title");
            if (fired || title.isEmpty() || shown.contains(id)) {
                continue;
            }
            final String from = str(it, "from");
            // An item qualifies only while start <= now < end. The end is required, and an end
            // equal to now already counts as expired. The start is optional but must parse when
            // present.
            final Long start = time(from);
            final Long end = time(str(it, "until"));
            if (end == null || now >= end) {
                continue; // no valid end or already expired
            }
            if (!from.isEmpty() && start == null) {
                continue; // start given but unparsable
            }
            if (start != null && now < start) {
                continue;
            }
            final String path = str(it, "path");
            final String campaign = str(it, "campaign");
            // An empty path or campaign falls back to a fixed default before going into the deep
            // link.
            show(id, title, str(it, "text"),
                path.isEmpty() ? "/ua/" : path,
                campaign.isEmpty() ? "push" : campaign);
            shown.add(id);
            fired = true; // one notification per run
        }
        // Ids missing from this feed are forgotten, so an item that disappears and later returns
        // with the same id can notify again.
        shown.retainAll(alive);
        prefs.edit().putStringSet(KEY_SHOWN, shown).apply();
    }

    private static String str(final JSONObject o, final String k) {
        // JSON null and missing keys both become an empty string and values are trimmed, so
        // callers only test isEmpty. optString also turns a numeric value into text.
        return o.isNull(k) ? "" : o.optString(k, "").trim();
    }

    /** Downloads the notification feed from the start URL's host; null on any failure. */
    private String fetch(final String base) {
        HttpURLConnection conn = null;
        try {
            // Only the scheme and host of the start URL are reused. Its port, path and query are
            // dropped, and the notify_path string is appended.
            final Uri u = Uri.parse(base);
            String url = u.getScheme() + "://" + u.getHost()
                + getString(R.string.notify_path);
            // changes every ten minutes to bypass caches
            url += "?t=" + System.currentTimeMillis() / (10 * 60 * 1000);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            // Fallback for when the WebView user agent cannot be read.
            String ua = "Mozilla/5.0 (Linux; Android)";
            try {
                ua = WebSettings.getDefaultUserAgent(this);
            } catch (final RuntimeException e) {
                // keep the fallback user agent
            }
            conn.setRequestProperty("User-Agent", ua + " "
                + getString(R.string.ua_suffix) + "/"
                + getString(R.string.version_name));
            conn.setRequestProperty("Accept", "application/json");
            // Redirects are followed automatically, so the code checked here belongs to the final
            // response.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // reject responses that ended up on a non-https URL after redirects
            if (!conn.getURL().getProtocol().equals("https")) {
                return null;
            }
            final InputStream in = conn.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] b = new byte[4096];
            int n;
            // Reading stops once more than MAX_BYTES are buffered: a body of 65,536 bytes passes,
            // while 65,537 returns null.
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                if (out.size() > MAX_BYTES) {
                    return null;
                }
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response headers name.
            return out.toString("UTF-8");
        } catch (final Exception e) {
            // Timeouts after 15 s, malformed URLs and I/O errors all become null, which check
            // treats as no feed.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Parses an ISO-8601 timestamp with offset; null if empty or invalid. */
    private static Long time(final String v) {
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. XXX
            // accepts offsets written like +02:00 or a bare Z, and strict mode rejects
            // out-of-range fields such as hour 25.
            final SimpleDateFormat f = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
            f.setLenient(false);
            final Date d = f.parse(v);
            return d == null ? null : d.getTime();
        } catch (final ParseException e) {
            return null;
        }
    }

    static void ensureChannel(final Context ctx) {
        // Channels exist only from API 26. A channel that already exists is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager nm = (NotificationManager) ctx
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                ctx.getString(R.string.notify_channel),
                NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private void show(final String id, final String title,
                      final String text, final String path,
                      final String campaign) {
        ensureChannel(this);
        // deep link opened by MainActivity with the target path and campaign
        final Uri deep = new Uri.Builder().scheme("msapp").authority("go")
            .appendQueryParameter("p", path)
            .appendQueryParameter("c", campaign)
            .build();
        final Intent open = new Intent(Intent.ACTION_VIEW, deep, this,
            MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code and the notification id both come from id.hashCode(). Showing the same
        // id again therefore replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes
        // the deep link held by its pending intent.
        final PendingIntent pi = PendingIntent.getActivity(this, id.hashCode(),
            open, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        // Before API 26 the builder takes no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        // BigTextStyle shows the full text when the notification is expanded, while setContentText
        // gives the collapsed one-line form.
        b.setSmallIcon(R.drawable.ic_stat)
            .setColor(getColor(R.color.accent))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pi);
        final NotificationManager nm = (NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(id.hashCode(), b.build());
        }
    }
}
