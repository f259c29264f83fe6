/*
 * Forecast series whose weatherList field is mapped by Gson from the JSON key "list". Each entry
 * carries a dt timestamp, min/max temperatures and weather "main" values.
 */
package com.zalsalin.launcher.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FutureForcast {

    @SerializedName("list")
    public List<WeatherList> weatherList = new ArrayList<>();

    public class WeatherList {
        public Integer dt;

        public Main main;

        public List<Weather> weather;
    }

    public class Main {
        public Float tempMin;
        public Float tempMax;
    }

    public class Weather {
        public String main;
    }
}
