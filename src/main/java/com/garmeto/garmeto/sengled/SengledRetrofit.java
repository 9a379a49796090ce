/*
 * Supplies the single Retrofit instance used for the Sengled API, built on a shared OkHttpClient.
 * Every request passes AuthInterceptor, which reloads the stored token from file and adds a bearer
 * Authorization header, so a token written by SengledClient takes effect on the next call without
 * rebuilding anything.
 */
package com.garmeto.garmeto.sengled;

import android.content.Context;

import com.garmeto.garmeto.core.AppConfig;
import com.garmeto.garmeto.model.api.AccessToken;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SengledRetrofit {

    private static Context appContext;
    private static Retrofit retrofit = null;
    /**
     * The logging runs as a network interceptor at BASIC level, writing only request and response
     * lines.
     */
    static OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new AuthInterceptor())
            .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .build();

    public SengledRetrofit(Context context) {
        appContext = context;
    }

    public static Retrofit getRetrofit() {
        // Built on the first call and reused afterwards, so the base URL and client stay fixed for
        // the life of the process.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.Sengled.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
        }
        return retrofit;
    }


    private static class AuthInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            // Runs for every call, including the token refresh, so that call also carries the
            // stored, possibly expired, bearer header.
            AccessToken accessToken = SengledClient.loadStoredAccessToken();
            if (accessToken != null) {
                Request.Builder builder = original.newBuilder()
                        .header("Authorization", accessToken.getTokenType() + " " + accessToken.getAccessToken())
                        .header("Content-type", "application/json");

                Request request = builder.build();
                return chain.proceed(request);
            } else {
                return chain.proceed(original);
            }
        }
    }

}
