/*
 * Stand-in for Firebase Crashlytics, which the package registries here don't serve.
 * The app only asks for the instance; it reports nothing anywhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    /**
     * No FirebaseApp is needed, unlike Crashlytics.
     */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
            Log.i("FirebaseCrashlytics", "getInstance");
        }
        return instance;
    }
}
