package com.sollatec.smartobd.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsMessage
import android.text.TextUtils
import com.sollatec.smartobd.event.SMSReceivedEvent
import com.sollatec.smartobd.helper.BusProvider

class SMSBReceiver : BroadcastReceiver() {

    /**
     * Runs for every broadcast this receiver is registered for, and posts an event only when the
     * joined message text starts with the OTP prefix.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Get the SMS message.
        val bundle = intent.extras
        var msgs: Array<SmsMessage?>
        var strMessage = ""
        // With no extras there are no PDUs to read, so nothing is posted.
        if (bundle != null) {
            // Retrieve the SMS message received.
            val pdus = bundle["pdus"] as Array<Any>
            // Fill the msgs array.
            msgs = arrayOfNulls(pdus.size)
            // A long SMS arrives as several PDUs. Their bodies are joined in order so the prefix
            // check and the OTP see the whole text.
            for (i in msgs.indices) {
                // Check Android version and use appropriate createFromPdu.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If Android version M or newer:
                    val format = bundle.getString("format")
                    // From M onward the PDU must be decoded with the format the broadcast supplies
                    // alongside it.
                    msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                } else {
                    // If Android version L or older:
                    msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                }
                // Build the message to show.
                strMessage += msgs[i]?.messageBody
            }
            // Process the SMS here.
            if (!TextUtils.isEmpty(getOTPFromMessage(strMessage))) {
                BusProvider.getInstance().post(SMSReceivedEvent(getOTPFromMessage(strMessage)))
            }
        }
    }

    /**
     * Returns null unless the body starts with the prefix. Otherwise it returns the text after the
     * prefix minus the final character. For example, "Your OTP is SS-4821." gives "4821".
     */
    private fun getOTPFromMessage(smsBody: String): String? {
        return if (smsBody.startsWith("Your OTP is SS-")) {
            smsBody.subSequence("Your OTP is SS-".length, smsBody.length - 1).toString()
        } else {
            null
        }
    }
}
