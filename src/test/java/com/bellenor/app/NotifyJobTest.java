/*
 * Runs NotifyJob against a local HTTPS feed and inspects the notifications it posts. setUp makes
 * the client trust only the test certificate, serves HTTPS on port 443, grants the notification
 * permission, switches promos on and sets the local hour to noon. Each test then enqueues feed
 * answers with serve() and runs the job to completion with run(). The tests check which items are
 * posted and where a tap leads, and that quiet hours, items out of their time window, failed or
 * oversized answers, and a switched-off setting post nothing.
 */
package com.bellenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the job against a feed served over HTTPS on this machine's port 443. */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobTest {

    private static final HeldCertificate CERT = new HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost").build();

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // This default factory trusts only the certificate added here, which the server below
        // presents for localhost.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(CERT.certificate()).build().sslSocketFactory());
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build()
            .sslSocketFactory());
        // Port 443 is the default for https, so feed URLs built on the localhost host of start_url
        // reach this server.
        server.start(443);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // commit writes synchronously, so the job sees KEY_ON before it runs.
        NotifyJob.prefs(app).edit().putBoolean(NotifyJob.KEY_ON, true).commit();
        hour(12);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Puts the local hour of day at h whatever the clock says. */
    private static void hour(final int h) {
        // Worked example: at 15 UTC and h=12, the offset is (12-15+24)%24 = 21 hours, and 15+21 =
        // 36 gives hour 12 local. The +24 keeps the modulus from going negative.
        final int now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((h - now + 24) % 24 * 3600000, "test"));
    }

    /** An ISO-8601 time the given hours from now. */
    private static String at(final int hours) {
        final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A negative hours value gives a past time; the UTC zone makes the XXX pattern print Z.
        return f.format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    private void serve(final int code, final String... items) {
        server.enqueue(new MockResponse.Builder().code(code)
            .body("{\"items\":[" + String.join(",", items) + "]}").build());
    }

    private List<Notification> run() throws Exception {
        final NotifyJob job = Robolectric.setupService(NotifyJob.class);
        // true means the job goes on asynchronously. The loop waits at most 500 times 20 ms, ten
        // seconds, for it to report finished.
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
        // The list holds every notification posted since the test began, so it grows across runs
        // within a test.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Intent opens(final Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void eachRunPostsTheNextActiveItemWithItsDeepLink() throws Exception {
        final String first = "{\"id\":\"a\",\"title\":\"Spring games\",\"text\":\"Play\","
            + "\"path\":\"/ua/games/\",\"campaign\":\"spring\",\"from\":\"" + at(-1)
            + "\",\"until\":\"" + at(1) + "\"}";
        final String second = "{\"id\":\"b\",\"title\":\"Bonus\",\"until\":\"" + at(2) + "\"}";
        // After the first run has posted item a, the second run of the same feed is expected to
        // post item b instead.
        serve(200, first, second);
        List<Notification> posted = run();
        assertEquals(1, posted.size());
        final RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertTrue(request.getTarget().startsWith("/notify.json?t="));
        assertTrue(request.getHeaders().get("User-Agent").endsWith(" AppShell/1.0"));
        assertEquals("Spring games", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        final Intent tap = opens(posted.get(0));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        final MainActivity shown = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://localhost/ua/games/?utm_campaign=spring",
            shadowOf(shown.web).getLastLoadedUrl());

        serve(200, first, second);
        posted = run();
        assertEquals(2, posted.size());
        final Uri link = opens(posted.get(1)).getData();
        assertEquals("Bonus", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
        // Item b has no path or campaign, so its deep link carries /ua/ as p and push as c.
        assertEquals("/ua/", link.getQueryParameter("p"));
        assertEquals("push", link.getQueryParameter("c"));
    }

    @Test
    public void quietHoursPostNothing() throws Exception {
        // Both 22 and 8 are expected to fall in the quiet hours, while the noon set in setUp does
        // not.
        for (final int h : new int[]{22, 8}) {
            hour(h);
            serve(200, "{\"id\":\"a\",\"title\":\"A\",\"until\":\"" + at(1) + "\"}");
            assertTrue(run().isEmpty());
        }
    }

    @Test
    public void itemsOutsideTheirTimePostNothing() throws Exception {
        // In turn, none of these may post: an item already ended, one not yet started, one with an
        // unparsable from, one with an invalid until, and one with no until.
        serve(200,
            "{\"id\":\"expired\",\"title\":\"A\",\"until\":\"" + at(-1) + "\"}",
            "{\"id\":\"later\",\"title\":\"B\",\"from\":\"" + at(1) + "\",\"until\":\"" + at(2) + "\"}",
            "{\"id\":\"badfrom\",\"title\":\"C\",\"from\":\"soon\",\"until\":\"" + at(2) + "\"}",
            "{\"id\":\"baduntil\",\"title\":\"D\",\"until\":\"2026-13-40T25:00:00Z\"}",
            "{\"id\":\"nountil\",\"title\":\"E\"}");
        assertTrue(run().isEmpty());
    }

    @Test
    public void failedOrOversizedAnswersPostNothing() throws Exception {
        final String item = "{\"id\":\"a\",\"title\":\"A\",\"until\":\"" + at(1) + "\"}";
        serve(404, item);
        assertTrue(run().isEmpty());
        // 64 KiB of padding pushes an otherwise valid body over the size the job accepts.
        final char[] pad = new char[64 * 1024];
        Arrays.fill(pad, ' ');
        serve(200, item + new String(pad));
        assertTrue(run().isEmpty());
    }

    @Test
    public void switchedOffTheJobCancelsItself() {
        NotifyJob.prefs(app).edit().putBoolean(NotifyJob.KEY_ON, false).commit();
        NotifyJob.schedule(app);
        // With KEY_ON false, onStartJob is expected to return false and remove the pending job 1.
        assertFalse(Robolectric.setupService(NotifyJob.class).onStartJob(null));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
    }
}
