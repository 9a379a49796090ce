package com.caltanix.sdk;

/**
 * Told whether a write to the Nest API completed.
 */
public interface CompletionListener {
    void onSuccess();

    void onFailure(NestException exception);
}
