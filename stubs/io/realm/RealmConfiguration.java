/*
 * Stand-in for io.realm.RealmConfiguration (Realm Java), whose native library runs on Android only.
 * It names the store a Realm opens: the app's files folder (from Realm.init) plus the file name.
 * The schema version and the encryption key are taken and have no effect, since the store lives
 * in memory with the one schema the model classes give it and no file to encrypt.
 */
package io.realm;

import java.io.File;

public class RealmConfiguration {

    static final String DEFAULT_REALM_NAME = "default.realm";

    private final File directory;
    private final String name;

    private RealmConfiguration(File directory, String name) {
        this.directory = directory;
        this.name = name;
    }

    /**
     * The path of the Realm file; the in-memory store is kept under it.
     */
    String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    public static class Builder {

        private final File directory;
        private String name = DEFAULT_REALM_NAME;

        public Builder() {
            directory = Realm.getFilesDir();
            if (directory == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        /**
         * Any number is taken here, negative included; Realm Java's builder rejects a negative
         * schema version.
         */
        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        /**
         * Any key is taken here, null or of any length; Realm Java's builder requires a 64-byte
         * key.
         */
        public Builder encryptionKey(byte[] key) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory, name);
        }
    }
}
