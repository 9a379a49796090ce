package com.caltanix.sdk;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

/**
 * Passes the outcome of a Firebase write on to an a_2 listener.
 */
class NestCompletionListener implements Firebase.CompletionListener {
    private final a_2 mListener;

    NestCompletionListener(a_2 listener) {
        mListener = listener;
    }

    @Override
    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
        // No error means the server accepted the write.
        if (firebaseError == null) {
            mListener.onSuccess();
        } else {
            mListener.onFailure(new NestException(firebaseError.getMessage()));
        }
    }
}
