/*
 * Stand-in for io.realm.RealmMigration (Realm Java), whose native library runs on Android only.
 */
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
