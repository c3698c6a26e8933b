/*
 * When run, moves the timer's splash activity on to the next screen.
 */
package com.sollatec.smartobd.controller

internal class CompanyNameFinishRunnable(val timer: CompanyNameTimer) : Runnable {

    override fun run() {
        timer.activity.openNextActivity()
    }

}
