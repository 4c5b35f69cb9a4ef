package bytestream;

import java.io.Closeable;

import okio.Buffer;
import okio.Timeout;

/**
 * A stream which bytes are read from.
 */
public interface ByteSource extends Closeable {
  long read(Buffer sink, long byteCount);

  Timeout timeout();

  /**
   * Redeclared without throws IOException, so callers need not catch it.
   */
  @Override void close();
}
