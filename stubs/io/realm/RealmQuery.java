/*
 * Stand-in for io.realm.RealmQuery (Realm Java), whose native library runs on Android only.
 * Conditions are combined with AND; sort and distinctValues apply, in the order called, to the
 * matching rows in table (insertion) order. Fields are named as declared in the model classes.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class RealmQuery<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<UnaryOperator<List<Object>>> orderings = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    /**
     * Only String, Boolean and Integer values can be compared here; Realm Java also has equalTo
     * for long, double, Date and other types.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addEqualTo(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addEqualTo(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addEqualTo(fieldName, value);
    }

    private RealmQuery<E> addEqualTo(final String fieldName, final Object value) {
        conditions.add(row -> Objects.equals(RealmStore.fieldValue(row, fieldName), value));
        return this;
    }

    /**
     * Orders by the field; null counts as the lowest value, so it comes last in DESCENDING order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(final String fieldName, final Sort sortOrder) {
        final Comparator<Object> ascending = (a, b) -> {
            Object x = RealmStore.fieldValue(a, fieldName);
            Object y = RealmStore.fieldValue(b, fieldName);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return ((Comparable) x).compareTo(y);
        };
        orderings.add(rows -> {
            List<Object> sorted = new ArrayList<>(rows);
            Collections.sort(sorted, sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending);
            return sorted;
        });
        return this;
    }

    /**
     * Keeps one row per value of the field: the first one in the current order.
     */
    public RealmQuery<E> distinctValues(final String fieldName) {
        orderings.add(rows -> {
            Set<Object> seen = new HashSet<>();
            List<Object> distinct = new ArrayList<>();
            for (Object row : rows) {
                if (seen.add(RealmStore.fieldValue(row, fieldName))) {
                    distinct.add(row);
                }
            }
            return distinct;
        });
        return this;
    }

    /**
     * The first matching row, or null when none matches.
     */
    public E findFirst() {
        List<Object> rows = run();
        return rows.isEmpty() ? null : clazz.cast(rows.get(0));
    }

    /**
     * Every matching row; empty, never null, when none matches.
     */
    public RealmResults<E> findAll() {
        List<E> results = new ArrayList<>();
        for (Object row : run()) {
            results.add(clazz.cast(row));
        }
        // The results are a snapshot of this run, unlike Realm Java's live results, which follow
        // later writes.
        return new RealmResults<>(store, clazz, results);
    }

    /**
     * The largest value of the numeric field among the matching rows, or null when there is none.
     */
    public Number max(String fieldName) {
        Number max = null;
        for (Object row : run()) {
            Number value = (Number) RealmStore.fieldValue(row, fieldName);
            if (value != null && (max == null || value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        return max;
    }

    private List<Object> run() {
        List<Object> rows = new ArrayList<>();
        for (Object row : store.rows(clazz)) {
            boolean matches = true;
            for (Predicate<Object> condition : conditions) {
                if (!condition.test(row)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                rows.add(row);
            }
        }
        for (UnaryOperator<List<Object>> ordering : orderings) {
            rows = ordering.apply(rows);
        }
        return rows;
    }
}
