/*
 * Declares paired accessors for five fields: each realmGet$ method reads a field and its realmSet$
 * counterpart writes a value of the same type.
 */
package io.realm;

public interface RealmForcastRealmProxyInterface {
    public String realmGet$city();
    public void realmSet$city(String value);
    public int realmGet$temp();
    public void realmSet$temp(int value);
    public String realmGet$condition();
    public void realmSet$condition(String value);
    public int realmGet$pos();
    public void realmSet$pos(int value);
    /**
     * Unlike the int-typed temp and pos, timeUpdated is a long.
     */
    public long realmGet$timeUpdated();
    public void realmSet$timeUpdated(long value);
}
