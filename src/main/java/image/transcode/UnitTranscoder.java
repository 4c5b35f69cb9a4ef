package image.transcode;

import com.bumptech.glide.load.engine.Resource;

import app.options.Options;

/**
 * An {@link ResourceTranscoder} that returns the provided resource.
 *
 * @param <T> The type of resource to transcode to.
 */
public class UnitTranscoder<T> implements ResourceTranscoder<T, T> {
    /**
     * One shared instance serves every type because the encoder holds no state.
     */
    private static final UnitTranscoder<?> INSTANCE = new UnitTranscoder<>();

    @SuppressWarnings("unchecked")
    public static <T> ResourceTranscoder<T, T> getInstance() {
        // The unchecked cast holds because transcode returns its input unchanged.
        return (ResourceTranscoder<T, T>) INSTANCE;
    }

    @Override
    public Resource<T> transcode(Resource<T> toTranscode, Options options) {
        return toTranscode;
    }
}
