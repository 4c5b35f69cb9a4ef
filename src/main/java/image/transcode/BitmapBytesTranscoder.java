/*
 * Encodes a Bitmap resource into a byte array with Bitmap.compress, using the given format and
 * quality, or JPEG at quality 100 by default.
 */
package image.transcode;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.bytes.BytesResource;
import app.options.Options;

import java.io.ByteArrayOutputStream;

/**
 * An {@link ResourceTranscoder} that encodes {@link android.graphics.Bitmap}s using
 * {@link Bitmap#compress(Bitmap.CompressFormat, int, java.io.OutputStream)} with the given format and quality.
 */
public class BitmapBytesTranscoder implements ResourceTranscoder {
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesTranscoder(Bitmap.CompressFormat compressFormat, int quality) {
        this.format = compressFormat;
        this.quality = quality;
    }

    @Override
    public Resource transcode(Resource res, Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The resource must hold a Bitmap, or this cast throws ClassCastException.
        Bitmap bm = (Bitmap)res.get();
        bm.compress(format, quality, os);
        // The source resource is recycled once its bytes are copied out, so callers must not use
        // it after transcode returns.
        res.recycle();
        return new BytesResource(os.toByteArray());
    }
}
