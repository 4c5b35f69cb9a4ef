/*
 * Base resource holding a non-null drawable, leaving getSize, getResourceClass and recycle to
 * subclasses. get hands out a fresh copy of the drawable wherever the drawable supports constant
 * state. initialize warms up the bitmap behind bitmap and GIF drawables before their first draw.
 */
package app.decode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

public abstract class DrawableResource implements Resource<Drawable>, Initializable {
    protected final Drawable drawable;

    public DrawableResource(Drawable drawable) {
        // A null drawable fails here at construction instead of later in get or initialize.
        this.drawable = com.bumptech.glide.util.Preconditions.checkNotNull(drawable);
    }

    @NonNull
    @Override
    public final Drawable get() {
        // newDrawable gives each caller its own drawable, with its own bounds and state over the
        // same shared data. Drawables without a constant state are returned as the single held
        // instance.
        Drawable.ConstantState constantState = drawable.getConstantState();
        return constantState == null ? drawable : constantState.newDrawable();
    }

    @Override
    public void initialize() {
        // Calls prepareToDraw on the bitmap of a BitmapDrawable or on the first frame of a
        // GifDrawable; other drawable types are left unchanged.
        Drawable currentDrawable = this.drawable;
        if (currentDrawable instanceof BitmapDrawable) {
            ((BitmapDrawable) currentDrawable).getBitmap().prepareToDraw();
        } else if (currentDrawable instanceof GifDrawable) {
            ((GifDrawable) currentDrawable).getFirstFrame().prepareToDraw();
        }
    }
}
