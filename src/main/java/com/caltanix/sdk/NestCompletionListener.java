package com.caltanix.sdk;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

/**
 * Passes the outcome of a Firebase write on to a CompletionListener.
 */
class NestCompletionListener implements Firebase.CompletionListener {
    private final CompletionListener mListener;

    NestCompletionListener(CompletionListener listener) {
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
