/*
 * Realm snapshot of current weather for one city. pos is the primary key and defaults to 1, and
 * neither constructor sets it, so new snapshots share key 1.
 */
package com.zalsalin.launcher.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmForcast extends RealmObject {
    @PrimaryKey
    int pos = 1;
    public String city;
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
}
