/*
 * The app's start: a full-screen AppWebView showing the start_url site. Deep links of the form
 * msapp://go?p=PATH&c=CAMPAIGN (from NotifyJob and the launcher shortcuts) open PATH on the start
 * URL's host. Links with other schemes go to other apps, the page's file picker is offered together
 * with the camera through CaptureProvider, and a pull past the top edge reloads the page. The first
 * start asks once whether promo notifications may be sent and schedules or cancels NotifyJob.
 */
package com.bellenor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * WebView shell around the site named by start_url.
 */
public class MainActivity extends Activity {

    private static final int REQ_FILE = 1;
    private static final int REQ_NOTIFY = 2;

    AppWebView web;
    /** Shown at the top while a pull-to-refresh reload runs. */
    private View pull;
    /** The page's pending file chooser callback and the photo URI offered to the camera. */
    private ValueCallback<Uri[]> upload;
    private Uri photo;

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        askNotify();
        try {
            web = new AppWebView(this);
        } catch (final RuntimeException e) {
            // no WebView installed or enabled on this device
            final TextView t = new TextView(this);
            t.setText(R.string.no_webview);
            t.setGravity(Gravity.CENTER);
            setContentView(t);
            return;
        }
        web.setBackgroundColor(getColor(R.color.bg));
        final WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString(s.getUserAgentString() + " "
            + getString(R.string.ua_suffix) + "/" + getString(R.string.version_name));
        WebView.setWebContentsDebuggingEnabled(getResources().getBoolean(R.bool.web_debug));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return leave(Uri.parse(url));
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                pull.setVisibility(View.GONE);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(final WebView view,
                final ValueCallback<Uri[]> callback, final FileChooserParams params) {
                choose(callback, params.createIntent());
                return true;
            }
        });
        web.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    web.resetOverTop();
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP && web.isOverTop()) {
                    pull.setVisibility(View.VISIBLE);
                    web.reload();
                }
                return false;
            }
        });

        final int size = (int) (40 * getResources().getDisplayMetrics().density);
        pull = new View(this);
        pull.setBackgroundResource(R.drawable.pull_bg);
        pull.setVisibility(View.GONE);
        final FrameLayout root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(pull, new FrameLayout.LayoutParams(size, size,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
        web.loadUrl(target(getIntent().getData()));
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (web != null) {
            web.loadUrl(target(intent.getData()));
        }
    }

    /** The page for a deep link: PATH on the start URL's host, or start_url without one. */
    private String target(final Uri link) {
        final String start = getString(R.string.start_url);
        final String path = link == null ? null : link.getQueryParameter("p");
        if (path == null || path.isEmpty()) {
            return start;
        }
        final Uri u = Uri.parse(start);
        final Uri.Builder b = Uri.parse(u.getScheme() + "://" + u.getHost() + path).buildUpon();
        final String campaign = link.getQueryParameter("c");
        if (campaign != null && !campaign.isEmpty()) {
            b.appendQueryParameter("utm_campaign", campaign);
        }
        return b.build().toString();
    }

    /** Whether the WebView must not load the link itself. */
    private boolean leave(final Uri u) {
        if ("accounts.google.com".equals(u.getHost())) {
            // Google refuses sign-in inside embedded WebViews
            Toast.makeText(this, R.string.google_login_off, Toast.LENGTH_LONG).show();
            return true;
        }
        if ("http".equals(u.getScheme()) || "https".equals(u.getScheme())) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /** Offers the page's picker together with the camera, which writes to a CaptureProvider URI. */
    private void choose(final ValueCallback<Uri[]> callback, final Intent picker) {
        upload = callback;
        photo = CaptureProvider.newPhoto(this);
        final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, photo)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        final Intent chooser = Intent.createChooser(picker, getString(R.string.file_chooser))
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        startActivityForResult(chooser, REQ_FILE);
    }

    @Override
    protected void onActivityResult(final int req, final int result, final Intent data) {
        if (req != REQ_FILE || upload == null) {
            super.onActivityResult(req, result, data);
            return;
        }
        Uri[] value = null;
        if (result == RESULT_OK) {
            // a picker answers with the chosen URI, the camera only with OK
            final Uri picked = data == null ? null : data.getData();
            value = new Uri[]{picked != null ? picked : photo};
        }
        upload.onReceiveValue(value);
        upload = null;
    }

    /** Asks once for promo notifications; later starts keep the job scheduled while it is on. */
    private void askNotify() {
        final SharedPreferences p = NotifyJob.prefs(this);
        if (p.getBoolean(NotifyJob.KEY_ASKED, false)) {
            if (p.getBoolean(NotifyJob.KEY_ON, false)) {
                NotifyJob.schedule(this);
            }
            return;
        }
        final DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface d, final int which) {
                optIn(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        new AlertDialog.Builder(this)
            .setTitle(R.string.notify_ask_title)
            .setMessage(R.string.notify_ask_text)
            .setPositiveButton(R.string.yes, answer)
            .setNegativeButton(R.string.no, answer)
            .show();
    }

    private void optIn(final boolean on) {
        NotifyJob.prefs(this).edit().putBoolean(NotifyJob.KEY_ASKED, true)
            .putBoolean(NotifyJob.KEY_ON, on).apply();
        if (!on) {
            NotifyJob.cancel(this);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
        }
        NotifyJob.ensureChannel(this);
        NotifyJob.schedule(this);
    }
}
