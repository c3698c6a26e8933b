/*
 * Starts the given frame animation when run, for delayed posting via Handler.
 */
package com.sollatec.smartobd.controller

import android.graphics.drawable.AnimationDrawable

internal class AcAnimationRunnable(private val frameAnimation: AnimationDrawable) : Runnable {

    override fun run() {
        frameAnimation.start()
    }
}
