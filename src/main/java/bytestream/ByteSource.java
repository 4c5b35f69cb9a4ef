package bytestream;

import java.io.Closeable;

/**
 * A stream which bytes are read from.
 */
public interface ByteSource extends Closeable {
  long read(DataBuffer sink, long byteCount);

  StreamTimeout timeout();

  /**
   * Redeclared without throws IOException, so callers need not catch it.
   */
  @Override void close();
}
