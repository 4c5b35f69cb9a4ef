/*
 * A resource transform that is also a Key, so it can feed digests.
 */
package app.options;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

public interface Transformation extends Key {

    Resource transform(
            Context context, Resource resource, int outWidth, int outHeight);
}
