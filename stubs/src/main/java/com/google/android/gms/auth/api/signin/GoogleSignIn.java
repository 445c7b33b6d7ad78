package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Sign-In's entry point (com.google.android.gms.auth.api.signin.GoogleSignIn),
 * reduced to sign-in, sign-out and the last signed-in account. It signs in a local account of this
 * device: its id is made once and kept, so signing in again returns the same user; there is no
 * photo. The signed-in state persists across restarts.
 */
public final class GoogleSignIn {
    private static final String STORE = "google_sign_in_stand_in";

    private GoogleSignIn() {
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static GoogleSignInAccount localAccount(String id) {
        // Unlike a real Google account, the email and names are fixed placeholders, with the email
        // built from the first eight characters of the id.
        return new GoogleSignInAccount(id, "player-" + id.substring(0, 8) + "@localhost", "Local Player", "Local", "Player", null);
    }

    /** Signs the local account in (the user picks it) and returns it. */
    public static GoogleSignInAccount signIn(Context context) {
        SharedPreferences store = store(context);
        String id = store.getString("id", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        store.edit().putString("id", id).putBoolean("signedIn", true).commit();
        return localAccount(id);
    }

    public static void signOut(Context context) {
        store(context).edit().putBoolean("signedIn", false).commit();
    }

    /** The signed-in account, or null when signed out. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        if (!store.getBoolean("signedIn", false)) {
            return null;
        }
        return localAccount(store.getString("id", ""));
    }
}
