/*
 * Host stand-in: the phone around the app under Robolectric, for the start and the tests. Its
 * launcher starts the manifest's MAIN/LAUNCHER activity; its system starts each screen the app
 * asks for (handing results back to the screen that asked), closes the screens that finish, stops
 * a screen that another full-screen screen covers and starts it again on return, sends the back
 * key through the screen's window, keeps the network on Wi-Fi or off, runs the services the app
 * starts and fires its alarms as time passes; its user answers the app's prompts (runtime
 * permissions, exact alarms, installing unknown apps) by allowing them, unless told to refuse a
 * permission. Intents for other apps (the package installer, a browser) are kept in `outside`.
 */
package host.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<Activity, Activity> askedBy = new IdentityHashMap<>();
    private final Map<Activity, Intent> startedWith = new IdentityHashMap<>();
    private final Map<Activity, Object> answered = new IdentityHashMap<>();
    private final Set<String> refused = new HashSet<>();
    private final Set<Activity> stopped = new HashSet<>();
    /** The permission groups the app asked for, in order (permissions joined by ","). */
    public final List<String> asked = new ArrayList<>();
    /** Intents the app sent to other apps (installer, browser). */
    public final List<Intent> outside = new ArrayList<>();
    /** Prints each screen it reaches, with its visible texts. */
    public boolean print;
    private Activity shown;

    public Phone() {
        online(true);
    }

    /** The user refuses these permissions when asked. */
    public Phone refuse(String... permissions) {
        refused.addAll(Arrays.asList(permissions));
        return this;
    }

    /** Wi-Fi on, or no network. */
    public void online(boolean on) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Taps the app's icon: the launcher activity starts as the first screen of a new task. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(main, null);
        return top();
    }

    /** The screen in front, or null. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Runs the app (its threads in real time, the main looper's clock along) until done holds. */
    public void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        for (long t = 0; t <= millis; t += 20) {
            step();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("still on " + describe(top()));
    }

    public void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 20000);
    }

    /** Waits until the screen in front is of the given class and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForScreen(Class<T> screen) throws InterruptedException {
        waitFor(() -> screen.isInstance(top()));
        return (T) top();
    }

    /** Android runs the services the app started: onCreate, then onStartCommand. */
    public void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Time passes: the alarms the app set go off. */
    public void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        step();
    }

    /** The user presses the back key: down, then up, through the screen's window. */
    public void back() {
        View window = top().getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        step();
    }

    /** One round: the main looper runs 20 ms, then started and finished screens and prompts. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            open(next, top());
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = screens.get(i);
            if (controller.get().isFinishing()) {
                close(controller);
            }
        }
        Activity top = top();
        if (top != null) {
            if (top != shown) {
                shown = top;
                if (print) {
                    System.out.println(describe(top));
                }
            }
            answerPermissions(top);
        }
    }

    /** Closes every screen still open, newest first. */
    public void closeAll() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = screens.remove(i);
            if (!stopped.remove(controller.get())) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent, Activity from) {
        if (intent.getComponent() == null) {
            system(intent, from);
            return;
        }
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                closeAll();
            }
            ActivityController<? extends Activity> below = top() == null ? null : screens.get(screens.size() - 1);
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            if (below != null && covers(controller.get())) {
                below.stop();
                stopped.add(below.get());
            }
            screens.add(controller);
            askedBy.put(controller.get(), from);
            startedWith.put(controller.get(), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        boolean front = screens.indexOf(controller) == screens.size() - 1;
        screens.remove(controller);
        boolean wasStopped = stopped.remove(activity);
        if (!wasStopped) {
            controller.pause();
        }
        ActivityController<? extends Activity> below = front && !screens.isEmpty()
                && screens.get(screens.size() - 1).get() == top() ? screens.get(screens.size() - 1) : null;
        if (below != null && stopped.remove(below.get())) {
            below.restart();
        }
        Activity caller = askedBy.remove(activity);
        ShadowActivity shadow = shadowOf(activity);
        if (caller != null && !caller.isFinishing()
                && (shadow.getResultCode() != Activity.RESULT_CANCELED || shadow.getResultIntent() != null)) {
            try {
                shadowOf(caller).receiveResult(startedWith.get(activity), shadow.getResultCode(), shadow.getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
        }
        startedWith.remove(activity);
        if (below != null) {
            below.resume();
        }
        if (!wasStopped) {
            controller.stop();
        }
        controller.destroy();
    }

    /** A screen covers the one below unless its theme makes it floating or translucent. */
    private static boolean covers(Activity activity) {
        TypedArray theme = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        boolean covers = !theme.getBoolean(0, false) && !theme.getBoolean(1, false);
        theme.recycle();
        return covers;
    }

    /** Screens of the system: the user allows exact alarms and installs from this app. */
    private void system(Intent intent, Activity from) {
        String action = String.valueOf(intent.getAction());
        if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
            return; // the prompt: answered in answerPermissions
        } else if (action.equals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
        } else if (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            if (from != null) {
                shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
            }
        } else {
            outside.add(intent);
        }
        if (print) {
            System.out.println("[system] " + action + (intent.getData() == null ? "" : " " + intent.getData()));
        }
    }

    private void answerPermissions(Activity top) {
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || answered.get(top) == request) {
            return;
        }
        answered.put(top, request);
        String[] permissions = request.requestedPermissions;
        asked.add(String.join(",", permissions));
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            boolean allow = !refused.contains(permissions[i]);
            if (allow) {
                shadowOf(app).grantPermissions(permissions[i]);
            } else {
                shadowOf(app).denyPermissions(permissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (print) {
            System.out.println("[permission] " + String.join(", ", permissions) + (refused.isEmpty() ? ": allowed" : ""));
        }
        ActivityController<? extends Activity> controller = screens.get(screens.size() - 1);
        controller.pause();
        top.onRequestPermissionsResult(request.requestCode, permissions, results);
        controller.resume();
    }

    /** The screen's class and the texts in view, then those of a dialog over it. */
    public static String describe(Activity activity) {
        if (activity == null) {
            return "(no screen)";
        }
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        StringBuilder out = new StringBuilder("[screen] " + activity.getClass().getName() + " " + texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            out.append(" [dialog] ").append(dialogTexts);
        }
        return out.toString();
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            if (value.isEmpty() && view instanceof EditText && text.getHint() != null) {
                value = "(" + text.getHint() + ")";
            }
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
