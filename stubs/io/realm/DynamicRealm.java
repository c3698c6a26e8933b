/*
 * Stand-in for io.realm.DynamicRealm (Realm Java), whose native library runs on Android only.
 * Only named as the parameter type of RealmMigration.migrate; the in-memory store has no schema
 * to migrate, so nothing ever creates one.
 */
package io.realm;

/**
 * Empty here; Realm Java's DynamicRealm reads and writes objects by class name.
 */
public final class DynamicRealm {

    private DynamicRealm() {
    }
}
