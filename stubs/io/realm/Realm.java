/*
 * Stand-in for io.realm.Realm (Realm Java), whose native library runs on Android only. An
 * in-memory object store with the members the app calls. Each thread gets one reference-counted
 * instance per Realm file; the rows are kept in a RealmStore keyed by the file's path (the app's
 * files folder plus the configured name), so a new app with a new files folder starts empty.
 * Objects read back are the stored objects themselves, so changes made to them stay.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements no Closeable here, unlike Realm Java's Realm, so it cannot go in try-with-resources.
 */
public class Realm {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    // The open instance of each Realm file on the current thread.
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES = ThreadLocal.withInitial(HashMap::new);

    // Runs the execute part of async transactions, one after another, off the caller's thread.
    private static final ExecutorService ASYNC_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RealmAsyncTransaction");
        thread.setDaemon(true);
        return thread;
    });

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private int referenceCount;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forPath(configuration.getPath());
    }

    /**
     * Takes the files folder of the app, where Realm files live, and sets a default configuration
     * for "default.realm" there.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File getFilesDir() {
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * The current thread's instance of the default Realm file. Each call must be balanced by a
     * close(); the instance stays open until the last of them.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /**
     * Private here, while Realm Java has a public Realm.getInstance(RealmConfiguration) for
     * non-default files.
     */
    private static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> instances = THREAD_INSTANCES.get();
        Realm realm = instances.get(configuration.getPath());
        if (realm == null) {
            realm = new Realm(configuration);
            instances.put(configuration.getPath(), realm);
        }
        realm.referenceCount++;
        return realm;
    }

    /**
     * Balances one getDefaultInstance() on this thread. The last close closes the instance, and a
     * write transaction it left open is cancelled.
     */
    public void close() {
        if (referenceCount == 0) {
            return;
        }
        referenceCount--;
        if (referenceCount == 0) {
            if (store.isInTransaction()) {
                store.cancelTransaction();
            }
            THREAD_INSTANCES.get().remove(configuration.getPath());
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Runs the transaction and commits it before returning. If execute throws, everything it wrote
     * is rolled back and the exception is rethrown.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        store.beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.cancelTransaction();
            throw e;
        }
        store.commitTransaction();
    }

    /**
     * Runs execute on a background thread with that thread's own instance. After the commit,
     * onSuccess runs on this thread's Looper; if execute throws, the transaction is rolled back and
     * onError gets the exception on this thread's Looper.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        // Returns nothing here, whereas Realm Java returns a RealmAsyncTask that can cancel the
        // transaction.
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper."
                    + " Async transaction callbacks need a Looper thread.");
        }
        final Handler handler = new Handler(looper);
        ASYNC_EXECUTOR.execute(() -> {
            Realm backgroundRealm = getInstance(configuration);
            Throwable failure = null;
            backgroundRealm.store.beginTransaction();
            try {
                transaction.execute(backgroundRealm);
            } catch (Throwable e) {
                failure = e;
            }
            if (failure == null) {
                backgroundRealm.store.commitTransaction();
            } else {
                backgroundRealm.store.cancelTransaction();
            }
            backgroundRealm.close();

            final Throwable error = failure;
            if (error == null) {
                if (onSuccess != null) {
                    handler.post(onSuccess::onSuccess);
                }
            } else if (onError != null) {
                handler.post(() -> onError.onError(error));
            }
        });
    }

    /**
     * Stores a copy of the object; the object passed stays unmanaged. The row with the same
     * primary key is overwritten; a class without one gets a new row.
     */
    public void insertOrUpdate(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.insertOrUpdate(object);
    }

    /**
     * Removes every row of the class.
     */
    public void delete(Class<? extends RealmModel> clazz) {
        store.delete(clazz);
    }

    /**
     * Removes every row of every class.
     */
    public void deleteAll() {
        store.deleteAll();
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
