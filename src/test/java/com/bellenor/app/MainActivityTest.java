/*
 * Drives MainActivity under Robolectric and reads the results back through shadows. It covers the
 * loaded URL, the user agent and WebView settings, the fallback notice without a WebView, deep
 * links, and links handed to other apps. It also covers the file chooser's picker and camera
 * answers, pull-to-refresh, and the one-time notification question. Each test starts the activity
 * through start(), which runs the full create, start and resume sequence. The results are read
 * from the public web field: the last URL the shadow WebView loaded, its reload count, and its
 * client objects, which the tests call directly.
 */
package com.bellenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AndroidRuntimeException;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static ActivityController<MainActivity> start(final String link) {
        final Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static String loaded(final MainActivity a) {
        return shadowOf(a.web).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheSiteWithTheAppUserAgent() {
        final MainActivity a = start(null).get();
        assertEquals("https://localhost/ua/", loaded(a));
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        assertTrue(a.web.getSettings().getDomStorageEnabled());
        // The suffix is built from ua_suffix and version_name, joined by a slash after a space.
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" AppShell/1.0"));
    }

    /** A WebView that cannot be created, as on a device without one. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        /**
         * AndroidRuntimeException is a RuntimeException, so MainActivity's catch around the
         * AppWebView constructor takes the fallback path.
         */
        @Implementation
        @Override
        public void ensureProviderCreated() {
            throw new AndroidRuntimeException("no WebView");
        }
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void withoutWebViewTheNoticeShows() {
        final MainActivity a = start(null).get();
        // The first child of the content frame is the view given to setContentView, here the
        // notice instead of the FrameLayout.
        final TextView t = (TextView) a.<android.view.ViewGroup>findViewById(android.R.id.content)
            .getChildAt(0);
        assertEquals(app.getString(R.string.no_webview), t.getText().toString());
    }

    @Test
    public void deepLinksOpenTheirPathWithTheCampaign() {
        final ActivityController<MainActivity> c = start("msapp://go?p=/ua/games/&c=spring");
        assertEquals("https://localhost/ua/games/?utm_campaign=spring", loaded(c.get()));
        // newIntent goes through onNewIntent, which stores the intent and loads its target in the
        // existing WebView.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msapp://go?p=/ua/bonus/")));
        assertEquals("https://localhost/ua/bonus/", loaded(c.get()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msapp://go?c=spring")));
        assertEquals("https://localhost/ua/", loaded(c.get()));
    }

    @Test
    public void outsideLinksGoToOtherApps() {
        final MainActivity a = start(null).get();
        final WebViewClient client = shadowOf(a.web).getWebViewClient();
        // An https link is left to the WebView, so false comes back and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(a.web, "https://localhost/ua/games/"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(a.web, "tel:123"));
        final Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:123", call.getDataString());
        // The accounts.google.com host is checked before the scheme, so even an https sign-in link
        // is stopped with a toast and no activity.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "https://accounts.google.com/signin"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(app.getString(R.string.google_login_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSchemeNoAppTakesShowsANotice() {
        final MainActivity a = start(null).get();
        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, which the no_app toast handles.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, "market://x"));
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Minimal chooser parameters; only createIntent matters here, because its GET_CONTENT intent
     * becomes the chooser's EXTRA_INTENT.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    /** Opens the page's file chooser; returns the started chooser, the answer lands in got[0]. */
    private static Intent choose(final MainActivity a, final Uri[][] got) {
        // got[0] is seeded with an empty array, so a later null can only come from the callback.
        got[0] = new Uri[0];
        assertTrue(shadowOf(a.web).getWebChromeClient()
            .onShowFileChooser(a.web, v -> got[0] = v, new Params()));
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fileChooserOffersPickerAndCameraAndHandsBackThePick() {
        final MainActivity a = start(null).get();
        final Uri[][] got = new Uri[1][];
        // The chooser is expected to carry the page's picker as EXTRA_INTENT and one camera intent
        // in EXTRA_INITIAL_INTENTS. The camera intent writes to a CaptureProvider URI and carries
        // the write grant.
        final Intent chooser = choose(a, got);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.file_chooser),
            chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_GET_CONTENT,
            chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        final Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        final Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(CaptureProvider.AUTHORITY, photo.getAuthority());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        final Uri picked = Uri.parse("content://media/external/images/1");
        // receiveResult feeds onActivityResult with the request code of the started chooser, so
        // the picked URI is handed to the page's callback.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, got[0][0]);
    }

    @Test
    public void cameraAnswerGivesThePhotoAndCancelGivesNull() {
        final MainActivity a = start(null).get();
        final Uri[][] got = new Uri[1][];
        Intent chooser = choose(a, got);
        final Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // A camera answer is OK without data, so the callback gets the photo URI that was put into
        // EXTRA_OUTPUT.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), got[0][0]);
        // A fresh chooser replaces the pending callback. RESULT_CANCELED then makes
        // onActivityResult hand null to it.
        chooser = choose(a, got);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    private static void touch(final View v, final int action) {
        final long t = SystemClock.uptimeMillis();
        // The event is dispatched to the WebView itself, so MainActivity's touch listener sees it.
        // The listener returns false, leaving the event to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    @Test
    public void pullPastTheTopReloadsUntilThePageFinished() {
        final MainActivity a = start(null).get();
        touch(a.web, MotionEvent.ACTION_DOWN);
        // A press and release without an overscroll in between must not reload.
        touch(a.web, MotionEvent.ACTION_UP);
        assertEquals(0, shadowOf(a.web).getReloadInvocations());
        touch(a.web, MotionEvent.ACTION_DOWN);
        // An overscroll clamped on the vertical axis is expected to mark the view as pulled past
        // its top until the next press.
        a.web.onOverScrolled(0, 0, false, true);
        touch(a.web, MotionEvent.ACTION_UP);
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        // The pull indicator is the second child of the FrameLayout, added after the WebView.
        final View pull = ((android.view.ViewGroup) a.web.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, pull.getVisibility());
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, "https://localhost/ua/");
        assertEquals(View.GONE, pull.getVisibility());
        // The new press resets the over-top state, so this release reloads nothing and the count
        // stays at one.
        touch(a.web, MotionEvent.ACTION_DOWN);
        touch(a.web, MotionEvent.ACTION_UP);
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
    }

    /**
     * With no KEY_ASKED stored, starting the activity shows the question dialog. Idling the main
     * looper lets the button's posted click reach optIn before the preferences are checked.
     */
    private MainActivity answer(final int button) {
        final MainActivity a = start(null).get();
        final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.notify_ask_title), shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NotifyJob.prefs(app).getBoolean(NotifyJob.KEY_ASKED, false));
        return a;
    }

    private JobScheduler jobs() {
        return app.getSystemService(JobScheduler.class);
    }

    @Test
    public void yesSchedulesTheJobAndTheNextStartAsksNoMore() {
        final MainActivity a = answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(NotifyJob.prefs(app).getBoolean(NotifyJob.KEY_ON, false));
        // Job id 1 is the id the tests expect NotifyJob.schedule to use.
        assertNotNull(jobs().getPendingJob(1));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Clearing the jobs and dialogs first shows that the second start schedules the job again
        // from the stored KEY_ON, without asking.
        jobs().cancelAll();
        ShadowAlertDialog.reset();
        start(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(jobs().getPendingJob(1));
    }

    @Test
    public void noCancelsTheJob() {
        // Scheduling first makes the cancel by the negative answer observable.
        NotifyJob.schedule(app);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // The default of true means the false can only come from the stored answer.
        assertFalse(NotifyJob.prefs(app).getBoolean(NotifyJob.KEY_ON, true));
        assertNull(jobs().getPendingJob(1));
    }
}
