package bytestream;

import java.io.Closeable;
import java.io.Flushable;

import okio.Buffer;
import okio.Timeout;

/**
 * A destination that bytes are written to.
 */
public interface ByteSink extends Closeable, Flushable {
  void write(Buffer source, long byteCount);

  @Override void flush();

  Timeout timeout();

  /**
   * Redeclared without throws IOException, so callers need not catch it.
   */
  @Override void close();
}
