package app.options;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * Decodes a source of type T into a resource of type Z.
 */
public interface ResourceDecoder<T, Z> {
    boolean handlesSource(@NonNull T source, @NonNull Options options) throws IOException;

    Resource<Z> decodeSource(@NonNull T source, int width, int height, @NonNull Options options) throws IOException;
}
