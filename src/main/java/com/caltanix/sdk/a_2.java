package com.caltanix.sdk;

/**
 * Told whether a write to the Nest API completed.
 */
public interface a_2 {
    void onSuccess();

    void onFailure(NestException exception);
}
