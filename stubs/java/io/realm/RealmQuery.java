/*
 * Stand-in for Realm's RealmQuery (see Realm in this folder): conditions on the model's fields,
 * read by name.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(row -> Objects.equals(Realm.read(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, boolean value) {
        conditions.add(row -> Objects.equals(Realm.read(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        conditions.add(row -> ((Number) Realm.read(row, fieldName)).longValue() >= value);
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(clazz);
        // Found rows are the stored objects themselves and the results a snapshot, unlike Realm's
        // live results, so a row can be changed outside any transaction.
        for (E row : Realm.rows(clazz)) {
            if (conditions.stream().allMatch(condition -> condition.test(row))) {
                results.add(row);
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAll().sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }
}
