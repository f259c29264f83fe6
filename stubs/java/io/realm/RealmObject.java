/*
 * Stand-in for Realm's RealmObject (see Realm in this folder): the base class of the models.
 */
package io.realm;

public abstract class RealmObject {
}
