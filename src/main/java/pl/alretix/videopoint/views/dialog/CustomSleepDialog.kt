/*
 * Lets the user choose a custom sleep timer of 1 to 120 minutes on a slider and reports the
 * choice, in seconds, to a callback passed at creation. The header starts with a default text and
 * then shows the slider value as hours and minutes on every change. OK invokes the callback and
 * closes the dialog, while Cancel only closes it. Because the callback lives in a field instead of
 * the arguments, the dialog closes itself if it is recreated without it.
 */
package pl.alretix.videopoint.views.dialog

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.google.android.material.slider.Slider
import com.google.android.material.slider.Slider.OnChangeListener
import com.google.android.material.slider.Slider.OnSliderTouchListener
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.DialogSliderBinding
import pl.alretix.videopoint.views.fragment.ViewBindingDialogFragment

class CustomSleepDialog : ViewBindingDialogFragment<DialogSliderBinding>(), OnChangeListener,
    OnSliderTouchListener {

    /**
     * Set only by newInstance and not saved with the fragment state.
     */
    private lateinit var onSetTimer: (Long) -> Unit

    override fun onCreateBinding(
        inflater: LayoutInflater,
    ): DialogSliderBinding = DialogSliderBinding.inflate(inflater)

    override fun onBindingCreated(
        binding: DialogSliderBinding,
        savedInstanceState: Bundle?,
    ) {
        // Rebuilt by the system (rotation, restored process) without newInstance: nothing to report to.
        if (!::onSetTimer.isInitialized) return dismiss()
        binding.header.text = getString(R.string.sleep_custom_default_time)

        with(binding.slider) {
            addOnChangeListener(this@CustomSleepDialog)
            addOnSliderTouchListener(this@CustomSleepDialog)

            stepSize = 1f
            valueFrom = 1f
            valueTo = 120f
            // Starts at one hour, inside the 1 to 120 minute range.
            value = 60f
        }

        val dialog = requireDialog() as AlertDialog
        dialog.setOnShowListener {
            // Attached after show because the buttons do not exist before then. Overriding the
            // listener also stops the automatic dismiss, hence the explicit dismiss. For example,
            // 95 minutes is reported as 5700 seconds.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The slider is in minutes, the callback gets seconds
                onSetTimer.invoke(
                    (binding.slider.value * 60).toLong()
                )

                dismiss()
            }

            // The same override for Cancel closes the dialog without calling the callback.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                dismiss()
            }
        }
    }

    override fun onStartTrackingTouch(slider: Slider) {
        slider.isActivated = true
    }

    override fun onStopTrackingTouch(slider: Slider) {
        slider.isActivated = false
    }

    /**
     * 95 minutes gives 1 hour and 35 minutes with the hours format, 45 gives 0 hours and the
     * minutes-only format, and 120 gives 2 hours and 0 minutes.
     */
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        val hours = (value / 60).toLong()
        val minutes = value.toInt() % 60

        requireBinding().header.text =
            if (hours > 0)
                getString(R.string.sleep_custom_format_hours, hours, minutes)
            else
                getString(R.string.sleep_custom_format_minutes, minutes)
    }

    override fun onConfigDialog(
        builder: AlertDialog.Builder,
    ) {
        with(builder) {
            setPositiveButton(R.string.ok, null)
            // Both listeners are null, and the real handlers are set in onBindingCreated once the
            // dialog shows.
            setNegativeButton(R.string.cancel, null)
        }
    }

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.CUSTOM_SLEEP_DIALOG"

        /**
         * The only way to supply the callback, which is kept only in a field.
         */
        fun newInstance(
            onSetTimer: (Long) -> Unit,
        ): CustomSleepDialog = CustomSleepDialog().apply {
            this.onSetTimer = onSetTimer
        }
    }
}
