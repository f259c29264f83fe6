/*
 * Realm usage record keyed by package name, so there is at most one per app, counting how many
 * times it was opened and when last.
 */
package com.zalsalin.launcher.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ItemActivity extends RealmObject{
    @PrimaryKey
    public String packageName;
    public int timesOpened;
    public long lastOpened;
    public ItemActivity() {
    }

    public ItemActivity(String packageName, int timesOpened, long lastOpened) {
        this.packageName = packageName;
        this.timesOpened = timesOpened;
        this.lastOpened = lastOpened;
    }
}
