/*
 * Realm row placing one package at a dock position; position is the primary key, so each position
 * holds one package.
 */
package com.zalsalin.launcher.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DockItem extends RealmObject {
    public String packageName;
    @PrimaryKey
    public int position;
    public DockItem(){}
    public DockItem(int position, String packageName) {
        this.position = position;
        this.packageName = packageName;
    }
}
