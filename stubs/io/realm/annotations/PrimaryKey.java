/*
 * Stand-in for io.realm.annotations.PrimaryKey (Realm Java), whose native library runs on Android
 * only. Kept at run time: the in-memory Realm stand-in finds the key field through reflection.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
