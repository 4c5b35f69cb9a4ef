/*
 * Wraps a single non-null object as a resource that reports a size of 1, exposes the object's
 * runtime class and has nothing to release when recycled.
 */
package image.resource;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * Resource representing an object.
 */
public abstract class SimpleResource implements Resource {
  protected final Object data;

  public SimpleResource(Object data) {
    this.data = Preconditions.checkNotNull(data);
  }

  @Override
  public final int getSize() {
    return 1;
  }

  @Override
  public void recycle() {
    // Do nothing.
  }

  @Override
  public Class getResourceClass() {
    return data.getClass();
  }

  @Override
  public final Object get() {
    return data;
  }
}
