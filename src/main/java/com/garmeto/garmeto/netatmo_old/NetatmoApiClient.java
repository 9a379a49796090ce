package com.garmeto.garmeto.netatmo_old;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.garmeto.garmeto.core.AppConfig;

import java.io.IOException;

public class NetatmoApiClient {
    /**
     * Created on the first getRetrofit call and reused afterwards.
     */
    private static Retrofit retrofit = null;
    // Every request is sent with a form-encoded content type
    static OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    return chain.proceed(chain.request().newBuilder()
                            .header("content-type", "application/x-www-form-urlencoded")
                            .build());
                }
            })
            .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            .build();

    /**
     * All callers share this one instance and its single http client, fixed to the base URL in
     * AppConfig.Netatmo when first built.
     */
    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.Netatmo.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
        }

        return retrofit;
    }
}
