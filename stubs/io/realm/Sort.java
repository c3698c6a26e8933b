/*
 * Stand-in for io.realm.Sort (Realm Java), whose native library runs on Android only.
 */
package io.realm;

/**
 * No getValue() here, unlike Realm's Sort, which has one returning a boolean.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
