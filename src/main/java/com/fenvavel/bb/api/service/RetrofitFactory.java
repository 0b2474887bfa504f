/*
 * Builds Retrofit services for the public and private APIs. Each factory call creates a new
 * OkHttpClient whose interceptor stamps every request with a client version tag and a client id
 * header. Both take the base URL and the Gson converter from buildRetrofit.
 */
package com.fenvavel.bb.api.service;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {


    public static PublicApi createPublicApi(Context context) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // addHeader appends, so a request that already has these headers would carry them
                // twice.
                Request resultRequest = request.newBuilder()
                        .addHeader("Client-Version-Tag", "1.0.2")
                        .addHeader("Client", "android_exchange_beta")
                        .build();
                return chain.proceed(resultRequest);
            }
        });

        // Each call builds a separate client with its own connection pool, so a service is meant
        // to be created once and kept, as MainActivity does.
        return buildRetrofit()
                .client(httpClient.build())
                .build()
                .create(PublicApi.class);
    }

    public static PrivateApi createPrivateApi(Context context, final String apiKey) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Request resultRequest = request.newBuilder()
                        .addHeader("Client-Version-Tag", "1.0.2")
                        .addHeader("Client", "android_exchange_beta")
                        .build();
                return chain.proceed(resultRequest);
            }
        });

        return buildRetrofit()
                .client(httpClient.build())
                .build()
                .create(PrivateApi.class);
    }

    /**
     * Retrofit requires the base URL to end in "/". Relative paths such as "v2/markets" then
     * resolve under its "api/" segment, while a path starting with "/" would drop that segment.
     */
    private static Retrofit.Builder buildRetrofit() {
        return new Retrofit.Builder()
                // The system property "fenvavel.api.url" points the app at another server, e.g. a local one.
                .baseUrl(System.getProperty("fenvavel.api.url", "https://exchange.example/api/"))
                .addConverterFactory(GsonConverterFactory.create());
    }
}
