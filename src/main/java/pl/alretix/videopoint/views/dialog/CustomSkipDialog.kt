/*
 * Lets the user pick a skip step of 1 to 60 seconds for either the backward or the forward
 * direction and saves it to the settings in milliseconds. A boolean argument chooses the
 * direction. onBindingCreated reads the stored value, sets up the slider and header, and wires the
 * OK button. The change listener keeps the plural seconds label in step with the slider, and the
 * settings object is released when the binding is destroyed.
 */
package pl.alretix.videopoint.views.dialog

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.google.android.material.slider.Slider
import com.google.android.material.slider.Slider.OnChangeListener
import com.google.android.material.slider.Slider.OnSliderTouchListener
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.DialogSliderValueBinding
import pl.alretix.videopoint.settings.Settings
import pl.alretix.videopoint.utils.getContext
import pl.alretix.videopoint.utils.getPlural
import pl.alretix.videopoint.views.fragment.ViewBindingDialogFragment

class CustomSkipDialog : ViewBindingDialogFragment<DialogSliderValueBinding>(), OnChangeListener,
    OnSliderTouchListener {

    /**
     * Built from the binding's context and released in onDestroyBinding, so it should only be used
     * between binding creation and destruction.
     */
    private val settings by lifecycleObject { binding: DialogSliderValueBinding -> Settings(binding.getContext()) }

    override fun onCreateBinding(
        inflater: LayoutInflater,
    ): DialogSliderValueBinding = DialogSliderValueBinding.inflate(inflater)

    override fun onBindingCreated(
        binding: DialogSliderValueBinding,
        savedInstanceState: Bundle?,
    ) {
        // Read from the arguments rather than a field so the direction survives fragment
        // recreation. A missing key reads as false, which means forward.
        val isBackwards = requireArguments().getBoolean(KEY_SETTING_SKIP_BACKWARDS)
        // Integer division drops the remainder, so a stored 1500 ms shows as 1 second and 15000 ms
        // as 15.
        val seconds = with(settings) {
            if (isBackwards)
                skipBackwardsMillis
            else
                skipForwardsMillis
        }.div(1000)

        with(binding.slider) {
            addOnChangeListener(this@CustomSkipDialog)
            addOnSliderTouchListener(this@CustomSkipDialog)

            stepSize = 1f
            value = seconds.toFloat()
            valueFrom = 1f
            valueTo = 60f
        }

        binding.header.text = getString(if (isBackwards) R.string.skip_backwards else R.string.skip_forwards)

        binding.value.text = context?.getPlural(R.plurals.seconds, seconds.toInt())

        // An AlertDialog's buttons exist only once it is shown, so the positive click handler is
        // attached in the show listener.
        val dialog = requireDialog() as AlertDialog
        dialog.setOnShowListener {
            // Replacing the button's listener removes AlertDialog's automatic dismiss on click, so
            // the handler saves first and then dismisses explicitly.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The slider shows seconds, the settings store milliseconds
                if (isBackwards)
                    // For example, a slider value of 15 saves 15000.
                    settings.skipBackwardsMillis = (binding.slider.value * 1000).toLong()
                else
                    settings.skipForwardsMillis = (binding.slider.value * 1000).toLong()

                dialog.dismiss()
            }
        }
    }

    /**
     * The slider is activated only while a finger is on it, which lets state-based styling differ
     * during a drag.
     */
    override fun onStartTrackingTouch(slider: Slider) {
        slider.isActivated = true
    }

    override fun onStopTrackingTouch(slider: Slider) {
        slider.isActivated = false
    }

    /**
     * Runs on every change and rewrites the label. The toInt call loses nothing because stepSize
     * is 1.
     */
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        requireBinding().value.text = context?.getPlural(R.plurals.seconds, value.toInt())
    }

    override fun onConfigDialog(
        builder: AlertDialog.Builder,
    ) {
        with(builder) {
            // The listener is null here, and the real handler is attached in onBindingCreated once
            // the dialog shows.
            setPositiveButton(R.string.ok, null)
        }
    }

    override fun onDestroyBinding(
        binding: DialogSliderValueBinding,
    ) {
        // Pairs with the settings object created from this binding.
        settings.release()
    }

    companion object {
        /**
         * Tag for finding this dialog in a fragment manager.
         */
        const val TAG = "pl.alretix.videopoint.tag.CUSTOM_SPEED_DIALOG"

        private const val KEY_SETTING_SKIP_BACKWARDS =
            ".key.SETTING_SKIP_BACKWARDS"

        /**
         * Stores the direction in the arguments: true edits the backward step and false the
         * forward one.
         */
        fun newInstance(
            settingsSkipBackwards: Boolean,
        ): CustomSkipDialog = CustomSkipDialog().apply {
            arguments = Bundle().apply {
                putBoolean(KEY_SETTING_SKIP_BACKWARDS, settingsSkipBackwards)
            }
        }
    }
}
