/*
 * Passes a Drawable straight through as a resource without decoding it: every drawable is accepted
 * and wrapped by NonOwnedDrawableResource, and width, height and options are ignored.
 */
package app.decode;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import app.options.Options;
import app.options.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

public class UnitDrawableDecoder implements ResourceDecoder<Drawable, Drawable> {
    @Override
    public Resource<Drawable> decodeSource(@NonNull Drawable source, int width, int height, @NonNull Options options) {
        return decode(source, width, height, options);
    }

    @Override
    public boolean handlesSource(@NonNull Drawable source, @NonNull Options options) {
        return handles(source, options);
    }

    /**
     * The requested size has no effect here; a null source yields a null resource from create.
     */
    public Resource<Drawable> decode(Drawable source, int width, int height, Options options) {
        return NonOwnedDrawableResource.create(source);
    }

    /**
     * Claims every drawable, so no other decoder for this source type gets a turn ahead of it.
     */
    public boolean handles(Drawable source, Options options) {
        return true;
    }
}
