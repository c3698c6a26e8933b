/*
 * A test screen for upstream messaging. The send button passes the typed text to
 * Utils.sendUpstreamData, tagged with a random number from 0 to 999, and logs the attempt in the
 * sent pane. Bus events for sent and received messages then add timestamped lines to the two
 * panes. The activity registers with the bus in onResume and unregisters in onPause, so events
 * posted while it is paused never reach these panes.
 */
package com.sollatec.smartobd.controller

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.squareup.otto.Subscribe
import com.sollatec.smartobd.R
import com.sollatec.smartobd.event.TestFCMReceivedEvent
import com.sollatec.smartobd.event.TestFCMSentEvent
import com.sollatec.smartobd.helper.BusProvider
import com.sollatec.smartobd.utils.Utils
import java.util.Random

class FCMTestActivity : AppCompatActivity() {

    /**
     * Set in initViews and read with !! by the click listeners and both bus handlers, so initViews
     * must run before any event can be handled.
     */
    var sentText: TextView? = null
    var receivedText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fcm_test)
        initViews()
    }

    fun initViews() {
        val sendEdit = findViewById<EditText>(R.id.editText)
        sentText = findViewById(R.id.sendTxt)
        receivedText = findViewById(R.id.receivedTxt)
        findViewById<Button>(R.id.clearButton).setOnClickListener {
            sentText!!.text = ""
            receivedText!!.text = ""
            sendEdit.setText("")
        }

        val random = Random()

        findViewById<Button>(R.id.sendButton).setOnClickListener {
            if (TextUtils.isEmpty(sendEdit.text)) {
                sendEdit.error = "Please enter message"
            } else {
                val text = sendEdit.text
                sendEdit.setText("")
                // The random tag in the "Send:" line can be matched by eye against later "Sent:"
                // lines for the same message.
                val randomNum = random.nextInt(1000)
                Utils.sendUpstreamData(randomNum, text.toString())
                sentText!!.text = sentText!!.text.toString() + "\n" + Utils.getCurrentDataTime("HH:mm:ss") + " Send: " + randomNum + "- " + text.toString()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        BusProvider.getInstance().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        BusProvider.getInstance().register(this)
    }

    @Subscribe
    fun onTestFCMSentEvent(messageEvent: TestFCMSentEvent) {
        // Wrapping the append in runOnUiThread means the TextView is only changed on the main
        // thread, whichever thread posted the event.
        runOnUiThread {
            sentText!!.text = sentText!!.text.toString() + "\n" + Utils.getCurrentDataTime("HH:mm:ss") + " Sent: " + messageEvent.data
        }
    }

    @Subscribe
    fun onTestFCMReceivedEvent(messageEvent: TestFCMReceivedEvent) {
        runOnUiThread {
            receivedText!!.text = receivedText!!.text.toString() + "\n" + Utils.getCurrentDataTime("HH:mm:ss") + " Recd: " + messageEvent.data
        }
    }
}
