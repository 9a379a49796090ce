package com.garmeto.garmeto.netatmo_old;

import a.ab;
import a.t;
import a.w;

import c.m;

import java.io.IOException;

public class NetatmoApiClient {
    /**
     * Created on the first getRetrofit call and reused afterwards.
     */
    private static m retrofit = null;
    // Every request is sent with a form-encoded content type
    static w httpClient = new w.a_2()
            .a(new t() {
                @Override
                public ab a(t.a_2 chain) throws IOException {
                    return chain.a(chain.a().e()
                            .b("content-type", "application/x-www-form-urlencoded")
                            .b());
                }
            })
            .b(new a.b.a_2().a(a.b.a_2.a_3.BODY))
            .a();

    /**
     * All callers share this one instance and its single http client, fixed to the api.netatmo.com
     * base URL.
     */
    public static m getRetrofit() {
        if (retrofit == null) {
            retrofit = new m.a_2()
                    .a("https://api.netatmo.com")
                    .a(c.a.a.a_2.a())
                    .a(httpClient)
                    .a();
        }

        return retrofit;
    }
}
