package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/** Stand-in for com.google.firebase.perf.FirebasePerformance (Firebase Performance): makes traces. */
public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    /**
     * This needs no FirebaseApp, unlike the library's getInstance(), which fails when Firebase has
     * not been initialized.
     */
    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }
}
