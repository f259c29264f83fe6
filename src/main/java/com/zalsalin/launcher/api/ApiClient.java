package com.zalsalin.launcher.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * The public weather service. The system property weather.url points the app at another
     * server, such as the stand-in in stubs/server/weather.
     */
    private static final String BASE_URL = "https://api.openweathermap.org/data/2.5/";

    /**
     * The JSON names its fields in lower case with underscores (temp_min, temp_max).
     */
    public static WeatherService getClient() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("weather.url", BASE_URL))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()))
                .build()
                .create(WeatherService.class);
    }
}
