/*
 * Builds a new Retrofit on each call, with bodies converted to and from plain strings. The base
 * URL must end with a slash.
 */
package com.galdemex.kits.galdemex.Remote;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitClient {
    public static Retrofit getClient(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(ScalarsConverterFactory.create()).build();
    }
}
