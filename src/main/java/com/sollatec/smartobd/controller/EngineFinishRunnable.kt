/*
 * Runs after the engine sweep to open the activity's next screen.
 */
package com.sollatec.smartobd.controller

internal class EngineFinishRunnable(val timer: EngineTimer) : Runnable {

    override fun run() {
        timer.activity.openNextActivity()
    }
}
