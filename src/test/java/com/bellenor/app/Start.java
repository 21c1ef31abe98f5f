/*
 * Starts the app in its host, Robolectric, as the launcher (or a VIEW link given with -Dlink) would,
 * and prints what a user would see. Run with: mvn -q test -Dtest=Start [-Dlink='msapp://go?p=/ua/games/&c=x']
 * Its name matches none of surefire's test patterns, so the normal test run leaves it out.
 */
package com.bellenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        final String link = System.getProperty("link", "");
        final Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        final MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("loaded URL: " + shadowOf(app.web).getLastLoadedUrl());
        System.out.println("user agent: " + app.web.getSettings().getUserAgentString());
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (dialog != null && dialog.isShowing()
            ? shadowOf(dialog).getTitle() : "none"));
    }
}
