/*
 * Abstract base exposing a read-only session token that starts null.
 */
package com.garmeto.garmeto.api2;

public abstract class BaseSession {

    private String token = null;

    public String getToken() {
        return token;
    }

}
