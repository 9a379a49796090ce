/*
 * Receives the results of NetatmoClient's three asynchronous requests, one method for each kind of
 * result, with null meaning failure.
 */
package com.garmeto.garmeto.netatmo_old;

import com.garmeto.garmeto.netatmo_old.models.ApiResponse;
import com.garmeto.garmeto.netatmo_old.models.StatusResponse;
import com.garmeto.garmeto.netatmo_old.models.auth.AccessToken;

public interface NetatmoCallback {
    void onAccessToken( AccessToken accessToken);
    void onThermostatsData(ApiResponse apiResponse);
    void onSetThermPoint(StatusResponse statusResponse);
}
