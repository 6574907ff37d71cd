/*
 * Read-only content provider that serves share PNGs from the "shares" folder in the app cache. A
 * URI must have exactly one path segment, and ShareFiles.resolve checks it as the file name.
 * openFile hands out read-only descriptors and query reports name and size. insert, delete and
 * update always throw. getType answers image/png for any URI without checking it.
 */
package uk.co.obdara.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class WinImageProvider extends ContentProvider {
    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return "image/png";
    }

    private File file(Uri uri) throws FileNotFoundException {
        // Checked before getContext is used, since the provider may have no context yet.
        if (uri.getPathSegments().size() != 1 || getContext() == null) {
            throw new FileNotFoundException("Invalid share image");
        }
        return ShareFiles.resolve(new File(getContext().getCacheDir(), "shares"),
            uri.getLastPathSegment());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and others are refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Share images are read-only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection,
            String selection, String[] args, String sort) {
        // A null projection means the caller wants the standard openable columns.
        if (projection == null) {
            projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        // At most one row: the single requested file.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        try {
            File file = file(uri);
            Object[] row = new Object[projection.length];
            // Columns other than name and size stay null in the row.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = file.getName();
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {
            // Unknown or invalid images yield an empty cursor.
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override public int update(Uri uri, ContentValues values,
            String selection, String[] args) {
        throw new UnsupportedOperationException("Read-only");
    }
}
