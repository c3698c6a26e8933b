/*
 * Starts the engine button's frame animation when run, so callers can post it with a delay.
 */
package com.sollatec.smartobd.controller

import android.graphics.drawable.AnimationDrawable

internal class EngineAnimationRunnable(private val frameAnimation: AnimationDrawable) : Runnable {

    override fun run() {
        frameAnimation.start()
    }
}
