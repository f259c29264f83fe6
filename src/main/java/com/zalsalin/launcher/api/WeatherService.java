/*
 * Declares two Retrofit GET endpoints, "weather" and "forecast", each sending the query text as q
 * and a units value, and returning RxJava Observables of the parsed models.
 */
package com.zalsalin.launcher.api;

import com.zalsalin.launcher.models.Forcast;
import com.zalsalin.launcher.models.FutureForcast;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface WeatherService {

    @GET("weather")
    Observable<Forcast> getForcast(@Query("q") String query, @Query("units") String units);

    @GET("forecast")
    Observable<FutureForcast> getFutureForcast(@Query("q") String query, @Query("units") String units);
}
