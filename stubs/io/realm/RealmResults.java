/*
 * Stand-in for io.realm.RealmResults (Realm Java), whose native library runs on Android only.
 * A read-only list of the stored objects a query found, in the query's order.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    /**
     * A fixed list: rows added or deleted after the query never show in it.
     */
    private final List<E> rows;

    RealmResults(RealmStore store, Class<E> clazz, List<E> rows) {
        this.store = store;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * Deletes exactly these rows from the Realm, which leaves these results empty. True when any
     * row was deleted.
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = store.deleteRows(clazz, rows);
        rows.clear();
        return deleted;
    }
}
