/*
 * Drives the splash dashboard during a countdown. Each tick pushes the next gauge value from
 * SplashActivity.RANGE_VALUES, and fixed time windows turn the engine indicator green and start
 * the AC animation. On finish the gauge is set to 1.5, and EngineFinishRunnable opens the next
 * screen 1.5 s later.
 */
package com.sollatec.smartobd.controller

import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import com.sollatec.smartobd.R

internal class EngineTimer(val activity: SplashActivity, futureTime: Long, intervalTime: Long) : CountDownTimer(futureTime, intervalTime) {
    val totalTime: Long = 3800
    val halfTime: Double = totalTime * 0.5

    var index = 0

    var acSet: Boolean = false
        private set

    var engineSet: Boolean = false
        private set

    override fun onTick(millisUntilFinished: Long) {
        if (millisUntilFinished >= halfTime) {
        }
        // Matches ticks with 2.5 to 2.6 s left, about 1.2 s into the 3.8 s run that SplashActivity
        // creates.
        if (2500 <= millisUntilFinished && 2599 >= millisUntilFinished) {
            activity.engineImg!!.setImageResource(R.drawable.ic_solid_circle_green_24dp)
        }
        if (2000 <= millisUntilFinished && 2099>= millisUntilFinished) {
            activity.startAcImg()
        }

        Log.v("Splash", "onTick: millisUntilFinished=$millisUntilFinished index=$index TargetValue="+ activity.RANGE_VALUES + "[" + index + "]")
        activity.mGaugeView!!.setTargetValue(activity.RANGE_VALUES[index])

        // The index stops at the last slot, so later ticks repeat the final value instead of
        // reading past the end.
        if (index < activity.RANGE_VALUES.size - 1)
            index++
    }

    override fun onFinish() {

        activity.mGaugeView!!.setTargetValue(1.5f)

        val finishRunnable = EngineFinishRunnable(this)
        Handler().postDelayed(finishRunnable, 1500)
    }

}
