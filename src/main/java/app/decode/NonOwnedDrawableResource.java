/*
 * Wraps a drawable as a resource whose recycle does nothing, so the drawable is left to whoever
 * holds it; create maps a null drawable to a null resource.
 */
package app.decode;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

final class NonOwnedDrawableResource extends DrawableResource {

    private NonOwnedDrawableResource(Drawable drawable) {
        super(drawable);
    }

    /**
     * Returns null instead of constructing, because the base constructor rejects a null drawable.
     */
    static Resource<Drawable> create(Drawable drawable) {
        if (drawable != null) {
            return new NonOwnedDrawableResource(drawable);
        } else {
            return null;
        }
    }

    @Override
    public int getSize() {
        // Estimates 4 bytes per intrinsic pixel, at least 1. Drawables with no intrinsic size
        // report -1, so 10 × -1 × 4 = -40 is raised to 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @NonNull
    @Override
    public Class<Drawable> getResourceClass() {
        // Reports the drawable's runtime class through an unchecked cast.
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}
