package image.transcode;

import android.content.res.Resources;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import app.options.Options;

import com.bumptech.glide.util.Preconditions;

/**
 * An {@link ResourceTranscoder} that converts resources of type {@link android.graphics.Bitmap}
 * to resources of type {@link android.graphics.drawable.BitmapDrawable}.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder {
    private final Resources resources;

    public BitmapDrawableTranscoder(Resources resources) {
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        // Wraps the bitmap resource so the drawable is created lazily; the input resource is not
        // recycled here.
        return LazyBitmapDrawableResource.obtain(resources, toTranscode);
    }
}
