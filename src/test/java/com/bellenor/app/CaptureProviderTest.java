/*
 * Checks CaptureProvider through its static helpers and an instance registered under its
 * authority. A URI from newPhoto must open for writing and report its name and byte count. Names
 * in another form must be refused by both openFile and query. Each newPhoto call must delete
 * photos in the provider's directory older than an hour while keeping younger ones.
 */
package com.bellenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registering the provider under AUTHORITY lets the application's ContentResolver query below
     * reach this same instance.
     */
    private final CaptureProvider provider =
        Robolectric.setupContentProvider(CaptureProvider.class, CaptureProvider.AUTHORITY);

    @Test
    public void aNewPhotoUriOpensForWritingAndReportsNameAndSize() throws Exception {
        final Uri uri = CaptureProvider.newPhoto(app);
        try (ParcelFileDescriptor fd = provider.openFile(uri, "w");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(new byte[]{1, 2, 3});
        }
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 is expected to hold the file name, equal to the URI's last segment, and
            // column 1 the size: here the three bytes written above.
            assertEquals(uri.getLastPathSegment(), c.getString(0));
            assertEquals(3, c.getLong(1));
        }
    }

    @Test
    public void foreignNamesAreRefused() {
        // Neither a name that climbs out with .. nor a plain name in a form newPhoto does not
        // produce may be opened or queried.
        for (final String name : new String[]{"../x", "a.jpg"}) {
            final Uri uri = new Uri.Builder().scheme("content")
                .authority(CaptureProvider.AUTHORITY).appendPath(name).build();
            try {
                provider.openFile(uri, "w");
                fail(name);
            } catch (final FileNotFoundException expected) {
                // refused
            }
            assertNull(provider.query(uri, null, null, null, null));
        }
    }

    @Test
    public void newPhotoRemovesFilesOlderThanAnHour() throws Exception {
        final File old = new File(CaptureProvider.dir(app), "photo_1.jpg");
        final File fresh = new File(CaptureProvider.dir(app), "photo_2.jpg");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // At 61 minutes the file is just past the one-hour limit and at 59 just inside it, so both
        // sides of the boundary are pinned.
        old.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000);
        fresh.setLastModified(System.currentTimeMillis() - 59 * 60 * 1000);
        CaptureProvider.newPhoto(app);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
