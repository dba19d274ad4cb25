/*
 * Animates the gradient background of a FrameLayout by rewriting its GradientDrawable colors on
 * every frame of an endlessly reversing animator. The animation is built and started from init, so
 * it runs as soon as the view is constructed, and the attach and detach callbacks pause and resume
 * the stored animator.
 */
package co.cyrovio.flattimer.custom_object

import android.animation.ArgbEvaluator
import android.animation.TimeAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import co.cyrovio.flattimer.settings_theme.ThemePreferences
import co.cyrovio.flattimer.settings_theme.ThemeUtils

class GradientBackground @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    private var animator: ValueAnimator? = null

    init {
        startColorAnimation()
    }

    // A detached view pauses its animator, so the animation system no longer holds it, and
    // resumes it if it is attached again.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator?.resume()
    }

    override fun onDetachedFromWindow() {
        animator?.pause()
        super.onDetachedFromWindow()
    }

    fun startColorAnimation() {

        val prefs = ThemePreferences.themePrefs

        // Color.parseColor throws IllegalArgumentException if either string is not a color it
        // recognizes.
        val startColor = Color.parseColor(prefs.getRandomAccentColorCode(context))
        val endColor = Color.parseColor(ThemeUtils.getBackgroundColor(context))

        // Requires the view's background, as set from its XML attributes during construction, to
        // be a GradientDrawable; any other background makes this cast throw.
        val drawable: GradientDrawable = background as GradientDrawable
        val evaluator = ArgbEvaluator()
        // Shifts the gradient colors back and forth endlessly
        val animator = TimeAnimator.ofFloat(0.0f, 1.0f)
        // One sweep takes 1500 ms, and reverse mode plays each following sweep backward.
        animator.duration = 1500
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = TimeAnimator.REVERSE
        animator.addUpdateListener { animation ->
            val fraction = animation.animatedFraction
            val newStartColor = evaluator.evaluate(fraction, startColor, startColor) as Int
            val newCenterColor = evaluator.evaluate(fraction, endColor, startColor) as Int
            val newEndColor = evaluator.evaluate(fraction, startColor, endColor) as Int
            // The drawable gets three stops: startColor at both ends and an interpolated middle
            // color, which is endColor at fraction 0, halfway between the two at 0.5 and
            // startColor at 1.
            drawable.colors = intArrayOf(newStartColor, newCenterColor, startColor)
        }
        animator.start()
        // A later call replaces this reference with the new animator.
        this.animator = animator
    }
}
