/*
 * Hands camera apps a writable content URI for a fresh JPEG file in a capture folder under the app
 * cache. newPhoto prunes stale files and builds the URI from a timestamped name. openFile and
 * query later map that URI back to a file through file, which accepts only names of the generated
 * form. The URI carries just the file name, so the file comes into being only when a writer opens
 * it through openFile.
 */
package com.bellenor.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Pattern;

/**
 * Serves temporary photo files in the cache directory so a camera app
 * can write a captured image to a content URI.
 */
public class CaptureProvider extends ContentProvider {

    static final String AUTHORITY = "com.bellenor.app.capture";

    private static final Pattern NAME =
        Pattern.compile("photo_[0-9]{1,19}\\.jpg");

    static File dir(final Context ctx) {
        // This is called on every lookup, so the folder is recreated if the cache was cleared in
        // between.
        final File d = new File(ctx.getCacheDir(), "capture");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    /** Deletes capture files older than one hour. */
    static void cleanup(final Context ctx) {
        // listFiles returns null when the folder cannot be listed. The time is taken once so every
        // file is compared against the same instant.
        final File[] files = dir(ctx).listFiles();
        final long now = System.currentTimeMillis();
        if (files == null) {
            return;
        }
        for (final File f : files) {
            // Age is measured from the last modification against 3,600,000 ms: a file last written
            // 61 minutes ago is removed, while one written 59 minutes ago stays.
            if (now - f.lastModified() > 60 * 60 * 1000) {
                f.delete();
            }
        }
    }

    /** Returns a content URI for a new photo file. */
    static Uri newPhoto(final Context ctx) {
        cleanup(ctx);
        // A non-negative long millisecond value has at most 19 digits, so every name built here
        // matches NAME.
        final String name = "photo_" + System.currentTimeMillis() + ".jpg";
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(name)
            .build();
    }

    static File file(final Context ctx, final Uri uri)
        throws FileNotFoundException {
        // only accept names this provider generates, so no other file can be reached
        final String name = uri.getLastPathSegment();
        // getLastPathSegment is null for a URI without a path. Both that case and a mismatch
        // surface as FileNotFoundException, which query turns into a null cursor.
        if (name == null || !NAME.matcher(name).matches()) {
            throw new FileNotFoundException();
        }
        return new File(dir(ctx), name);
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode)
        throws FileNotFoundException {
        // parseMode maps mode strings such as "r" or "w" to flags. An unknown mode throws
        // IllegalArgumentException rather than FileNotFoundException.
        return ParcelFileDescriptor.open(file(getContext(), uri),
            ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(final Uri uri, final String[] proj,
        final String sel, final String[] args, final String order) {
        try {
            final File f = file(getContext(), uri);
            final MatrixCursor c = new MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE});
            // length is 0 for a file that does not exist yet, so the row is still returned before
            // the camera has saved anything.
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (final FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(final Uri uri) {
        return "image/jpeg";
    }

    /**
     * insert, delete and update only report that nothing changed. Files appear through openFile
     * and disappear through cleanup.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String sel, final String[] args) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values,
        final String sel, final String[] args) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
