package image.transcode;

import com.bumptech.glide.load.engine.Resource;

import app.options.Options;

/**
 * Transcodes a resource of one type to a resource of another type.
 * @param <T> The type of resource to transcode to.
 * @param <Z> The type of resource to transcode from.
 */
public interface ResourceTranscoder<T, Z> {
    /**
     * Transcodes a loaded resource of one type to a resource of another type.
     *
     * @param toTranscode The resource to be transcoded.
     * @param options Options.
     */
    Resource<T> transcode(Resource<Z> toTranscode, Options options);
}
