package common;

/**
 * Holds the app's status code: 1 while its screens run (the splash and every base screen set it),
 * 0 once the app's timed work is cancelled as the app is left.
 */
public class TimerManager {

    private static TimerManager instance;

    private int status;

    private TimerManager() {
    }

    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    /**
     * Cancels the app's timed work: -1 (all) as the app is left. The alarms stop with their
     * services (PrimaryActivity stops TimerService and its alarm next), so what remains is the
     * status.
     */
    public synchronized void cancel(int id) {
        if (id == -1) {
            status = 0;
        }
    }
}
