package com.garrilin.mnk.program.core.parse;

import com.garrilin.mnk.program.core.model.BaudSettings;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a firmware image file. Layout, all numbers little-endian:
 * <pre>
 * u16 major, u16 minor, u16 variant   boot loader the image is built for
 * u8  segment count
 * per segment: u8 block number, u8 plan count
 *   per plan:  u32 address, u32 block index, u32 size, size bytes of image
 * </pre>
 */
public class ResponseParser {

    /**
     * @return the first segment, the others chained behind it
     * @throws Exception when the file is missing, cut short or holds no segment
     */
    public ParsedResponse parse(byte[] bin) throws Exception {
        if (bin == null) {
            throw new IllegalArgumentException("no firmware image");
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN);
            BaudSettings settings = new BaudSettings(in.getShort() & 0xFFFF, in.getShort() & 0xFFFF,
                    in.getShort() & 0xFFFF);
            int segments = in.get() & 0xff;
            if (segments == 0) {
                throw new IllegalArgumentException("firmware image without segments");
            }
            ParsedResponse head = null;
            ParsedResponse last = null;
            for (int s = 0; s < segments; s++) {
                ParsedResponse segment = new ParsedResponse(settings, in.get() & 0xff);
                int plans = in.get() & 0xff;
                for (int p = 0; p < plans; p++) {
                    int address = in.getInt();
                    int blockIndex = in.getInt();
                    byte[] data = new byte[in.getInt()];
                    in.get(data);
                    segment.addPlan(address, blockIndex, data);
                }
                if (head == null) {
                    head = segment;
                } else {
                    last.setNext(segment);
                }
                last = segment;
            }
            return head;
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            throw new IllegalArgumentException("firmware image cut short", e);
        }
    }
}
