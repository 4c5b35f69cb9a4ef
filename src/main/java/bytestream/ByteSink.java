package bytestream;

import java.io.Closeable;
import java.io.Flushable;

/**
 * A destination that bytes are written to.
 */
public interface ByteSink extends Closeable, Flushable {
  void write(DataBuffer source, long byteCount);

  @Override void flush();

  StreamTimeout timeout();

  /**
   * Redeclared without throws IOException, so callers need not catch it.
   */
  @Override void close();
}
