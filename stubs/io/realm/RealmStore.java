/*
 * Part of the stand-in for Realm Java (io.realm), whose native library runs on Android only: the
 * in-memory tables behind one Realm file. Each model class has a table whose rows are the stored
 * objects themselves, in insertion order. Fields are found by name through reflection.
 */
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    // One writer at a time, as in Realm; async transactions write from another thread.
    private final ReentrantLock writeLock = new ReentrantLock();
    // Rows and field values taken when the running transaction began, restored on cancel.
    private Map<Class<?>, List<Object>> snapshotRows;
    private Map<Object, Object[]> snapshotValues;

    private RealmStore() {
    }

    /**
     * The store of the Realm file at this path, empty when first opened.
     */
    static synchronized RealmStore forPath(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore();
            STORES.put(path, store);
        }
        return store;
    }

    // ---- transactions ----

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void beginTransaction() {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
        synchronized (this) {
            snapshotRows = new HashMap<>();
            snapshotValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                List<Field> fields = fieldsOf(table.getKey());
                snapshotRows.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (Object row : table.getValue()) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = read(fields.get(i), row);
                    }
                    snapshotValues.put(row, values);
                }
            }
        }
    }

    void commitTransaction() {
        synchronized (this) {
            snapshotRows = null;
            snapshotValues = null;
        }
        writeLock.unlock();
    }

    void cancelTransaction() {
        synchronized (this) {
            tables.clear();
            for (Map.Entry<Class<?>, List<Object>> table : snapshotRows.entrySet()) {
                List<Field> fields = fieldsOf(table.getKey());
                for (Object row : table.getValue()) {
                    Object[] values = snapshotValues.get(row);
                    for (int i = 0; i < values.length; i++) {
                        write(fields.get(i), row, values[i]);
                    }
                }
                tables.put(table.getKey(), table.getValue());
            }
            snapshotRows = null;
            snapshotValues = null;
        }
        writeLock.unlock();
    }

    // ---- rows ----

    /**
     * A copy of the table's row list (the rows are the stored objects), in table order.
     */
    synchronized List<Object> rows(Class<?> clazz) {
        List<Object> rows = tables.get(clazz);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    /**
     * Stores a copy of the object. A class with a @PrimaryKey field has the row with the same key
     * overwritten in place (it keeps its position); otherwise, or when no row has that key, the
     * copy is appended.
     */
    synchronized void insertOrUpdate(Object object) {
        Class<?> clazz = object.getClass();
        List<Object> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        Field primaryKey = primaryKeyOf(clazz);
        if (primaryKey != null) {
            Object key = read(primaryKey, object);
            for (Object row : rows) {
                if (Objects.equals(read(primaryKey, row), key)) {
                    copyFields(object, row);
                    return;
                }
            }
        }
        Object copy;
        try {
            copy = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a constructor without arguments", e);
        }
        copyFields(object, copy);
        rows.add(copy);
    }

    /**
     * Removes exactly these stored objects from the table.
     */
    synchronized boolean deleteRows(Class<?> clazz, List<?> objects) {
        List<Object> rows = tables.get(clazz);
        if (rows == null) {
            return false;
        }
        Map<Object, Boolean> doomed = new IdentityHashMap<>();
        for (Object object : objects) {
            doomed.put(object, Boolean.TRUE);
        }
        List<Object> kept = new ArrayList<>();
        for (Object row : rows) {
            if (!doomed.containsKey(row)) {
                kept.add(row);
            }
        }
        boolean deleted = kept.size() < rows.size();
        tables.put(clazz, kept);
        return deleted;
    }

    synchronized void delete(Class<?> clazz) {
        tables.remove(clazz);
    }

    synchronized void deleteAll() {
        tables.clear();
    }

    // ---- fields ----

    /**
     * The value of the named field of a row, looked up on its class and its superclasses.
     */
    static Object fieldValue(Object row, String fieldName) {
        for (Field field : fieldsOf(row.getClass())) {
            if (field.getName().equals(fieldName)) {
                return read(field, row);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + row.getClass().getSimpleName() + "'.");
    }

    private static Field primaryKeyOf(Class<?> clazz) {
        for (Field field : fieldsOf(clazz)) {
            if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The stored fields of a class and its superclasses: every field that is neither static nor
     * transient.
     */
    private static List<Field> fieldsOf(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        // Fields marked with Realm's @Ignore are still stored and restored here,
                        // because only static, transient and synthetic fields are skipped; Realm
                        // itself leaves @Ignore fields out of the stored object.
                        if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : fieldsOf(from.getClass())) {
            write(field, to, read(field, from));
        }
    }

    private static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object row, Object value) {
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
