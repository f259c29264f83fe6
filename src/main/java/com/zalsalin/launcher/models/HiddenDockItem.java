/*
 * Realm row marking a package as hidden. With no primary key, one package can have several rows;
 * the one-argument constructor sets hideOnAll false.
 */
package com.zalsalin.launcher.models;

import io.realm.RealmObject;

public class HiddenDockItem extends RealmObject {
    public String packageName;
    public boolean hideOnAll;
    public HiddenDockItem(){}

    public HiddenDockItem(String packageName, boolean hideOnAll) {
        this.packageName = packageName;
        this.hideOnAll = hideOnAll;
    }

    public HiddenDockItem(String packageName) {
        this.packageName = packageName;
        this.hideOnAll = false;
    }
}
