package bytestream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;

import okio.Buffer;
import okio.Okio;
import okio.Sink;
import okio.Source;
import okio.Timeout;

/** The JVM endpoints of {@link ByteStreams}: Okio's sinks and sources seen as ByteSink and ByteSource. */
final class JvmStreams {
  private JvmStreams() {
  }

  static ByteSink sink(OutputStream out) {
    return wrap(Okio.sink(out));
  }

  static ByteSink sink(Socket socket) throws IOException {
    return wrap(Okio.sink(socket));
  }

  static ByteSource source(InputStream in) {
    return wrap(Okio.source(in));
  }

  static ByteSource source(Socket socket) throws IOException {
    return wrap(Okio.source(socket));
  }

  static ByteSource source(File file) {
    try {
      return wrap(Okio.source(file));
    } catch (FileNotFoundException e) {
      throw new UncheckedIOException(e);
    }
  }

  static boolean isAndroidGetsocknameError(AssertionError e) {
    return Okio.isAndroidGetsocknameError(e);
  }

  static ByteSink appendingSink(File file, boolean append) {
    try {
      return wrap(Okio.sink(file, append));
    } catch (FileNotFoundException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The (mask, obj) pair is Kotlin's default-argument call: bit 0 of mask leaves append at false. */
  static ByteSink appendingSink(File file, boolean append, int mask, Object obj) {
    return appendingSink(file, (mask & 1) == 0 && append);
  }

  static ByteSink wrap(Sink sink) {
    return new ByteSink() {
      @Override
      public void write(Buffer source, long byteCount) {
        try {
          sink.write(source, byteCount);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }

      @Override
      public void flush() {
        try {
          sink.flush();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }

      @Override
      public Timeout timeout() {
        return sink.timeout();
      }

      @Override
      public void close() {
        try {
          sink.close();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    };
  }

  static ByteSource wrap(Source source) {
    return new ByteSource() {
      @Override
      public long read(Buffer sink, long byteCount) {
        try {
          return source.read(sink, byteCount);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }

      @Override
      public Timeout timeout() {
        return source.timeout();
      }

      @Override
      public void close() {
        try {
          source.close();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    };
  }

  static Sink unwrap(ByteSink sink) {
    return new Sink() {
      @Override
      public void write(Buffer source, long byteCount) {
        sink.write(source, byteCount);
      }

      @Override
      public void flush() {
        sink.flush();
      }

      @Override
      public Timeout timeout() {
        return sink.timeout();
      }

      @Override
      public void close() {
        sink.close();
      }
    };
  }

  static Source unwrap(ByteSource source) {
    return new Source() {
      @Override
      public long read(Buffer sink, long byteCount) {
        return source.read(sink, byteCount);
      }

      @Override
      public Timeout timeout() {
        return source.timeout();
      }

      @Override
      public void close() {
        source.close();
      }
    };
  }
}
