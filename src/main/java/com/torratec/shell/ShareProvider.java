/*
 * Exposes files from a share folder in the app cache through a read-only content provider. file
 * maps a URI's last path segment to a name inside that folder and rejects anything absent or able
 * to leave it. openFile and query both go through it, and every write operation is a no-op.
 */
package com.torratec.shell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from cacheDir/share/ read-only through a content:// URI. Only plain
 * file names inside that folder are accepted.
 */
public class ShareProvider extends ContentProvider {
    /**
     * Creates the folder on first use so writers and readers agree on the path.
     */
    static File dir(Context c) { File d = new File(c.getCacheDir(), "share"); if (!d.exists()) d.mkdirs(); return d; }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Rejecting any slash or .. keeps the name from stepping out of the share folder.
        if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
        File f = new File(dir(getContext()), name);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    /**
     * The requested mode is ignored; the file always opens read-only.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Reports only name and size, the columns used to describe openable content; projection,
     * selection and sort are ignored, and a missing file yields null.
     */
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] sa, String so) {
        try {
            File f = file(uri);
            MatrixCursor cur = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cur.addRow(new Object[]{f.getName(), f.length()});
            return cur;
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
}
