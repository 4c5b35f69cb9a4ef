/*
 * Loads MediaStore thumbnails for Glide as an InputStream. forImage or forVideo choose a query
 * over the image or video thumbnail table, and createFetcher wraps it, with Glide's header
 * parsers, array pool and the content resolver, in a ThumbnailStreamOpener. loadData opens the
 * stream through that opener, wraps it to apply an EXIF orientation when one is found, and keeps
 * it in a field so cleanup can close it later; cancel does nothing.
 */
package app.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.ExifOrientationStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

/**
 * A data fetcher that attempts to fetch a thumbnail from MediaStore using the given Uri.
 */
public class ThumbFetcher implements DataFetcher<InputStream> {
    private final ThumbnailStreamOpener opener;
    private final Uri uri;
    /**
     * Set by loadData and closed by cleanup; it is null before loading, and also stays null when
     * the opener finds no thumbnail.
     */
    private InputStream stream;

    ThumbFetcher(Uri uri, ThumbnailStreamOpener opener) {
        this.uri = uri;
        this.opener = opener;
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    /**
     * The query is named opener here, but it is a ThumbnailQuery; Glide.get returns the same Glide
     * instance both times it is called.
     */
    private static ThumbFetcher createFetcher(Context context, Uri uri, ThumbnailQuery opener) {
        ArrayPool arrayPool = Glide.get(context).getArrayPool();
        ContentResolver contentResolver = context.getContentResolver();
        ThumbnailStreamOpener thumbnailStreamOpener = new ThumbnailStreamOpener(
                Glide.get(context).getRegistry().getImageHeaderParsers(), opener, arrayPool, contentResolver);
        return new ThumbFetcher(uri, thumbnailStreamOpener);
    }

    public static ThumbFetcher forImage(Context context, Uri uri) {
        ThumbnailQuery thumbnailQuerier = new ImageThumbnailQuery(context.getContentResolver());
        return createFetcher(context, uri, thumbnailQuerier);
    }

    public static ThumbFetcher forVideo(Context context, Uri uri) {
        ThumbnailQuery thumbnailQuerier = new VideoThumbnailQuery(context.getContentResolver());
        return createFetcher(context, uri, thumbnailQuerier);
    }

    /**
     * Orientation is looked up only when a stream was opened; -1 means none is known, so the raw
     * stream, which may be null, is returned without wrapping.
     */
    private InputStream openStream() throws FileNotFoundException {
        InputStream rawStream = opener.open(uri);
        int orientation = rawStream != null ? opener.getOrientation(uri) : -1;
        return orientation != -1 ? new ExifOrientationStream(rawStream, orientation) : rawStream;
    }

    @Override
    public void cleanup() {
        // Close errors are swallowed so cleanup never throws.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    @Override
    public void cancel() {
        // Do nothing.
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    static class ImageThumbnailQuery implements ThumbnailQuery {
        /**
         * Only the DATA column is requested from the thumbnail rows.
         */
        private static final String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA};
        private final ContentResolver resolver;

        ImageThumbnailQuery(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Cursor query(Uri uri) {
            String uriPath = uri.getLastPathSegment();
            // Keeps only MINI_KIND thumbnails of that image, with the id passed as a bound
            // argument rather than joined into the SQL.
            String selection = MediaStore.Images.Thumbnails.KIND + " = "
                    + MediaStore.Images.Thumbnails.MINI_KIND + " AND " + MediaStore.Images.Thumbnails.IMAGE_ID
                    + " = ?";
            return resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection,
                    new String[]{uriPath}, /*sortOrder=*/ null);
        }
    }

    static class VideoThumbnailQuery implements ThumbnailQuery {
        private static final String[] projection = new String[]{MediaStore.Video.VideoColumns.DATA};
        private final ContentResolver resolver;

        VideoThumbnailQuery(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Cursor query(Uri uri) {
            // Same lookup as the image query, but against the video thumbnail table and its
            // VIDEO_ID column.
            String uriPath = uri.getLastPathSegment();
            String selection = MediaStore.Video.Thumbnails.KIND + " = "
                    + MediaStore.Video.Thumbnails.MINI_KIND + " AND " + MediaStore.Video.Thumbnails.VIDEO_ID
                    + " = ?";
            return resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection,
                    new String[]{uriPath}, /*sortOrder=*/ null);
        }
    }

    /**
     * 打开缩略图数据流并通知回调；成功时传入数据流，失败时传入异常。
     *
     * @param priority 要在其中访问数据的优先级。
     * @param callback 如果数据加载成功或失败，则要通知的回调。
     */
    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        // Only FileNotFoundException is passed to onLoadFailed; a null stream goes to onDataReady,
        // and any other exception propagates to the caller.
        try {
            stream = openStream();
            callback.onDataReady(stream);
        } catch (FileNotFoundException e) {
            callback.onLoadFailed(e);
        }
    }
}
