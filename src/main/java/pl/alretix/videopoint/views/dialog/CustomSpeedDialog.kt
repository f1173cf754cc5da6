/*
 * Shows a slider for picking a playback speed from 0.5 to 3.0 and passes the result to a callback
 * given at creation. newInstance puts the starting speed into the fragment arguments and keeps the
 * callback in a field, and onBindingCreated needs both, so the dialog has to be created through
 * newInstance. The header follows the thumb while it moves, but the callback runs only when the
 * finger lifts.
 */
package pl.alretix.videopoint.views.dialog

import android.os.Bundle
import android.view.LayoutInflater
import com.google.android.material.slider.Slider
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.DialogSliderBinding
import pl.alretix.videopoint.views.fragment.ViewBindingDialogFragment

class CustomSpeedDialog : ViewBindingDialogFragment<DialogSliderBinding>(), Slider.OnChangeListener, Slider.OnSliderTouchListener {

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.CUSTOM_SPEED_DIALOG"

        private const val KEY_SPEED = ".key.SPEED"

        /**
         * The arguments survive recreation, but the lambda lives only in this instance.
         */
        fun newInstance(speed: Float, onSpeedSet: (Float) -> Unit): CustomSpeedDialog {
            return CustomSpeedDialog().apply {
                arguments = Bundle().apply {
                    putFloat(KEY_SPEED, speed)
                }
                this.onSpeedSet = onSpeedSet
            }
        }
    }

    private lateinit var onSpeedSet: (Float) -> Unit

    override fun onCreateBinding(inflater: LayoutInflater): DialogSliderBinding {
        return DialogSliderBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: DialogSliderBinding, savedInstanceState: Bundle?) {
        // Rebuilt by the system (rotation, restored process) without newInstance: nothing to report to.
        if (!::onSpeedSet.isInitialized) return dismiss()
        val currentSpeed = requireArguments().getFloat(KEY_SPEED)

        with (binding) {
            header.text = getString(R.string.current_speed, currentSpeed)

            with (slider) {
                addOnChangeListener(this@CustomSpeedDialog)
                addOnSliderTouchListener(this@CustomSpeedDialog)
                // Steps of 0.1 between 0.5 and 3.0 give 26 positions; 1.5 is the 11th.
                stepSize = 0.1f
                value = currentSpeed
                valueFrom = 0.5f
                valueTo = 3.0f
            }
        }
    }

    /**
     * This runs for each step of a drag, so the header tracks the thumb before anything is
     * reported.
     */
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        requireBinding().header.text = getString(R.string.current_speed, value)
    }

    override fun onStartTrackingTouch(slider: Slider) {
        slider.isActivated = true
    }

    /**
     * Reporting only here gives one callback per drag, carrying the value where the thumb was
     * released.
     */
    override fun onStopTrackingTouch(slider: Slider) {
        slider.isActivated = false
        onSpeedSet(slider.value)
    }
}
