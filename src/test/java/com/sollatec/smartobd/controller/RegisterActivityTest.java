/*
 * Tests the registration screen against the test backend: per-field validation, the OTP dialog and
 * login, answers that arrive while the screen is paused or destroyed, and reading the OTP from an
 * incoming SMS. Each test begins with a stored product of type "user" and a stored vehicle, then
 * builds the activity; submit fills the four fields, clicks and returns their errors as one list
 * string. The backend records the SMS text it sends to each mobile number, and the tests read the
 * OTP from it. For the SMS path the file builds SMS_RECEIVED broadcasts from hand-encoded
 * SMS-DELIVER PDUs, so the app's receiver gets the same shape of intent the system would send.
 */
package com.sollatec.smartobd.controller;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.sollatec.smartobd.R;
import com.sollatec.smartobd.TestBackend;
import com.sollatec.smartobd.event.SMSReceivedEvent;
import com.sollatec.smartobd.helper.BusProvider;
import com.sollatec.smartobd.helper.ProductHelper;
import com.sollatec.smartobd.receiver.SMSBReceiver;
import com.sollatec.smartobd.rlmModel.Product;
import com.sollatec.smartobd.rlmModel.User;
import com.sollatec.smartobd.rlmModel.Vehicle;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import standin.backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static com.sollatec.smartobd.controller.EntryTestSupport.all;
import static com.sollatec.smartobd.controller.EntryTestSupport.shownDialog;
import static com.sollatec.smartobd.controller.EntryTestSupport.storeProduct;
import static com.sollatec.smartobd.controller.EntryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Ten digits, the length the mobile check accepts; the nine-digit variant below is refused.
     */
    private static final String MOBILE = "9876543210";

    private BackendServer server;
    private ActivityController<RegisterActivity> controller;
    private RegisterActivity activity;

    @Before
    public void open() throws Exception {
        server = TestBackend.get();
        storeProduct("user", null);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.insertOrUpdate(new Vehicle("Hyundai", "i20", "Petrol", "HYU-I20-P", "11", "", true)));
        realm.close();
        // The activity is built after the store is filled, so onCreate sees the product and
        // vehicle.
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // off the app's bus, which outlives the test
        controller.pause();
        EntryTestSupport.dismissLoading();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private String submit(String name, String mobile, String email, String password) {
        field(R.id.nameEdit).setText(name);
        field(R.id.mobileNoEdit).setText(mobile);
        field(R.id.emailIdEdit).setText(email);
        field(R.id.passwordEdit).setText(password);
        activity.findViewById(R.id.submitButton).performClick();
        List<String> errors = new ArrayList<>();
        for (int id : new int[]{R.id.nameEdit, R.id.mobileNoEdit, R.id.emailIdEdit, R.id.passwordEdit}) {
            // A field with no error contributes null, so the result reads like "[null, msg, msg,
            // msg]".
            errors.add(field(id).getError() == null ? null : field(id).getError().toString());
        }
        // The list's toString, "[a, b, c, d]", is compared with Arrays.asList(...).toString() in
        // the tests.
        return String.valueOf(errors);
    }

    private EditText registerAndWaitForOtpDialog() throws Exception {
        submit("Asha Rao", MOBILE, "asha@example.com", "secret1");
        // The dialog is created only after the server answers, so both a non-null dialog and
        // isShowing are required.
        waitFor("the OTP dialog", () -> activity.getOtpDialog() != null && activity.getOtpDialog().isShowing());
        return activity.getOtpDialog().findViewById(R.id.otpEditText);
    }

    @Test
    public void emptyFormShowsEachFieldError() {
        assertEquals(Arrays.asList(activity.getString(R.string.invalid_name_msg), activity.getString(R.string.invalid_mobile_no_msg),
                activity.getString(R.string.invalid_email_id_msg), activity.getString(R.string.invalid_password_msg)).toString(),
                submit("", "", "", ""));
        // No OTP text is recorded for the empty number, so nothing was sent.
        assertNull(server.lastSms(""));
    }

    @Test
    public void fieldChecksNeedTenDigitsAnAddressAndSixCharacters() {
        assertEquals(Arrays.asList(null, activity.getString(R.string.invalid_mobile_no_msg),
                activity.getString(R.string.invalid_email_id_msg), activity.getString(R.string.invalid_password_msg)).toString(),
                submit("Asha Rao", "987654321", "asha@example", "secre"));
        // The nine-digit number is refused before any SMS is sent to it.
        assertNull(server.lastSms("987654321"));
    }

    @Test
    public void registersAndRightOtpLogsInAfterWrongOne() throws Exception {
        EditText otpField = registerAndWaitForOtpDialog();
        // Stripping every non-digit leaves the OTP; for example, "OTP SS-482190" becomes "482190".
        String otp = server.lastSms(MOBILE).replaceAll("\\D", "");
        Dialog otpDialog = activity.getOtpDialog();

        // Changing the first digit (a 9 becomes 0, any other digit becomes 9) gives a code that
        // always differs, for example "482190" becomes "982190".
        otpField.setText((otp.charAt(0) == '9' ? "0" : "9") + otp.substring(1));
        otpDialog.findViewById(R.id.ok_btn_id).performClick();
        waitFor("the refusal", () -> shownDialog() != null);
        assertEquals("Error: Invalid OTP", shownDialog());
        // After the wrong code the dialog stays open for another try, and nobody is logged in.
        assertTrue(otpDialog.isShowing());
        assertTrue(!ProductHelper.INSTANCE.isUserLoggedIn());

        otpField.setText(otp);
        otpDialog.findViewById(R.id.ok_btn_id).performClick();
        // The screen finishing is the sign that the right code was accepted and the next screen
        // started.
        waitFor("the dashboard", activity::isFinishing);

        assertTrue(!otpDialog.isShowing());
        // The logged-in user must be the one registered with this mobile.
        assertEquals(MOBILE, all(User.class).stream().filter(User::isLoggedIn).findFirst().get().getMobile());
        // The product takes the code of the vehicle stored in setup.
        assertEquals("HYU-I20-P", all(Product.class).get(0).getVehicleCode());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // the dashboard starts; paused, it leaves the app's bus again
        Robolectric.buildActivity(DashboardActivity.class, next).setup().pause();
    }

    /**
     * The register answer that arrives while another app is in front still asks for the OTP; the
     * OTP answer that arrives after the screen is gone (turned, say) is dropped.
     */
    @Test
    public void answersArrivingWhilePausedOrAfterDestroy() throws Exception {
        // Submit and pause happen inside one locked block, so the register answer can only arrive
        // after the pause.
        synchronized (server) { // the stand-in answers once the screen is paused
            submit("Asha Rao", MOBILE, "asha@example.com", "secret1");
            controller.pause();
        }
        // The answer that arrives while paused still opens the OTP dialog, which the test waits
        // for before resuming.
        waitFor("the OTP dialog", () -> activity.getOtpDialog() != null && activity.getOtpDialog().isShowing());
        controller.resume();

        EditText otpField = activity.getOtpDialog().findViewById(R.id.otpEditText);
        otpField.setText(server.lastSms(MOBILE).replaceAll("\\D", ""));
        // The same lock keeps the OTP answer back until after destroy.
        synchronized (server) {
            activity.getOtpDialog().findViewById(R.id.ok_btn_id).performClick();
            controller.pause().stop().destroy();
        }
        // The main looper runs for 2000 ms so that the late answer is delivered and dropped.
        EntryTestSupport.runLooperFor(2000);

        // The dropped answer leaves no user logged in.
        assertTrue(!ProductHelper.INSTANCE.isUserLoggedIn());
        // the screen as it comes back
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
    }

    @Test
    public void otpSmsFillsOtpField() throws Exception {
        EditText otpField = registerAndWaitForOtpDialog();
        String sms = server.lastSms(MOBILE);

        // The broadcast is queued on the main looper; idle() runs the receiver and whatever it
        // posts.
        RuntimeEnvironment.getApplication().sendBroadcast(smsReceived(sms));
        shadowOf(getMainLooper()).idle();

        // The field holds exactly the digits of the SMS that was sent.
        assertEquals(sms.replaceAll("\\D", ""), otpField.getText().toString());
    }

    /**
     * The receiver joins the parts of a long SMS and passes on only the OTP of one that starts
     * with the prefix.
     */
    @Test
    public void smsReceiverPostsOnlyTheOtpOfAnOtpMessage() {
        // The anonymous subscriber records every event's data that the receiver posts on the
        // shared bus.
        List<String> posted = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void on(SMSReceivedEvent event) {
                posted.add(event.data);
            }
        };
        // The bus outlives the test, so finally unregisters the subscriber even if onReceive
        // throws.
        BusProvider.getInstance().register(subscriber);
        try {
            SMSBReceiver receiver = new SMSBReceiver();
            // This text contains the prefix but does not start with it, so nothing must be posted.
            receiver.onReceive(activity, smsReceived("Your meeting is at SS-10 today."));
            // Two parts of one message; only once joined do they hold the whole OTP.
            receiver.onReceive(activity, smsReceived("Your OTP is ", "SS-482190."));
        } finally {
            BusProvider.getInstance().unregister(subscriber);
        }
        // Exactly one post, holding only the digits.
        assertEquals(Arrays.asList("482190"), posted);
    }

    /**
     * The broadcast the system sends for an incoming SMS: one 3GPP SMS-DELIVER PDU per part.
     */
    private static Intent smsReceived(String... parts) {
        // One PDU per part, in order, all from the same sender.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = smsDeliverPdu("+919812345678", parts[i]);
        }
        // The "format" extra marks the PDUs as 3GPP (GSM) rather than 3GPP2.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    /**
     * An SMS-DELIVER PDU (3GPP TS 23.040) in the GSM 7-bit default alphabet, which matches ASCII
     * for letters, digits, space, '-' and '.'.
     */
    private static byte[] smsDeliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                      // no service centre address
        pdu.write(0x04);                      // SMS-DELIVER, no more messages to send
        // The '+' is dropped, and the length byte counts digits rather than octets: 12 for a
        // 12-digit number.
        String digits = sender.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91);                      // international number
        writeSemiOctets(pdu, digits);
        pdu.write(0x00);                      // protocol identifier
        pdu.write(0x00);                      // GSM 7-bit default alphabet
        writeSemiOctets(pdu, "25121519170000"); // service centre time stamp, time zone 0
        // One character is one septet, so text outside the shared letters, digits and punctuation
        // would be encoded wrongly; nothing checks this.
        pdu.write(text.length());             // user data length in septets
        // The septets are rounded up to whole bytes: 10 characters are 70 bits, and (70 + 7) / 8 =
        // 9 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Only the low 7 bits are kept.
            int septet = text.charAt(i) & 0x7f;
            int bit = i * 7;
            // The septet's low bits go into the current byte at the bit offset; the cast drops
            // whatever spills past bit 7.
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // At offset 0 or 1, all 7 bits fit in the current byte; above that, the rest goes into
            // the next byte. For example, i = 1 gives bit 7, so byte 0 takes one bit and byte 1
            // takes septet >> 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        pdu.write(packed, 0, packed.length);
        return pdu.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        // Two digits go into each octet, the first in the low nibble, and an odd count pads the
        // last high nibble with 0xF: "12345" becomes 0x21, 0x43, 0xF5.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | low);
        }
    }
}
