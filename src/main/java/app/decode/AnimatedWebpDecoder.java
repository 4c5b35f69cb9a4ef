/*
 * Decodes animated WebP data into an AnimatedImageDrawable wrapped as a Resource, through two
 * adapters: one takes a ByteBuffer and one takes an InputStream. Each adapter's handlesSource asks
 * the header parsers whether the data is an animated WebP. Its decodeSource turns the input into
 * an ImageDecoder.Source and hands it to the shared decode method, which passes the target size
 * and options to a HeaderDecodedListener. A decoded drawable that is not animated is rejected with
 * an IOException rather than returned. Instances are built only by the two static factories, and
 * each factory call creates its own decoder.
 */
package app.decode;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import app.options.Options;
import app.options.ResourceDecoder;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import resource.HeaderDecodedListener;
import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.util.Util;

public final class AnimatedWebpDecoder {
    /**
     * Header parsers handed to ImageHeaderParserUtils to detect the image type; the array pool is
     * passed only on the stream check, where header bytes must be buffered.
     */
    private final List<ImageHeaderParser> parsers;
    private final com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool arrayPool;

    /**
     * Private so that callers get instances only through byteBufferDecoder or streamDecoder,
     * already wrapped in the matching adapter.
     */
    private AnimatedWebpDecoder(List<ImageHeaderParser> parsers, com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool arrayPool) {
        this.parsers = parsers;
        this.arrayPool = arrayPool;
    }

    public static ResourceDecoder<ByteBuffer, Drawable> byteBufferDecoder(
            List<ImageHeaderParser> parsers, com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool arrayPool) {
        return new ByteBufferDecoder(new AnimatedWebpDecoder(parsers, arrayPool));
    }

    /**
     * Only ANIMATED_WEBP counts, so a still WebP or any other type makes handlesSource return
     * false and the decoder declines the source.
     */
    private boolean isAnimatedWebp(ImageHeaderParser.ImageType imageType) {
        return imageType == ImageHeaderParser.ImageType.ANIMATED_WEBP;
    }

    public static ResourceDecoder<InputStream, Drawable> streamDecoder(
            List<ImageHeaderParser> parsers, com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool arrayPool) {
        return new StreamDecoder(new AnimatedWebpDecoder(parsers, arrayPool));
    }

    /**
     * ImageDecoder calls the listener once the header is read, letting it apply the requested
     * width, height and options before pixels are decoded. Only an AnimatedImageDrawable is
     * wrapped; any other drawable type throws, so the failure reaches the caller instead of
     * yielding a non-animated resource.
     */
    Resource<Drawable> decode(ImageDecoder.Source source, int width, int height, Options options)
            throws IOException {
        Drawable drawable = ImageDecoder.decodeDrawable(source, new HeaderDecodedListener(width, height, options));
        if (drawable instanceof AnimatedImageDrawable) {
            return new AnimatedDrawableResource((AnimatedImageDrawable) drawable);
        } else {
            throw new IOException("Received unexpected drawable type for animated webp, failing: "
                    + drawable);
        }
    }

    /**
     * The type check reads header bytes from the stream, borrowing buffers from the array pool.
     */
    boolean handlesStream(InputStream inputStream) throws IOException {
        return isAnimatedWebp(ImageHeaderParserUtils.getType(parsers, inputStream, arrayPool));
    }

    boolean handlesBuffer(ByteBuffer byteBuffer) throws IOException {
        return isAnimatedWebp(ImageHeaderParserUtils.getType(parsers, byteBuffer));
    }

    private static final class ByteBufferDecoder implements ResourceDecoder<ByteBuffer, Drawable> {
        private final AnimatedWebpDecoder decoder;

        ByteBufferDecoder(AnimatedWebpDecoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public Resource<Drawable> decodeSource(@NonNull ByteBuffer source, int width, int height, @NonNull Options options)
                throws IOException {
            return decode(source, width, height, options);
        }

        @Override
        public boolean handlesSource(@NonNull ByteBuffer source, @NonNull Options options) throws IOException {
            return handles(source, options);
        }

        public Resource<Drawable> decode(
                ByteBuffer source, int width, int height, Options options) throws IOException {
            // The buffer is handed to ImageDecoder directly, with no copy made here.
            ImageDecoder.Source imageSource = ImageDecoder.createSource(source);
            return decoder.decode(imageSource, width, height, options);
        }

        public boolean handles(ByteBuffer source, Options options) throws IOException {
            return decoder.handlesBuffer(source);
        }
    }

    private static final class StreamDecoder implements ResourceDecoder<InputStream, Drawable> {
        private final AnimatedWebpDecoder decoder;

        StreamDecoder(AnimatedWebpDecoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public Resource<Drawable> decodeSource(@NonNull InputStream source, int width, int height, @NonNull Options options)
                throws IOException {
            return decode(source, width, height, options);
        }
        @Override
        public boolean handlesSource(@NonNull InputStream source, @NonNull Options options) throws IOException {
            return handles(source, options);
        }

        public Resource<Drawable> decode(
                InputStream source, int width, int height, Options options)
                throws IOException {
            // The whole stream is read into a ByteBuffer first, so the complete encoded image sits
            // in memory before decoding starts.
            ImageDecoder.Source imageSource =
                    ImageDecoder.createSource(ByteBufferUtil.fromStream(source));
            return decoder.decode(imageSource, width, height, options);
        }

        public boolean handles(InputStream source, Options options) throws IOException {
            return decoder.handlesStream(source);
        }
    }

    /**
     * Resource wrapper for the animated drawable; the same drawable instance is returned on every
     * get.
     */
    private static final class AnimatedDrawableResource implements Resource<Drawable> {
        private final AnimatedImageDrawable drawable;

        AnimatedDrawableResource(AnimatedImageDrawable drawable) {
            this.drawable = drawable;
        }

        @NonNull
        @Override
        public Class<Drawable> getResourceClass() {
            return Drawable.class;
        }

        @NonNull
        @Override
        public AnimatedImageDrawable get() {
            return drawable;
        }

        @Override
        public int getSize() {
            // Size estimate: width × height × bytes per ARGB_8888 pixel (4) × 2. For a 100 × 50
            // animation that is 100 × 50 × 4 × 2 = 40,000 bytes.
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            return drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * Util.getBytesPerPixel(config) * 2;
        }

        @Override
        public void recycle() {
            // Recycling stops playback and drops animation callbacks so the drawable no longer
            // drives redraws; it does not release the drawable's frames itself.
            drawable.stop();
            drawable.clearAnimationCallbacks();
        }
    }
}
