package image.transcode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.resource.bytes.BytesResource;
import app.options.Options;
import com.bumptech.glide.util.ByteBufferUtil;

import java.nio.ByteBuffer;

/**
 * An {@link ResourceTranscoder} that returns the raw gif data of a {@link GifDrawable} as bytes.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder {
    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        GifDrawable gifDrawable = (GifDrawable)toTranscode.get();

        // Returns the GIF's encoded buffer as it stands, without re-encoding the frames; the input
        // resource is not recycled.
        ByteBuffer byteBuffer = gifDrawable.getBuffer();
        byte[] data = ByteBufferUtil.toBytes(byteBuffer);
        return new BytesResource(data);
    }
}
