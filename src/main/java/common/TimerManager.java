package common;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Holds the app's status code and the timers registered under an id, so they can be cancelled
 * together when the app is left.
 */
public class TimerManager {

    private static TimerManager instance;

    private int status;
    private final Map<Integer, Timer> timers = new HashMap<>();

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
     * Registers a timer under an id; a timer already held under that id is cancelled first.
     */
    public synchronized void put(int id, Timer timer) {
        Timer old = timers.put(id, timer);
        if (old != null && old != timer) {
            old.cancel();
        }
    }

    /**
     * Cancels the timer held under the id, or every timer when the id is -1.
     */
    public synchronized void cancel(int id) {
        if (id == -1) {
            for (Timer timer : timers.values()) {
                timer.cancel();
            }
            timers.clear();
            return;
        }
        Timer timer = timers.remove(id);
        if (timer != null) {
            timer.cancel();
        }
    }
}
