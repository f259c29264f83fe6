package com.zalsalin.launcher.models;

import io.realm.RealmForcastRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmForcast extends RealmObject implements RealmForcastRealmProxyInterface {
    /**
     * Starts at 1 in every instance. Neither constructor sets it.
     */
    @PrimaryKey
    int pos = 1;
    public String city;
    /**
     * Stored as a whole number, so any fraction is lost before this.
     */
    public int temp;
    public String condition;
    public long timeUpdated;

    public RealmForcast() {
    }

    public RealmForcast(int temp, String city, String condition, long timeUpdated) {
        this.temp = temp;
        this.city = city;
        this.condition = condition;
        this.timeUpdated = timeUpdated;
    }

    public String realmGet$city() {
        return city;
    }

    public void realmSet$city(String value) {
        city = value;
    }

    public int realmGet$temp() {
        return temp;
    }

    public void realmSet$temp(int value) {
        temp = value;
    }

    public String realmGet$condition() {
        return condition;
    }

    public void realmSet$condition(String value) {
        condition = value;
    }

    public int realmGet$pos() {
        return pos;
    }

    public void realmSet$pos(int value) {
        pos = value;
    }

    public long realmGet$timeUpdated() {
        return timeUpdated;
    }

    public void realmSet$timeUpdated(long value) {
        timeUpdated = value;
    }
}
