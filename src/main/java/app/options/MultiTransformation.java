/*
 * Chains transformations so that each one's output feeds the next, recycling intermediate results
 * along the way. Their digest contributions are combined in the same order, so the chain acts as a
 * single cache-keyable transformation. Equality and hash follow the ordered list, so order
 * matters.
 */
package app.options;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;

/**
 * A transformation that applies several transformations in order and feeds all of their
 * individual {@link #updateDigest(MessageDigest)} methods into a single digest.
 */
public class MultiTransformation implements Transformation {

    private final Collection<Transformation> transformations;

    public MultiTransformation(Transformation... transformationCollection) {
        // An empty argument list is rejected with IllegalArgumentException.
        if (transformationCollection.length == 0) {
            throw new IllegalArgumentException(
                    "MultiTransformation must contain at least one Transformation");
        }

        // We know the transformations are ordered because we copy them into a List here.
        transformations = Arrays.asList(transformationCollection);
    }

    @Override
    public Resource transform(Context context, Resource resource, int width, int height) {
        Resource previous = resource;
        for (Transformation transformation : transformations) {
            Resource transformed = transformation.transform(context, previous, width, height);
            // Recycles only intermediates: the caller's input is never recycled, and neither is a
            // result that a step returned unchanged. Example with A then B: after B runs, A's
            // output is recycled unless B returned it.
            if (previous != null && !previous.equals(resource) && !previous.equals(transformed)) {
                previous.recycle();
            }
            previous = transformed;
        }
        return previous;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        for (Transformation transformation : transformations) {
            transformation.updateDigest(messageDigest);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MultiTransformation) {
            MultiTransformation other = (MultiTransformation) o;
            // List equality is ordered and element-wise, so A then B is not equal to B then A.
            return transformations.equals(other.transformations);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because both delegate to the same list.
        return transformations.hashCode();
    }
}
