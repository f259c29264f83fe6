/*
 * Current weather data: a place name, a temperature in main, and weather descriptions, whose list
 * starts empty.
 */
package com.zalsalin.launcher.models;

import java.util.ArrayList;
import java.util.List;

public class Forcast {
    public String name;

    public Main main;

    public List<Weather> weather = new ArrayList<>();

    public class Main {
        public Double temp;
    }

    public class Weather {
        public String description;
    }
}
