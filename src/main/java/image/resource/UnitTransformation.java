/*
 * Provides a transformation that returns the resource it is given, ignoring the context and target
 * size, and adds nothing to the digest. One shared instance is created when the class loads and is
 * returned by getInstance.
 */
package image.resource;

import android.content.Context;

import app.options.Transformation;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

/**
 * A {@link Transformation} that returns the given {@link Resource} unchanged.
 */
public final class UnitTransformation implements Transformation {
    private UnitTransformation() {
    }

    private static final UnitTransformation INSTANCE = new UnitTransformation();

    public static UnitTransformation getInstance() {
        return INSTANCE;
    }

    @Override
    public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
        return resource;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Do nothing.
    }
}
