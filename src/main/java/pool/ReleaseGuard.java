/*
 * Flag a pooled object exposes so code can call throwIfReleased and get IllegalStateException once
 * the object is back in its pool. The private constructor lets only the nested implementation
 * subclass it, and setReleased is package-private, so only this package's pool code flips the
 * flag. The volatile field makes a release on one thread visible to checks on another.
 */
package pool;

public abstract class ReleaseGuard {

    private ReleaseGuard() {
    }

    public static ReleaseGuard create() {
        return new ReleaseGuardImpl();
    }

    abstract void setReleased(boolean released);

    public abstract void throwIfReleased();

    private static class ReleaseGuardImpl extends ReleaseGuard {

        private volatile boolean released;

        @Override
        public void setReleased(boolean isReleased) {
            this.released = isReleased;
        }

        @Override
        public void throwIfReleased() {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
