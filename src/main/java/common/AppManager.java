package common;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.garrilin.smart.app.CrashActivity;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * App-wide start-up: installs the handler that turns an uncaught exception into the crash screen.
 */
public class AppManager implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "YT**AppManager";
    private static AppManager instance;

    private Application application;

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void init(Application application) {
        this.application = application;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Opens CrashActivity with the text for the user ("show") and the record to keep ("data"),
     * then ends this process; the crash screen runs in a new one and ends the app after its
     * count-down.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StringWriter stack = new StringWriter();
            ex.printStackTrace(new PrintWriter(stack));
            String data = "thread:" + thread.getName() + ",model:" + Build.MODEL + ",sdk:" + Build.VERSION.SDK_INT
                    + "\n" + stack;
            LogModel.e(TAG, data);
            Intent intent = new Intent(application, CrashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("show", application.getString(R.string.crash_info) + "\n" + ex);
            intent.putExtra("data", data);
            application.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
