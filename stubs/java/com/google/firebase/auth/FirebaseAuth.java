// Stand-in for Firebase Auth, a sign-in service that can't run here: anonymous sign-in returns a
// real play-services Task that succeeds, unless a test has called setSignInFailure.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private Exception signInFailure;

    /**
     * Needs no FirebaseApp, unlike Firebase, which throws without one.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void setSignInFailure(Exception failure) {
        signInFailure = failure;
    }

    public Task<AuthResult> signInAnonymously() {
        if (signInFailure != null) {
            return Tasks.forException(signInFailure);
        }
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }
}
