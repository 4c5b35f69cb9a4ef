package bytestream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;
import okio.Options;
import okio.Timeout;

/** The buffering and the null sink of {@link ByteStreams}, done by Okio. */
final class CommonStreams {
  private CommonStreams() {
  }

  static ByteSink nullSink() {
    return JvmStreams.wrap(Okio.blackhole());
  }

  static BufferedByteSink bufferedSink(ByteSink sink) {
    BufferedSink out = Okio.buffer(JvmStreams.unwrap(sink));
    return new BufferedByteSink() {
      @Override public Buffer buffer() { return out.getBuffer(); }
      @Override public BufferedByteSink write(ByteString byteString) { return run(() -> out.write(byteString)); }
      @Override public BufferedByteSink write(byte[] source) { return run(() -> out.write(source)); }
      @Override public BufferedByteSink write(byte[] source, int offset, int byteCount) {
        return run(() -> out.write(source, offset, byteCount));
      }
      @Override public BufferedByteSink writeUtf8(String string) { return run(() -> out.writeUtf8(string)); }
      @Override public BufferedByteSink writeByte(int b) { return run(() -> out.writeByte(b)); }
      @Override public BufferedByteSink writeShort(int s) { return run(() -> out.writeShort(s)); }
      @Override public BufferedByteSink writeInt(int i) { return run(() -> out.writeInt(i)); }
      @Override public BufferedByteSink writeLong(long v) { return run(() -> out.writeLong(v)); }
      @Override public BufferedByteSink writeDecimalLong(long v) { return run(() -> out.writeDecimalLong(v)); }
      @Override public BufferedByteSink emitCompleteSegments() { return run(out::emitCompleteSegments); }
      @Override public void write(Buffer source, long byteCount) { run(() -> out.write(source, byteCount)); }
      @Override public int write(ByteBuffer src) throws IOException { return out.write(src); }
      @Override public void flush() { run(out::flush); }
      @Override public Timeout timeout() { return out.timeout(); }
      @Override public boolean isOpen() { return out.isOpen(); }
      @Override public void close() { run(out::close); }

      private BufferedByteSink run(IoAction action) {
        exec(action);
        return this;
      }
    };
  }

  static BufferedByteSource bufferedSource(ByteSource source) {
    BufferedSource in = Okio.buffer(JvmStreams.unwrap(source));
    return new BufferedByteSource() {
      @Override public Buffer getBuffer() { return in.getBuffer(); }
      @Override public Buffer buffer() { return in.getBuffer(); }
      @Override public boolean exhausted() { return call(in::exhausted); }
      @Override public boolean request(long byteCount) { return call(() -> in.request(byteCount)); }
      @Override public void require(long byteCount) throws EOFException { execEof(() -> in.require(byteCount)); }
      @Override public byte readByte() throws EOFException { return eof(in::readByte); }
      @Override public ByteString readByteString(long byteCount) throws EOFException {
        return eof(() -> in.readByteString(byteCount));
      }
      @Override public byte[] readByteArray() { return call(in::readByteArray); }
      @Override public byte[] readByteArray(long byteCount) throws EOFException {
        return eof(() -> in.readByteArray(byteCount));
      }
      @Override public long readAll(ByteSink sink) { return call(() -> in.readAll(JvmStreams.unwrap(sink))); }
      @Override public String readUtf8() { return call(in::readUtf8); }
      @Override public String readUtf8(long byteCount) throws EOFException { return eof(() -> in.readUtf8(byteCount)); }
      @Override public String readString(Charset charset) { return call(() -> in.readString(charset)); }
      /** A line of at most {@code newline} bytes before its end. */
      @Override public String readUtf8Line(long newline) { return call(() -> in.readUtf8LineStrict(newline)); }
      @Override public short readShort() throws EOFException { return eof(in::readShort); }
      @Override public short readShortLe() throws EOFException { return eof(in::readShortLe); }
      @Override public int readInt() throws EOFException { return eof(in::readInt); }
      @Override public int readIntLe() throws EOFException { return eof(in::readIntLe); }
      @Override public long readLong() throws EOFException { return eof(in::readLong); }
      @Override public long readDecimalLong() throws EOFException { return eof(in::readDecimalLong); }
      @Override public long readHexadecimalUnsignedLong() throws EOFException {
        return eof(in::readHexadecimalUnsignedLong);
      }
      @Override public void skip(long byteCount) { exec(() -> in.skip(byteCount)); }
      @Override public int select(Options options) { return call(() -> in.select(options)); }
      @Override public InputStream inputStream() { return in.inputStream(); }
      @Override public long read(Buffer sink, long byteCount) { return call(() -> in.read(sink, byteCount)); }
      @Override public int read(ByteBuffer dst) throws IOException { return in.read(dst); }
      @Override public Timeout timeout() { return in.timeout(); }
      @Override public boolean isOpen() { return in.isOpen(); }
      @Override public void close() { exec(in::close); }
    };
  }

  private interface IoAction {
    void run() throws IOException;
  }

  private interface IoCall<T> {
    T get() throws IOException;
  }

  private static void exec(IoAction action) {
    call(() -> {
      action.run();
      return null;
    });
  }

  private static <T> T call(IoCall<T> call) {
    try {
      return call.get();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** For the members that declare EOFException: that one passes, other I/O failures do not. */
  private static <T> T eof(IoCall<T> call) throws EOFException {
    try {
      return call.get();
    } catch (EOFException e) {
      throw e;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void execEof(IoAction action) throws EOFException {
    eof(() -> {
      action.run();
      return null;
    });
  }
}
