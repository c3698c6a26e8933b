/*
 * Splash screen that plays an engine-start sound, animates dashboard indicators and sweeps a
 * gauge, then opens ProductKeyActivity. onCreate builds a SoundPool, loads the sound and calls
 * initViews. initViews binds the views and schedules the sequence with Handler delays: first the
 * signal animation, then the sound and the engine button frames, then EngineTimer together with
 * the seat-belt light. EngineTimer reads the view fields and RANGE_VALUES on each tick and ends by
 * calling openNextActivity. The SoundPool lives from onCreate until onDestroy releases it.
 */
package com.sollatec.smartobd.controller

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.sollatec.smartobd.R
import com.sollatec.smartobd.helper.ProductHelper
import com.sollatec.smartobd.utils.Utils
import io.sule.gaugelibrary.GaugeView
import java.util.HashMap

class SplashActivity : AppCompatActivity() {

    /**
     * Internal so CompanyNameTimer can write the typed-out name; nullable because findViewById
     * returns null when the ID is absent, hence the null checks before each use.
     */
    internal var companyNameTxt: TextView? = null
    /**
     * EngineTimer sets its target value on every tick and once more when it finishes.
     */
    internal var mGaugeView: GaugeView? = null

    var startStopImg: ImageView? = null
    var startStopFromImg: ImageView? = null
    internal var engineImg: ImageView? = null
    private var acImg: ImageView? = null
    private var signalImg: ImageView? = null
    private var seatBeltImg: ImageView? = null

    var soundPool: SoundPool? = null
    /**
     * Key under which the loaded sample is stored in soundMap, and the sample ID passed to play
     * and unload.
     */
    val soundID = 1


