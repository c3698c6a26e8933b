/*
 * Stand-in for io.realm.RealmObject (Realm Java), whose native library runs on Android only.
 * The app names it only as a class literal (the Gson exclusion in RestAPIHelper).
 */
package io.realm;

/**
 * Empty here; Realm Java's RealmObject gives its subclasses isValid and deleteFromRealm.
 */
public abstract class RealmObject implements RealmModel {
}
