/*
 * Gives the app one shared Retrofit instance for its server API. A static initializer builds the
 * OkHttp client when the class loads; that client adds JSON headers to every request and logs
 * traffic at the network level. getRetrofit then creates Retrofit on its first call with the
 * configured base URL, Gson conversion and that client, and returns the same instance afterwards.
 */
package com.garmeto.garmeto.api2;

import com.garmeto.garmeto.core.AppConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    // This contains our Retrofit instance for API access
    private static Retrofit retrofit = null;
    // HTTP client used by the Retrofit instance
    static OkHttpClient okHttpClient;

    static {
        try
        {
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {

                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            // header() replaces any value already set, so every request goes out
                            // with JSON Content-type and Accept even if a caller set other values.
                            Request request = chain.request().newBuilder()
                                    .header("Content-type", "application/json")
                                    .header("Accept", "application/json").build();

                            return chain.proceed(request);
                        }
                    })
                    .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                    .build();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared Retrofit instance, creating it on first call.
     *
     * @return the Retrofit instance
     */
    public static Retrofit getRetrofit() {
        // Built only on the first call; later calls return that same instance, so the base URL is
        // read once.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(AppConfig.Server.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
        }
        return retrofit;
    }
}
