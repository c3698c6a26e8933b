/*
 * Checks ProductHelper and OBDDataPostHelper against rows written straight into the default Realm.
 * store and loggedIn each open a Realm instance and close it again around one transaction or one
 * query. Each test therefore writes rows, calls a helper singleton, then reads the table back. The
 * tests cover which logged-in user counts as current, what logout clears, how new reading ids are
 * chosen and what counts as offline data.
 */
package com.sollatec.smartobd.helper;

import com.sollatec.smartobd.model.OBDDataPostRequest;
import com.sollatec.smartobd.rlmModel.OBDDataPost;
import com.sollatec.smartobd.rlmModel.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the helpers that the screens and stealth mode rest on, on the Realm stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /**
     * All rows go in one transaction, and insertOrUpdate replaces a row whose primary key already
     * exists instead of failing on the duplicate.
     */
    private static void store(RealmModel... rows) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (RealmModel row : rows) {
                r.insertOrUpdate(row);
            }
        });
        realm.close();
    }

    /**
     * Only the id, login time and login flag vary between users. The master password is "secret"
     * plus the id, so a test can tell which user a helper read.
     */
    private static User user(String userId, long loginDateTime, boolean loggedIn) {
        return new User(userId, "Asha", "asha@example.com", "9876543210", "0", "", "KEY-7Q2", "1", "secret" + userId,
                "device", loginDateTime, loggedIn);
    }

    private static List<String> loggedIn() {
        Realm realm = Realm.getDefaultInstance();
        List<String> ids = new ArrayList<>();
        for (User user : realm.where(User.class).equalTo("isLoggedIn", true).findAll()) {
            ids.add(user.getUserId());
        }
        realm.close();
        return ids;
    }

    @Test
    public void latestLoginWins() {
        // Users 11 and 12 are logged in, and 13 has the latest time (5000) but is logged out. The
        // current user is therefore 12, the latest login among logged-in rows, not the latest
        // overall.
        store(user("11", 1000L, true), user("12", 3000L, true), user("13", 5000L, false));

        assertEquals("12", ProductHelper.INSTANCE.getUserId());
        assertEquals("secret12", ProductHelper.INSTANCE.getUserMasterPassword());
    }

    @Test
    public void logoutClearsOnlyTheLatestUser() {
        store(user("11", 1000L, true), user("12", 3000L, true));

        // Logout marks only user 12 (login 3000) as logged out, so 11 stays logged in and becomes
        // the current user.
        assertTrue(ProductHelper.INSTANCE.logoutUser());

        assertEquals(List.of("11"), loggedIn());
        assertEquals("11", ProductHelper.INSTANCE.getUserId());
    }

    @Test
    public void nextReadingIdIsMaxPlusOne() {
        // On an empty table this first row gets id 1. After a row with id 7 is stored directly,
        // the next one gets 7 + 1 = 8, not 2.
        OBDDataPostHelper.INSTANCE.addObject(new OBDDataPostRequest());
        OBDDataPost stored = new OBDDataPost();
        stored.setId(7);
        store(stored);

        OBDDataPostHelper.INSTANCE.addObject(new OBDDataPostRequest());

        Realm realm = Realm.getDefaultInstance();
        List<Integer> ids = new ArrayList<>();
        for (OBDDataPost post : realm.where(OBDDataPost.class).findAll()) {
            ids.add(post.getId());
        }
        realm.close();
        assertEquals(List.of(1, 7, 8), ids);
    }

    @Test
    public void offlineDataIsRowsWithUploadStatusZero() {
        OBDDataPost uploaded = new OBDDataPost();
        uploaded.setId(1);
        uploaded.setUploadStatus(1);
        store(uploaded);
        // A row with uploadStatus 1 alone does not count as offline data.
        assertFalse(OBDDataPostHelper.INSTANCE.isOfflineDataPresent());

        // The row that addObject stores is expected to count as offline, turning the answer true.
        OBDDataPostHelper.INSTANCE.addObject(new OBDDataPostRequest());

        assertTrue(OBDDataPostHelper.INSTANCE.isOfflineDataPresent());
    }
}
