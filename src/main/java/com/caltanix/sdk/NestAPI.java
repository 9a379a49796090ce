package com.caltanix.sdk;

import android.content.Context;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.garmeto.garmeto.core.AppConfig;

import java.util.ArrayList;

/**
 * The Nest API: one connection to the Nest Firebase database, authenticated with the account's
 * token, with listeners for its data and setters for thermostats and structures.
 */
public class NestAPI {
    private static NestAPI sInstance;

    private final Firebase mFirebaseRef;
    private final ArrayList<ValueEventListener> mListeners = new ArrayList<ValueEventListener>();
    private Firebase.AuthStateListener mAuthStateListener;

    public final ThermostatSetter thermostats;
    public final StructureSetter structures;

    private NestAPI() {
        // The Nest host is not a *.firebaseio.com one, so the client allows auth state listeners
        // only with an authentication server set, and only before the first Firebase use.
        Firebase.getDefaultConfig().setAuthenticationServer(AppConfig.Nest.FIREBASE_URL);
        mFirebaseRef = new Firebase(AppConfig.Nest.FIREBASE_URL);
        thermostats = new ThermostatSetter(mFirebaseRef);
        structures = new StructureSetter(mFirebaseRef);
    }

    /**
     * Must be called before getInstance().
     */
    public static void setAndroidContext(Context context) {
        Firebase.setAndroidContext(context);
    }

    public static synchronized NestAPI getInstance() {
        if (sInstance == null) {
            sInstance = new NestAPI();
        }
        return sInstance;
    }

    /**
     * Authenticates with the account's access token. After a success the listener is also told
     * when the authorization is revoked.
     */
    public void authWithToken(String token, final NestListener.AuthListener listener) {
        mFirebaseRef.authWithCustomToken(token, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                // A state listener is called at once with the current state, so it is added only
                // once authenticated; before that the null state would read as a revoke.
                mAuthStateListener = mFirebaseRef.addAuthStateListener(new AuthStateListener(listener));
                listener.onAuthSuccess();
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                listener.onAuthFailure(new NestException(firebaseError.getMessage()));
            }
        });
    }

    /**
     * Listens for all data; the listener gets the structures and thermostats on each change.
     */
    public void addGlobalListener(NestListener.GlobalListener listener) {
        ValueEventListener valueListener = new GlobalValueListener(listener);
        mListeners.add(valueListener);
        mFirebaseRef.addValueEventListener(valueListener);
    }

    /**
     * Stops the updates to a listener given to addGlobalListener.
     */
    public void removeGlobalListener(NestListener.GlobalListener listener) {
        for (ValueEventListener valueListener : new ArrayList<ValueEventListener>(mListeners)) {
            if (((GlobalValueListener) valueListener).mListener == listener) {
                mFirebaseRef.removeEventListener(valueListener);
                mListeners.remove(valueListener);
            }
        }
    }

    /**
     * Forgets the authentication, so the next user starts with a new token.
     */
    public void clearConfig() {
        mFirebaseRef.unauth();
    }

    public void removeAllListeners() {
        for (ValueEventListener valueListener : mListeners) {
            mFirebaseRef.removeEventListener(valueListener);
        }
        mListeners.clear();
        if (mAuthStateListener != null) {
            mFirebaseRef.removeAuthStateListener(mAuthStateListener);
            mAuthStateListener = null;
        }
    }
}
