/*
 * Sets the inherited authentication server URL, after an assertUnfrozen check on the context.
 */
package com.firebase.client;

import com.firebase.client.core.Context;

public class AuthServerContext extends Context {

    public void setAuthenticationServer(String serverUrl) {
        assertUnfrozen();
        this.authenticationServer = serverUrl;
    }

}
