package com.caltanix.sdk;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;

/**
 * Listens for a revoke of your app's authorization key.
 */
class AuthStateListener implements Firebase.AuthStateListener {
    private final NestListener.AuthListener mAuthListener;

    AuthStateListener(NestListener.AuthListener handler) {
        mAuthListener = handler;
    }

    @Override
    public void onAuthStateChanged(AuthData authData) {
        // Only null auth data triggers the callback. Non-null changes are ignored, and so is a
        // missing handler.
        if (authData == null) {
            // No auth data: authorization was revoked
            if (mAuthListener != null) {
                mAuthListener.onAuthRevoked();
            }
        }
    }
}
