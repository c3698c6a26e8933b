/*
 * Realm migration hook that leaves the schema unchanged for any old and new version.
 */
package com.sollatec.smartobd.common

import io.realm.DynamicRealm
import io.realm.RealmMigration

class Migration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // No schema changes to migrate
    }
}
