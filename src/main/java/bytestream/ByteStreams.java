package bytestream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Factory methods for byte sources and sinks. */
public abstract class ByteStreams {
  /** Returns a sink that writes to {@code out}. */
  public static final ByteSink sink(OutputStream out) {
    // Every factory here only delegates: JVM endpoints to JvmStreams, buffering and the null sink
    // to CommonStreams.
    return JvmStreams.sink(out);
  }

  /**
   * The socket variants declare IOException; the stream and file variants do not.
   */
  public static final ByteSource source(Socket socket) throws IOException {
    return JvmStreams.source(socket);
  }

  /**
   * Only forwards the AssertionError to JvmStreams for the check.
   */
  public static final boolean isAndroidGetsocknameError(AssertionError e) {
    return JvmStreams.isAndroidGetsocknameError(e);
  }

  public static final ByteSource source(File file) {
    return JvmStreams.source(file);
  }

  /** Returns a source that reads from {@code in}. */
  public static final ByteSource source(InputStream in) {
    return JvmStreams.source(in);
  }

  public static final BufferedByteSource bufferedSource(ByteSource source) {
    return CommonStreams.bufferedSource(source);
  }

  public static final BufferedByteSink bufferedSink(ByteSink sink) {
    return CommonStreams.bufferedSink(sink);
  }

  /**
   * mask and obj are passed through to JvmStreams unchanged.
   */
  public static ByteSink appendingSink(File file, boolean append, int mask, Object obj) {
    return JvmStreams.appendingSink(file, append, mask, obj);
  }

  /** Returns a sink that writes to {@code socket}. */
  public static final ByteSink sink(Socket socket) throws IOException {
    return JvmStreams.sink(socket);
  }

  public static final ByteSink appendingSink(File file, boolean append) {
    return JvmStreams.appendingSink(file, append);
  }

  public static final ByteSink nullSink() {
    return CommonStreams.nullSink();
  }
}