    /**
     * Holds 36 gauge readings that climb from 0 to 6 and fall back to 1.5. EngineTimer reads one
     * per 90 ms tick, so the sweep takes about 35 × 90 = 3.15 s and then rests on the final 1.5.
     */
    val RANGE_VALUES = floatArrayOf(0f, 0.5f, 1f, 1.5f, 2f, 2.3f, 2.6f, 3f, 3.3f, 3.6f, 4f, 4.3f, 4.6f, 5f, 5.3f, 5.6f, 5.8f, 6f, 5.8f, 5.6f, 5.3f, 5f, 4.6f, 4.3f, 4f, 3.6f, 3.3f, 3f, 2.7f, 2.4f, 2.2f, 2f, 1.9f, 1.7f, 1.5f, 1.5f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // SoundPool.Builder exists from Lollipop on; older devices use the constructor, with one
        // stream on the music stream.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            soundPool = SoundPool.Builder().build()
        } else {
            soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 100)
        }

        val soundMap = HashMap<Int, Int>()

        // load returns a sample ID, which is stored in soundMap under soundID.
        soundMap[soundID] = soundPool!!.load(this, R.raw.start_car, 1)

        initViews()

    }

    private fun initViews() {

        startStopFromImg = findViewById(R.id.startStopFromImg)
        startStopImg = findViewById(R.id.startStopImg)
        acImg = findViewById(R.id.acImg)
        engineImg = findViewById(R.id.engineImg)
        seatBeltImg = findViewById(R.id.seatBeltImg)
        signalImg = findViewById(R.id.signalImg)

        mGaugeView = findViewById(R.id.gaugeView)

        companyNameTxt = findViewById(R.id.companyNameTxt)
        if (null != companyNameTxt)
            companyNameTxt!!.text = Utils.getSmallCapsString(resources.getString(R.string.powered_by_company_name))

        var appTxt = findViewById(R.id.appTxt) as TextView
        appTxt.text = Utils.getSmallCapsString(resources.getString(R.string.app_name))


        if (null != startStopImg) {
            // Each tap flips the image's selected state.
            startStopImg!!.setOnClickListener {
                startStopImg!!.isSelected = !startStopImg!!.isSelected
            }
        }

        // The sound plays at 1.9 s; the engine frames start 0.5 s later, because
        // startEngineAnimation posts its own delay.
        Handler().postDelayed({
            startEngineAnimation()
            playSound()
        }, 1900)

        // The 3.8 s EngineTimer started here ends near 6 s, and its finish opens the next screen
        // about 1.5 s after that.
        Handler().postDelayed({
            mTimer.start()
            seatBeltImg!!.setImageResource(R.drawable.ic_solid_circle_green_24dp)
        }, 2200)

        startSignalLoadingImg()

        val scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_in)
        if (null != companyNameTxt)
            companyNameTxt!!.startAnimation(scaleAnimation)

    }

    private fun performStartStopAnimation() {

        playSound()

        val alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeoutalpha)
        val animation = AnimationUtils.loadAnimation(this, R.anim.scale_in_out)
        if (null != startStopFromImg)
            startStopFromImg!!.startAnimation(alphaAnimation)
        if (null != startStopImg)
            startStopImg!!.startAnimation(animation)
        if (null != startStopFromImg && null != startStopFromImg!!.animation)
            startStopFromImg!!.animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    if (null != startStopFromImg)
                        startStopFromImg!!.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation?) {
                    if (null != startStopFromImg)
                        startStopFromImg!!.visibility = View.INVISIBLE
                }

                override fun onAnimationRepeat(animation: Animation?) {

                }
            })

    }

    private val mTimer = EngineTimer(this, 3800, 90)

    private val mProgressBarTimer = object : CountDownTimer(2000, 500) {

        override fun onTick(millisUntilFinished: Long) {

            if ( millisUntilFinished < 1500 ) {
            } else if ( millisUntilFinished == 1500.toLong()  ) {
            } else {

            }
        }

        override fun onFinish() {
            startEngineAnimation()
            mTimer.start()
            playSound()
            seatBeltImg!!.setImageResource(R.drawable.ic_solid_circle_green_24dp)
        }
    }

    private val mCompanyNameTimer = CompanyNameTimer(this, ((getCompanyName().length + 1) * 100).toLong(), 100)


    /**
     * Passes "data" = true only when a non-empty OBD key is stored; TextUtils.isEmpty also treats
     * null as empty. finish() removes the splash from the back stack.
     */
    internal fun openNextActivity() {
        val intent = Intent()
        intent.setClass(this, ProductKeyActivity::class.java)
        if (TextUtils.isEmpty(ProductHelper.getObdKey())) {
            intent.putExtra("data", false)
        } else {
            intent.putExtra("data", true)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Scales playback to the music stream's current level, so 6 of 15 gives 0.4 on both channels.
     * The sample plays once at normal rate.
     */
    private fun playSound() {
        val audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        val volume = actualVolume / maxVolume

        if (null != soundPool)
            soundPool!!.play(soundID, volume, volume, 1, 0, 1f)
    }

    /**
     * Called by EngineTimer; it sets the AC frame list as the background and starts it 500 ms
     * later.
     */
    internal fun startAcImg() {
        acImg!!.setBackgroundResource(R.drawable.ac_animation)
        val frameAnimation = acImg!!.background as AnimationDrawable

        val animationRunnable = AcAnimationRunnable(frameAnimation)
        Handler().postDelayed(animationRunnable, 500)
    }

    /**
     * Same pattern for the signal indicator; it is called from initViews, so these frames start
     * about 0.5 s after setup.
     */
    private fun startSignalLoadingImg() {
        signalImg!!.setBackgroundResource(R.drawable.center_signal_animation)
        val frameAnimation = signalImg!!.background as AnimationDrawable

        val animationRunnable = SignalAnimationRunnable(frameAnimation)
        Handler().postDelayed(animationRunnable, 500)
    }


    /**
     * Needs startStopImg's background, set by the layout, to already be an AnimationDrawable;
     * otherwise the cast throws.
     */
    private fun startEngineAnimation() {
        val frameAnimation = startStopImg!!.background as AnimationDrawable

        val animationRunnable = EngineAnimationRunnable(frameAnimation)
        Handler().postDelayed(animationRunnable, 500)

    }

    /**
     * Unloads the sample. onDestroy then releases the pool and nulls the field, so playSound skips
     * playback after that.
     */
    override fun onStop() {
        super.onStop()
        soundPool!!.unload(soundID)
    }

    override fun onDestroy() {
        soundPool?.release()
        soundPool = null
        super.onDestroy()
    }

    /**
     * Returns a fixed two-line text; CompanyNameTimer's prefixes and final text come from it.
     */
    internal fun getCompanyName(): String {
        return "Powered By,\nNorthwind Devices Co., Exampleton"
    }
}
