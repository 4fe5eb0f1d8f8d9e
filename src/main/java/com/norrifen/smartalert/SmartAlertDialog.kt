/*
 * A modal alert dialog that shows one status visual (error, success, warning, custom image or
 * progress), a title, either a text message or a custom view, up to three buttons and an optional
 * "don't ask again" checkbox. Each setter stores its value in a field and, once onCreate has
 * inflated the layout and set dialogView, also pushes it into the views; onCreate replays every
 * stored value, so setters work before or after show. onStart plays the entry and status
 * animations, arms any auto-dismiss timer and can lock the orientation. Button, timer and cancel
 * paths go through dismissWithResult, whose out animation ends in the base cancel or dismiss, and
 * onDetachedFromWindow restores orientation and fires the dismiss listener.
 */
package com.norrifen.smartalert

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.Transformation
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import java.util.Locale

/**
 * cancelable and canceledOnTouchOutside go to the base dialog in init; lockOrientation makes
 * onStart lock and detach restore the activity orientation; colorFullIcon false tints the custom
 * image. One onClick serves all three buttons and the checkbox.
 */
class SmartAlertDialog @JvmOverloads constructor(
    context: Context,
    type: AlertStyle = AlertStyle.Normal,
    cancelable: Boolean = true,
    canceledOnTouchOutside: Boolean = false,
    private val lockOrientation: Boolean = false,
    private val colorFullIcon: Boolean = true
) : AppCompatDialog(context, R.style.ThemeAlertDialog), View.OnClickListener {

    /**
     * Loaded on first use and played on the whole dialog view in onStart.
     */
    private val modalInAnim: AnimationSet by lazy {
        AnimationLoader.load(context, R.anim.modal_in) as AnimationSet
    }
    private val modalOutAnim: AnimationSet by lazy {
        (AnimationLoader.load(context, R.anim.modal_out) as AnimationSet).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // no-op
                }

                override fun onAnimationEnd(animation: Animation) {
                    // Posting to the view's queue runs the close after this animation callback
                    // returns, not inside the animation pass.
                    dialogView!!.post {
                        // The super@ calls skip this class's overrides; calling cancel() here
                        // would re-enter dismissWithResult and loop. animatingOut is true only
                        // when the close began in the cancel() override.
                        if (animatingOut) {
                            super@SmartAlertDialog.cancel()
                        } else {
                            super@SmartAlertDialog.dismiss()
                        }
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {
                    // no-op
                }
            })
        }
    }
    /**
     * Fades the whole window: each frame sets window alpha to 1 minus the interpolated time, e.g.
     * 0.25 gives alpha 0.75. It is started on the button row only to get these frame callbacks,
     * and it leaves the window at alpha 0, which onStart resets.
     */
    private val overlayOutAnim: Animation by lazy {
        object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                this@SmartAlertDialog.window?.let {
                    val windowLayoutParams : WindowManager.LayoutParams = it.attributes
                    windowLayoutParams.alpha = 1 - interpolatedTime
                    it.attributes = windowLayoutParams
                }
            }
        }.apply {
            duration = 120
        }
    }
    private val errorInAnim: Animation? by lazy {
        AnimationLoader.load(context, R.anim.error_frame_in)
    }
    private val errorXInAnim: AnimationSet by lazy {
        AnimationLoader.load(context, R.anim.error_x_in) as AnimationSet
    }
    /**
     * Its first two child animations are split onto the left and right success masks in
     * applyAlertType.
     */
    private val successLayoutAnimSet: AnimationSet by lazy {
        AnimationLoader.load(context, R.anim.success_mask_layout) as AnimationSet
    }
    private val successBowAnim: Animation? by lazy {
        AnimationLoader.load(context, R.anim.success_bow_roate)
    }

    private var animatingOut: Boolean = false
    /**
     * Created by setAutoDismiss once the view exists; the runnable closes with result code 0 and
     * is removed whenever dismissWithResult runs, so a pending timer cannot start a second close.
     */
    private var autoDismissHandler: Handler? = null
    private val autoDismissRunnable = Runnable { dismissWithResult(0) }
    /**
     * Percent text is 100 * progress / maxProgress.
     */
    private var progress: Int = 0
    private var maxProgress: Int = 100
    private var titleText: CharSequence? = null
    private var messageText: CharSequence? = null
    private var customView: View? = null
    private var positiveText: CharSequence? = null
    private var negativeText: CharSequence? = null
    private var neutralText: CharSequence? = null
    private var customDrawable: Drawable? = null
    /**
     * -1 means no pending auto-dismiss; a positive value set before creation waits here until
     * onStart arms it.
     */
    private var autoDismissDelay: Long = -1
    private var indeterminate: Boolean = true
    private var dismissListener: ((SmartAlertDialog) -> Unit)? = null
    private var progressStepText: String? = null
    /**
     * 0 by default and for auto-dismiss, 1 positive, 2 negative, 3 neutral; cancel leaves the last
     * value.
     */
    private var resultCode: Int = 0
    private var dontAskEnabled: Boolean = false
    private var dontAskResetVisible: Boolean = false
    /**
     * An action returning false keeps the dialog open; a null action or true lets the click close
     * it.
     */
    private var positiveAction: ((SmartAlertDialog) -> Boolean)? = null
    private var negativeAction: ((SmartAlertDialog) -> Boolean)? = null
    private var neutralAction: ((SmartAlertDialog) -> Boolean)? = null
    private var dontAskAction: ((SmartAlertDialog, Boolean) -> Unit)? = null
    private var alertType: AlertStyle = type
    /**
     * Holds the activity's requested orientation from lockScreenOrientation; -1 equals
     * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private var savedOrientation: Int = -1

    /**
     * Null until onCreate; setters test it to decide whether to touch views. The lateinit views
     * below are assigned in onCreate and must not be read before it.
     */
    private var dialogView: View? = null
    private lateinit var smartErrorFrame: FrameLayout
    private lateinit var smartSuccessFrame: FrameLayout
    private lateinit var smartSuccessTick: SuccessTickView
    private lateinit var smartErrorX: ImageView
    private lateinit var smartSuccessLeftMask: View
    private lateinit var smartSuccessRightMask: View
    private lateinit var smartCustomImage: ImageView
    private lateinit var smartWarningFrame: FrameLayout
    private lateinit var smartProgressFrame: FrameLayout
    private lateinit var smartProgressBar: ProgressBar
    private lateinit var smartProgressPerCent: TextView
    private lateinit var smartTitleView: TextView
    private lateinit var smartMsgView: TextView
    private lateinit var smartContentView: FrameLayout
    private lateinit var smartDontAskChk: CheckBox
    private lateinit var smartDontAskLayout: LinearLayout
    private lateinit var smartButtonLayout: LinearLayout
    private lateinit var smartPositiveButton: Button
    private lateinit var smartNegativeButton: Button
    private lateinit var smartNeutralButton: Button

    init {
        cancelable?.let { setCancelable(it) }
        canceledOnTouchOutside?.let { setCanceledOnTouchOutside(it) }
    }

    companion object companion {
    }

    fun setPositiveButtonRes(resId: Int, action: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog {
        return setPositiveButton(context.getString(resId), action)
    }

    /**
     * Null or empty text hides the button but still stores the action. Before onCreate only the
     * fields change; onCreate calls this again with them. The negative and neutral setters below
     * follow the same rule.
     */
    fun setPositiveButton(text: CharSequence?, action: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog {
        positiveText = text
        positiveAction = action

        if (dialogView != null) {
            if (TextUtils.isEmpty(positiveText)) {
                smartPositiveButton.visibility = View.GONE
            } else {
                smartPositiveButton.visibility = View.VISIBLE
                smartPositiveButton.text = positiveText
            }
        }

        return this
    }

    fun setNegativeButtonRes(resId: Int, action: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog {
        return setNegativeButton(context.getString(resId), action)
    }

    fun setNegativeButton(text: CharSequence?, action: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog {
        negativeText = text
        negativeAction = action

        if (dialogView != null) {
            if (TextUtils.isEmpty(negativeText)) {
                smartNegativeButton.visibility = View.GONE
            } else {
                smartNegativeButton.visibility = View.VISIBLE
                smartNegativeButton.text = negativeText
            }
        }

        return this
    }

    fun setNeutralButtonRes(resId: Int, action: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog {
        return setNeutralButton(context.getString(resId), action)
    }

    fun setNeutralButton(text: CharSequence?, action: ((SmartAlertDialog) -> Boolean)? = null): SmartAlertDialog {
        neutralText = text
        neutralAction = action

        if (dialogView != null) {
            if (TextUtils.isEmpty(neutralText)) {
                smartNeutralButton.visibility = View.GONE
            } else {
                smartNeutralButton.visibility = View.VISIBLE
                smartNeutralButton.text = neutralText
            }
        }

        return this
    }

    // A negative result keeps the previous result code; animateOverlay makes the out animation end in cancel() instead of dismiss()
    private fun dismissWithResult(result: Int, animateOverlay: Boolean = false) {
        if (result >= 0) resultCode = result
        // Drops a pending auto-dismiss so it cannot fire during or after this close.
        autoDismissHandler?.removeCallbacks(autoDismissRunnable)

        // Must be set before the animations start, as modalOutAnim's end reads it to choose cancel
        // or dismiss.
        animatingOut = animateOverlay
        smartButtonLayout.startAnimation(overlayOutAnim)
        dialogView!!.startAnimation(modalOutAnim)
    }

    /**
     * fromCreate is true only from onCreate: the views are still in their layout state, so nothing
     * is reset and status animations are left to onStart. Otherwise all status frames are hidden
     * and their animations cleared before the new type is shown and animated. Normal matches the
     * else branch and leaves every frame hidden.
     */
    private fun applyAlertType(type: AlertStyle, fromCreate: Boolean) {
        alertType = type

        if (dialogView != null) {
            if (!fromCreate) {
                smartCustomImage.visibility = View.GONE
                smartErrorFrame.visibility = View.GONE
                smartSuccessFrame.visibility = View.GONE
                smartWarningFrame.visibility = View.GONE
                smartProgressFrame.visibility = View.GONE

                smartErrorFrame.clearAnimation()
                smartErrorX.clearAnimation()
                smartSuccessTick.clearAnimation()
                smartSuccessLeftMask.clearAnimation()
                smartSuccessRightMask.clearAnimation()
            }
            when (alertType) {
                AlertStyle.Error -> {
                    smartErrorFrame.visibility = View.VISIBLE
                }
                AlertStyle.Success -> {
                    smartSuccessFrame.visibility = View.VISIBLE
                    // The success mask resource must hold at least two animations, the left mask
                    // taking index 0 and the right index 1.
                    smartSuccessLeftMask.startAnimation(successLayoutAnimSet.animations[0])
                    smartSuccessRightMask.startAnimation(successLayoutAnimSet.animations[1])
                }
                AlertStyle.Warning -> {
                    smartWarningFrame.visibility = View.VISIBLE
                }
                AlertStyle.CustomImage -> {
                    // Shows the image only if a drawable is already stored; with none, the image
                    // stays hidden.
                    setCustomImage(customDrawable)
                }
                AlertStyle.Progress -> {
                    smartProgressFrame.visibility = View.VISIBLE
                }
                else -> {
                }
            }

            if(!fromCreate)
                playStatusAnimation()
        }
    }

    /**
     * A custom view wins over the message. The view gets MATCH_PARENT in both directions and must
     * not already have a parent, as ViewGroup.addView rejects such a child; removeAllViews drops
     * any earlier custom view first.
     */
    private fun updateContentView() {
        if (dialogView != null) {
            if (customView != null) {
                smartMsgView.visibility = View.GONE
                smartContentView.visibility = View.VISIBLE
                smartContentView.removeAllViews()
                smartContentView.addView(customView, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
            } else {
                smartContentView.visibility = View.GONE
                if (TextUtils.isEmpty(messageText)) {
                    smartMsgView.visibility = View.GONE
                } else {
                    smartMsgView.visibility = View.VISIBLE
                    smartMsgView.text = messageText
                }
            }
        }
    }

    /**
     * Only Error and Success animate; called from onStart on each show and after a type change.
     */
    private fun playStatusAnimation() {
        if (alertType == AlertStyle.Error) {
            smartErrorFrame.startAnimation(errorInAnim)
            smartErrorX.startAnimation(errorXInAnim)

        } else if (alertType == AlertStyle.Success) {
            smartSuccessTick.animateTick(findViewById(R.id.success_circle))
            smartSuccessRightMask.startAnimation(successBowAnim)
        }
    }

    fun setTitleRes(resId: Int): SmartAlertDialog {
        return setTitleText(context.getString(resId))
    }

    fun setTitleText(title: CharSequence?): SmartAlertDialog {
        titleText = title
        if (dialogView != null) {
            if (TextUtils.isEmpty(titleText)) {
                smartTitleView.visibility = View.GONE
            } else {
                smartTitleView.visibility = View.VISIBLE
                smartTitleView.text = titleText
            }
        }
        return this
    }

    /**
     * Before creation this only stores the delay; onStart calls it again with the stored value.
     * After arming, the field is reset to -1 so a later onStart does not arm it twice. Zero or
     * negative never arms. Example: setAutoDismiss(3000) before show posts the runnable 3000 ms
     * after onStart, closing with code 0.
     */
    fun setAutoDismiss(delayInMillis: Long): SmartAlertDialog {
        autoDismissDelay = delayInMillis

        if (delayInMillis > 0 && dialogView != null) {
            val handler = Handler()
            autoDismissHandler = handler
            handler.postDelayed(autoDismissRunnable, delayInMillis)

            autoDismissDelay = -1
        }
        return this
    }

    fun setCustomImage(drawable: Drawable?): SmartAlertDialog {
        customDrawable = drawable
        // A null drawable leaves the image view as it was.
        if (dialogView != null && customDrawable != null) {
            smartCustomImage.visibility = View.VISIBLE
            smartCustomImage.setImageDrawable(customDrawable)
            // A one-colour icon (colorFullIcon false) is drawn in the title's colour.
            if (!colorFullIcon) smartCustomImage.setColorFilter(smartTitleView.currentTextColor, PorterDuff.Mode.SRC_IN)
        }
        return this
    }

    /**
     * Message and custom view exclude each other: a non-null view clears the message, but passing
     * null does not bring a message back.
     */
    fun setCustomView(view: View?): SmartAlertDialog {
        customView = view
        if (customView != null) {
            messageText = null
        }
        updateContentView()
        return this
    }

    fun setProgressStep(stepDescription: String?): SmartAlertDialog {
        progressStepText = stepDescription
        // The step label is looked up on each call; null or empty hides it.
        dialogView?.apply {
            val desc = findViewById<TextView>(R.id.progressStep)
            if (TextUtils.isEmpty(progressStepText)) {
                desc.visibility = View.GONE
            } else {
                desc.visibility = View.VISIBLE
                desc.text = progressStepText
            }
        }
        return this
    }

    fun setOnDismissListener(listener: (SmartAlertDialog) -> Unit): SmartAlertDialog {
        dismissListener = listener
        return this
    }

    /**
     * Sets smartProgressBar to the chosen bar, its first assignment during onCreate, so the
     * progress setters depend on this having run. Then it reapplies max, progress and step to the
     * new bar, so switching modes keeps the values.
     */
    fun setIndeterminate(indeterminate: Boolean): SmartAlertDialog {
        this.indeterminate = indeterminate

        dialogView?.apply {
            val indeterminateBar = findViewById<View>(R.id.progressIndeterminate)!! as ProgressBar
            val determinateBar = findViewById<View>(R.id.progressDeterminateFrame)!!

            if (indeterminate) {
                smartProgressBar = indeterminateBar
                indeterminateBar.visibility = View.VISIBLE
                determinateBar.visibility = View.GONE
            } else {
                smartProgressBar = findViewById<ProgressBar>(R.id.progressDeterminate)
                indeterminateBar.visibility = View.GONE
                determinateBar.visibility = View.VISIBLE
            }

            setMaxProgress(maxProgress)
            setProgress(progress)
            setProgressStep(progressStepText)
        }

        return this
    }

    /**
     * The checkbox's own click calls the action with its checked state; resetEnabled only shows
     * the reset text.
     */
    fun setDontAsk(
        enabled: Boolean,
        resetEnabled: Boolean,
        action: ((SmartAlertDialog, Boolean) -> Unit)?
    ): SmartAlertDialog {
        dontAskEnabled = enabled
        dontAskResetVisible = resetEnabled
        dontAskAction = action

        if (dialogView != null) {
            smartDontAskLayout.visibility = if (enabled) View.VISIBLE else View.GONE

            val resetText = smartDontAskLayout.findViewById<View>(R.id.dont_ask_reset_text)
            resetText.visibility = if (dontAskResetVisible) View.VISIBLE else View.GONE
        }
        return this
    }

    /**
     * Unlike the other setters this is not chainable, and after creation it replays the status
     * animation.
     */
    fun setAlertType(alertType: AlertStyle) {
        applyAlertType(alertType, false)
    }

    fun setCustomImageRes(resId: Int): SmartAlertDialog {
        // API 21 and up use the theme-aware Context.getDrawable; older devices use the Resources
        // call.
        val drawable = if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(resId)
        } else {
            context.resources.getDrawable(resId)
        }
        return setCustomImage(drawable)
    }

    fun setMessageRes(resId: Int): SmartAlertDialog {
        return setMessageText(context.getString(resId))
    }

    fun setMessageText(text: CharSequence?): SmartAlertDialog {
        messageText = text
        // A non-null message clears any custom view; null leaves a custom view in place.
        if (messageText != null) {
            customView = null
        }
        updateContentView()
        return this
    }

    fun getResultCode(): Int {
        return resultCode
    }
    /**
     * Records the current requested orientation, then locks to the current one; with no activity
     * found from the context, nothing happens. onStart calls it on every show when lockOrientation
     * is set.
     */
    fun lockScreenOrientation() {
        val activity = ActivityContextKt.findActivity(context)
        if (activity != null) {
            savedOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    fun setMaxProgress(max: Int): SmartAlertDialog{
        maxProgress = max
        dialogView?.apply {
            smartProgressBar.max = maxProgress
            // "%1$.0f %%" rounds to a whole percent, e.g. progress 37 of max 50 gives 100.0 * 37 /
            // 50 = 74.0, shown as "74 %".
            smartProgressPerCent.text =
                    String.format(Locale.getDefault(), "%1$.0f %%", 100.0 * progress / maxProgress)
        }
        return this
    }

    fun setProgress(progress: Int) : SmartAlertDialog{
        this.progress = progress
        dialogView?.apply {
            // The qualified name reads the class field, not a View member of the apply receiver.
            smartProgressBar.progress = this@SmartAlertDialog.progress
            smartProgressPerCent.text =
                String.format(Locale.getDefault(), "%1$.0f %%", 100.0 * this@SmartAlertDialog.progress / maxProgress)
        }

        return this
    }
    /**
     * The base dialog routes back presses and outside touches through cancel(), so they also play
     * the out animation; -1 keeps the previous result code.
     */
    override fun cancel() {
        dismissWithResult(-1, true)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.negative_button) {
            // Running the action first lets it veto the close: false returns before any result
            // code is set.
            if (negativeAction?.invoke(this) == false) return
            dismissWithResult(2)
        } else if (v.id == R.id.positive_button) {
            if (positiveAction?.invoke(this) == false) return
            dismissWithResult(1)
        } else if (v.id == R.id.neutral_button) {
            if (neutralAction?.invoke(this) == false) return
            dismissWithResult(3)
        } else if (v.id == R.id.dont_ask_again_chk) {
         // The checkbox only reports its state; it never closes the dialog.
         dontAskAction?.invoke(this, smartDontAskChk.isChecked)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated without a parent; super.setContentView is needed because this class's
        // setContentView override means custom content.
        dialogView = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null)
        super.setContentView(dialogView)

        smartCustomImage = findViewById<View>(R.id.custom_image)!! as ImageView
        smartErrorFrame = findViewById<View>(R.id.error_frame)!! as FrameLayout
        smartErrorX = smartErrorFrame.findViewById<View>(R.id.error_x) as ImageView
        smartSuccessFrame = findViewById<View>(R.id.success_frame)!! as FrameLayout
        smartSuccessTick = smartSuccessFrame.findViewById<View>(R.id.success_tick) as SuccessTickView
        smartSuccessLeftMask = smartSuccessFrame.findViewById<View>(R.id.mask_left)
        smartSuccessRightMask = smartSuccessFrame.findViewById<View>(R.id.mask_right)
        smartWarningFrame = findViewById<View>(R.id.warning_frame)!! as FrameLayout
        smartTitleView = findViewById<View>(R.id.title_text)!! as TextView
        smartMsgView = findViewById<View>(R.id.content_text)!! as TextView
        smartContentView = findViewById<View>(R.id.content_view)!! as FrameLayout
        smartProgressFrame = findViewById<View>(R.id.progress_dialog)!! as FrameLayout
        smartProgressPerCent =  findViewById<TextView>(R.id.progressPerCent)!!
        smartDontAskLayout = findViewById<View>(R.id.dont_ask_again)!! as LinearLayout
        smartDontAskChk = findViewById<View>(R.id.dont_ask_again_chk)!! as CheckBox
        smartButtonLayout = findViewById<View>(R.id.buttons)!! as LinearLayout
        smartPositiveButton = findViewById<View>(R.id.positive_button)!! as Button
        smartNegativeButton = findViewById<View>(R.id.negative_button)!! as Button
        smartNeutralButton = findViewById<View>(R.id.neutral_button)!! as Button

        smartDontAskChk.setOnClickListener(this)
        smartPositiveButton.setOnClickListener(this)
        smartNegativeButton.setOnClickListener(this)
        smartNeutralButton.setOnClickListener(this)

        // Replays every stored setting in a fixed order: setIndeterminate must precede any
        // progress update, and applyAlertType runs last with fromCreate true. The image tint reads
        // the title colour before setTitleText runs.
        setCustomImage(customDrawable)
        setTitleText(titleText)
        setMessageText(messageText)
        setIndeterminate(indeterminate)
        setDontAsk(dontAskEnabled, dontAskResetVisible, dontAskAction)
        setPositiveButton(positiveText, positiveAction)
        setNegativeButton(negativeText, negativeAction)
        setNeutralButton(neutralText, neutralAction)
        applyAlertType(alertType, true)

        // Let the dialog take focus and the soft keyboard
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

    }

    /**
     * Restores the orientation from lockScreenOrientation, or -1 if it never found an activity.
     * The dismiss listener runs after the base detach on each close path.
     */
    override fun onDetachedFromWindow() {
        if (lockOrientation) {
            val activity = ActivityContextKt.findActivity(context)
            if (activity != null) {
                activity.requestedOrientation = savedOrientation
            }
        }

        super.onDetachedFromWindow()
        dismissListener?.invoke(this)
    }

    override fun onStart() {
        super.onStart()
        // Resets window alpha to 1, as a previous close's overlay fade left it at 0.
        window?.let { it.attributes = it.attributes.apply { alpha = 1f } }
        dialogView!!.startAnimation(modalInAnim)
        playStatusAnimation()
        // Arms a delay stored before show; a delay set after creation was already armed and reset
        // to -1.
        setAutoDismiss(autoDismissDelay)
        if(lockOrientation){
            lockScreenOrientation()
        }
    }

    /**
     * Routes the base content API into the custom content area; the dialog's own layout is set
     * once in onCreate.
     */
    override fun setContentView(view: View) {
        setCustomView(view)
    }

    /**
     * Routes the base title API into the dialog's own title view.
     */
    override fun setTitle(title: CharSequence?) {
        setTitleText(title)
    }
}
