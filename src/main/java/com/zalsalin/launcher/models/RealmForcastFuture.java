/*
 * Realm row for one forecast entry. The full constructor stamps timeUpdated with the current time
 * in milliseconds; the empty constructor leaves it 0.
 */
package com.zalsalin.launcher.models;

import io.realm.RealmObject;

public class RealmForcastFuture extends RealmObject{
    public float tempMin;
    public float tempMax;
    public long date;
    public String condition;
    public long timeUpdated;

    public RealmForcastFuture() {
    }

    public RealmForcastFuture(long date, float tempMin, float tempMax, String condition) {
        this.date = date;
        this.tempMin = tempMin;
        this.tempMax = tempMax;
        this.condition = condition;
        this.timeUpdated = System.currentTimeMillis();
    }
}
