package resource;

import android.graphics.ImageDecoder;
import android.util.Size;

import androidx.annotation.NonNull;

import app.options.Options;

/**
 * Asks the platform decoder for the requested size, keeping the image's aspect ratio and never
 * scaling up. A width or height below 1 leaves the image at its own size; no option changes that.
 */
public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    private final int width;
    private final int height;

    public HeaderDecodedListener(int width, int height, Options options) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onHeaderDecoded(@NonNull ImageDecoder decoder, @NonNull ImageDecoder.ImageInfo info,
            @NonNull ImageDecoder.Source source) {
        Size size = info.getSize();
        if (width < 1 || height < 1) {
            return;
        }
        float scale = Math.min(1f, Math.min(width / (float) size.getWidth(), height / (float) size.getHeight()));
        decoder.setTargetSize(Math.round(size.getWidth() * scale), Math.round(size.getHeight() * scale));
    }
}
