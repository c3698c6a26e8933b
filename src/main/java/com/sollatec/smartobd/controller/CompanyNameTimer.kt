/*
 * Counts down while typing out the splash activity's company name, then shows it whole and opens
 * the next screen 500 ms later.
 */
package com.sollatec.smartobd.controller

import android.os.CountDownTimer
import android.os.Handler

// Reveals the company name one more character on every tick.
internal class CompanyNameTimer(internal var activity: SplashActivity, futureTime: Long, intervalTime: Long) : CountDownTimer(futureTime, intervalTime) {
    var index = 0

    override fun onTick(millisUntilFinished: Long) {
        // Each tick grows the shown prefix by one, so the third tick shows characters 0 to 2.
        index++
        if (null != activity.companyNameTxt) {
            activity.companyNameTxt!!.text = activity.getCompanyName().substring(0, index)
        }
    }

    override fun onFinish() {
        if (null != activity.companyNameTxt)
            activity.companyNameTxt!!.text = activity.getCompanyName()

        val finishRunnable = CompanyNameFinishRunnable(this)
        Handler().postDelayed(finishRunnable, 500)
    }

}
