package app.thumbnail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Opens the thumbnail file that MediaStore names for a Uri and reads its EXIF orientation.
 */
class ThumbnailStreamOpener {
    private final List<ImageHeaderParser> parsers;
    private final ThumbnailQuery querier;
    private final ArrayPool arrayPool;
    private final ContentResolver resolver;

    ThumbnailStreamOpener(List<ImageHeaderParser> parsers, ThumbnailQuery querier, ArrayPool arrayPool,
            ContentResolver resolver) {
        this.parsers = parsers;
        this.querier = querier;
        this.arrayPool = arrayPool;
        this.resolver = resolver;
    }

    /** -1 when the orientation cannot be read. */
    int getOrientation(Uri uri) {
        try (InputStream is = resolver.openInputStream(uri)) {
            return ImageHeaderParserUtils.getOrientation(parsers, is, arrayPool);
        } catch (IOException | NullPointerException e) {
            return -1;
        }
    }

    /** null when MediaStore has no thumbnail file for the Uri. */
    InputStream open(Uri uri) throws FileNotFoundException {
        String path = null;
        try (Cursor cursor = querier.query(uri)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists() || file.length() <= 0) {
            return null;
        }
        return resolver.openInputStream(Uri.fromFile(file));
    }
}
