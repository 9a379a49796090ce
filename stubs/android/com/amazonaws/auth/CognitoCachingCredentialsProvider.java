package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/**
 * Stand-in for the AWS SDK's Cognito credentials provider (a sign-in service reached over the
 * network): it hands out local credentials for the identity pool without any network call, for
 * the local S3 stand-in, which does not check them. Compiled with the app ahead of the AWS jar.
 */
public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

    private final String identityPoolId;
    private AWSCredentials credentials;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
    }

    @Override
    public AWSCredentials getCredentials() {
        if (credentials == null) {
            refresh();
        }
        return credentials;
    }

    @Override
    public void refresh() {
        credentials = new BasicAWSCredentials(identityPoolId, "local-secret");
    }
}
