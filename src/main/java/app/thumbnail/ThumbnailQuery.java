package app.thumbnail;

import android.database.Cursor;
import android.net.Uri;

/**
 * Looks up the MediaStore thumbnail row of a content Uri; the first column holds the file path.
 */
interface ThumbnailQuery {
    Cursor query(Uri uri);
}
