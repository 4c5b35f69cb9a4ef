package common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the live screens. Base screens add themselves in onCreate and remove themselves in
 * onDestroy, so finishAll reaches only screens that are still open.
 */
public abstract class AppExiter {

    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every registered screen, newest first, and empties the registry.
     */
    public static synchronized void finishAll() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
