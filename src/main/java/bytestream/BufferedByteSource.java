/*
 * Declares a buffered source that joins ByteSource with ReadableByteChannel and adds typed reads:
 * bytes, plain and little-endian (Le) integers, UTF-8 and charset strings, decimal and hexadecimal
 * numbers, and selection from Options.
 */
package bytestream;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.ByteString;
import okio.Options;

/**
 * A {@link ByteSource} which reads through its own internal buffer.
 */
public interface BufferedByteSource extends ByteSource, ReadableByteChannel {
  /**
   * getBuffer and buffer both expose the internal Buffer.
   */
  Buffer getBuffer();

  boolean exhausted();

  /**
   * request reports a shortfall by returning false, while require and the fixed-length reads
   * declare EOFException for it.
   */
  boolean request(long byteCount);

  void require(long byteCount) throws EOFException;

  byte readByte() throws EOFException;

  ByteString readByteString(long byteCount) throws EOFException;
  byte[] readByteArray();

  byte[] readByteArray(long byteCount) throws EOFException;

  long readAll(ByteSink sink);

  String readUtf8();

  String readUtf8(long byteCount) throws EOFException;

  String readString(Charset charset);

  String readUtf8Line(long newline);

  short readShort() throws EOFException;

  short readShortLe() throws EOFException;

  int readInt() throws EOFException;

  int readIntLe() throws EOFException;

  long readLong() throws EOFException;

  long readDecimalLong() throws EOFException;

  long readHexadecimalUnsignedLong() throws EOFException;

  void skip(long byteCount);

  int select(Options options);

  Buffer buffer();

  InputStream inputStream();
}
