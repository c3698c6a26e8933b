/*
 * Starts the signal indicator's frame animation when run, so it can be posted with a delay.
 */
package com.sollatec.smartobd.controller

import android.graphics.drawable.AnimationDrawable

internal class SignalAnimationRunnable(private val frameAnimation: AnimationDrawable) : Runnable {

    override fun run() {
        frameAnimation.start()
    }
}
