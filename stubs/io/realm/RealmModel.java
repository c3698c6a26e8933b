/*
 * Stand-in for io.realm.RealmModel (Realm Java), whose native library runs on Android only.
 * Marker interface of the classes that the in-memory Realm stand-in stores.
 */
package io.realm;

public interface RealmModel {
}
