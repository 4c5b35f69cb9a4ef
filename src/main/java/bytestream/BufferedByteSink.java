/*
 * Declares a sink with its own Buffer, exposed by buffer(), whose write methods return the sink
 * type so calls can chain. It joins ByteSink with WritableByteChannel and redeclares flush with no
 * checked exception.
 */
package bytestream;

import java.nio.channels.WritableByteChannel;

import okio.Buffer;
import okio.ByteString;

/**
 * A {@link ByteSink} which buffers bytes in its own internal buffer.
 */
public interface BufferedByteSink extends ByteSink, WritableByteChannel {
  Buffer buffer();

  BufferedByteSink write(ByteString byteString);

  BufferedByteSink write(byte[] source);

  BufferedByteSink write(byte[] source, int offset, int byteCount);

  BufferedByteSink writeUtf8(String string);

  BufferedByteSink writeByte(int b);

  BufferedByteSink writeShort(int s);

  BufferedByteSink writeInt(int i);

  BufferedByteSink writeLong(long v);

  BufferedByteSink writeDecimalLong(long v);

  BufferedByteSink emitCompleteSegments();

  @Override void flush();
}
