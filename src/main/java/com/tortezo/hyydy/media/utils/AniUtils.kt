/*
 * Converts dp values to pixels and runs one-shot linear ValueAnimators over Int or Float ranges.
 * Each animate call builds, configures and starts a fresh animator, passes every animated value to
 * onUpdate and calls onEnd once it finishes; the caller gets no handle to cancel it.
 */
package com.tortezo.hyydy.media.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.view.animation.LinearInterpolator

object AniUtils {

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: at density 1.5, 3dp gives 4.5 +
     * 0.5 = 5.
     */
    fun dp2px(context: Context, dipValue: Float): Int {
        val scale = context.resources.displayMetrics.density;
        return (dipValue * scale + 0.5f).toInt();
    }


    fun animate(
        from: Int,
        to: Int,
        onUpdate: (Int) -> Unit,
        onEnd: (() -> Unit)? = null,
        duration: Long = 200L
    ) {
        val ani = ValueAnimator()
        ani.duration = duration
        ani.interpolator = LinearInterpolator()
        ani.setIntValues(from, to)
        ani.addUpdateListener {
            // The cast holds because setIntValues makes the animator produce Int values.
            val value = it.animatedValue as Int
            onUpdate(value)
        }
        ani.addListener(object : Animator.AnimatorListener {

            override fun onAnimationRepeat(animator: Animator) {
            }

            // The other three callbacks are empty, so onEnd is the only lifecycle hook exposed.
            override fun onAnimationEnd(animator: Animator) {
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
        ani.start()
    }


    fun animate(
        from: Float,
        to: Float,
        onUpdate: (Float) -> Unit,
        onEnd: (() -> Unit)? = null,
        duration: Long = 200L
    ) {
        //属性动画
        val ani = ValueAnimator()
        ani.duration = duration
        ani.interpolator = LinearInterpolator()
        // Float twin of the Int version; setFloatValues makes the Float cast below hold.
        ani.setFloatValues(from, to)
        ani.addUpdateListener {
            val value = it.animatedValue as Float
            onUpdate(value)
        }
        ani.addListener(object : Animator.AnimatorListener {

            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
        ani.start()
    }
}
