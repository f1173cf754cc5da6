/*
 * Bottom sheet of fixed playback speeds plus an entry that opens CustomSpeedDialog. Checking a
 * radio option looks up its view id in playbackSpeedOptions, passes that speed to the callback
 * from newInstance and closes the sheet. The speed stored in the arguments is never used to check
 * a radio; it only seeds the custom dialog.
 */
package pl.alretix.videopoint.views.dialog

import android.os.Bundle
import android.view.LayoutInflater
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.DialogSpeedBottomBinding
import pl.alretix.videopoint.views.fragment.ViewBindingBottomSheetDialog

class SpeedDialog : ViewBindingBottomSheetDialog<DialogSpeedBottomBinding>() {

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.SPEED_DIALOG"

        private const val KEY_PLAYBACK_SPEED = ".key.PLAYBACK_SPEED"

        fun newInstance(currentSpeed: Float, onSpeedSet: (Float) -> Unit): SpeedDialog {
            return SpeedDialog().apply {
                arguments = Bundle().apply {
                    putFloat(KEY_PLAYBACK_SPEED, currentSpeed)
                }
                this.onSpeedSet = onSpeedSet
            }
        }
    }

    private lateinit var onSpeedSet: (Float) -> Unit

    /**
     * Keys are radio button view ids; for example, checking option_3 reports 1.5.
     */
    private val playbackSpeedOptions = mapOf(
        R.id.default_speed to 1f,
        R.id.option_1 to 0.8f,
        R.id.option_2 to 1.2f,
        R.id.option_3 to 1.5f,
        R.id.option_4 to 1.8f,
        R.id.option_5 to 2f
    )

    override fun onCreateBinding(inflater: LayoutInflater): DialogSpeedBottomBinding {
        return DialogSpeedBottomBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: DialogSpeedBottomBinding, savedInstanceState: Bundle?) {
        // Rebuilt by the system (rotation, restored process) without newInstance: nothing to report to.
        if (!::onSpeedSet.isInitialized) return dismiss()
        val currentSpeed = requireArguments().getFloat(KEY_PLAYBACK_SPEED)

        with(binding) {
            // Ids with no entry in the map are dropped by the ?.let, so only the listed options
            // report a speed.
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                playbackSpeedOptions[checkedId]?.let { selectedSpeed ->
                    selectSpeed(selectedSpeed)
                }
            }

            // The group reports only changes, so without this handler, tapping the default option
            // while it is already checked would report nothing.
            defaultSpeed.setOnClickListener {
                selectSpeed(1f)
            }

            customSpeed.setOnClickListener {
                CustomSpeedDialog.newInstance(currentSpeed, onSpeedSet).show(
                    requireActivity().supportFragmentManager,
                    CustomSpeedDialog.TAG
                )
                requireDialog().dismiss()
            }
        }
    }

    private fun selectSpeed(speed: Float) {
        onSpeedSet(speed)
        dialog?.dismiss()
    }
}
