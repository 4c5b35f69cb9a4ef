/*
 * Turns a Drawable resource into encoded bytes by picking a delegate from its runtime type. A
 * BitmapDrawable's bitmap is wrapped in a BitmapResource tied to the given pool and passed to the
 * bitmap transcoder. A GifDrawable resource goes unchanged to the gif transcoder. Any other
 * drawable yields null, so callers must handle a missing result.
 */
package image.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import app.options.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * An {@link ResourceTranscoder} for transcoding between an {@link android.graphics.drawable.Drawable} resource and an
 * encoded image byte array.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder bitmapTranscoder;
    private final ResourceTranscoder gifTranscoder;

    public DrawableBytesTranscoder(BitmapPool bitmapPool, ResourceTranscoder bitmapTranscoder, ResourceTranscoder gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        Drawable drawable = (Drawable)toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            Resource res = BitmapResource.obtain(bitmap, bitmapPool);
            return bitmapTranscoder.transcode(res, options);
        } else if (drawable instanceof GifDrawable) {
            // The whole drawable resource is handed over, not its bitmap, because the gif delegate
            // reads the drawable itself.
            return gifTranscoder.transcode(toTranscode, options);
        } else {
            return null;
        }
    }
}
