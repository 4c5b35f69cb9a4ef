package image.transcode;

import com.bumptech.glide.load.engine.Resource;

import app.options.Options;

/**
 * An {@link ResourceEncoder} that returns the provided resource.
 *
 * @param <T> The type of resource to transcode to.
 */
public class PassthroughEncoder<T> implements ResourceEncoder<T, T> {
    /**
     * One shared instance serves every type because the encoder holds no state.
     */
    private static final PassthroughEncoder<?> INSTANCE = new PassthroughEncoder<>();

    @SuppressWarnings("unchecked")
    public static <T> ResourceEncoder<T, T> getInstance() {
        // The unchecked cast holds because transcode returns its input unchanged.
        return (ResourceEncoder<T, T>) INSTANCE;
    }

    @Override
    public Resource<T> transcode(Resource<T> toTranscode, Options options) {
        return toTranscode;
    }
}
