/*
 * Stand-in for Realm's RealmResults (see Realm in this folder): a list of the rows a query found.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private final Class<E> clazz;

    RealmResults(Class<E> clazz) {
        this.clazz = clazz;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        Comparator<E> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            Comparator<E> byField = Comparator.comparing(row -> (Comparable) Realm.read(row, fieldName));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? byField.reversed() : byField);
        }
        RealmResults<E> sorted = new RealmResults<>(clazz);
        sorted.addAll(this);
        sorted.sort(order);
        return sorted;
    }

    public boolean deleteAllFromRealm() {
        // No write transaction is needed here, unlike Realm, which throws outside one.
        Realm.delete(clazz, this);
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
