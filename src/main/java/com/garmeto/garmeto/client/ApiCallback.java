package com.garmeto.garmeto.client;

/**
 * Result of a MomitHttpClient call that the client parses itself: the parsed reply, or an error
 * text.
 */
public interface ApiCallback {

    void onError(String error);

    void onResponse(Object data);
}
