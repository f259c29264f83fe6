/*
 * Stand-in for Realm's database (its core is a native Android library that cannot run off a
 * phone): one in-memory store shared by every instance and thread, with only the members this
 * app calls. Rows are detached copies; a class with a @PrimaryKey field keeps one row per key.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private boolean closed;

    public static Realm getDefaultInstance() {
        // Each call gives a new instance, unlike Realm, which hands back a reference-counted
        // instance per thread.
        return new Realm();
    }

    /** Write transactions are exclusive across threads, as in Realm. */
    public void beginTransaction() {
        // The reentrant lock lets a thread begin again before committing, unlike Realm, which
        // throws on a nested transaction.
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        WRITE_LOCK.unlock();
    }

    public void close() {
        closed = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * Neither an open write transaction nor an open instance is checked here, unlike Realm, which
     * throws without them; fields are copied shallowly, so lists and linked objects stay shared
     * with the caller.
     */
    public void insertOrUpdate(RealmObject object) {
        RealmObject row = copy(object);
        Field key = primaryKey(object.getClass());
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            if (key != null) {
                Object value = read(object, key);
                table.removeIf(existing -> Objects.equals(read(existing, key), value));
            }
            table.add(row);
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            insertOrUpdate(object);
        }
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        return copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    /** As in Realm, a closed instance can no longer copy its objects out. */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> rows(Class<E> clazz) {
        synchronized (TABLES) {
            return new ArrayList<>((List<E>) TABLES.getOrDefault(clazz, new ArrayList<>()));
        }
    }

    static void delete(Class<?> clazz, Collection<? extends RealmObject> rows) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(clazz);
            if (table != null) {
                table.removeIf(row -> rows.stream().anyMatch(deleted -> deleted == row));
            }
        }
    }

    static Object read(Object row, String fieldName) {
        for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return read(row, c.getDeclaredField(fieldName));
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'");
    }

    private static Object read(Object row, Field field) {
        try {
            field.setAccessible(true);
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        field.set(copy, field.get(object));
                    }
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A model needs a public no-argument constructor", e);
        }
    }
}
