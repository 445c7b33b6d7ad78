/*
 * Hands out one shared instance whose newTrace creates a named Firebase Performance trace; the
 * caller starts and stops the returned trace itself.
 */
package app.perf;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/**
 * Performance traces of the app (Firebase Performance).
 */
public class PerfMonitor {

    private static PerfMonitor instance;

    public static synchronized PerfMonitor getInstance() {
        if (instance == null) {
            instance = new PerfMonitor();
        }
        return instance;
    }

    public Trace newTrace(String name) {
        return FirebasePerformance.getInstance().newTrace(name);
    }
}
