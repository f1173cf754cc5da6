/*
 * Bottom sheet for setting a sleep timer by time or by chapters, or for switching an active one
 * off. newInstance stores whether a timer is already on and keeps three callbacks in fields. Each
 * button calls one callback and closes the sheet. The custom entry instead opens CustomSleepDialog
 * with the same time callback, so a value picked there reaches the same receiver. The off button
 * and its divider appear only when the stored flag is true.
 */
package pl.alretix.videopoint.views.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import pl.alretix.videopoint.databinding.DialogSleepBottomBinding
import pl.alretix.videopoint.views.fragment.ViewBindingBottomSheetDialog

class SleepDialog : ViewBindingBottomSheetDialog<DialogSleepBottomBinding>() {

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.SLEEP_DIALOG"

        private const val KEY_IS_SLEEP_SET = ".key.IS_SLEEP_SET"

        fun newInstance(
            snoozeIsOn: Boolean,
            onSetTimer: (seconds: Long) -> Unit,
            onSetChapters: (chapters: Int) -> Unit,
            onTimerOff: () -> Unit
        ): SleepDialog {
            return SleepDialog().apply {
                arguments = Bundle().apply {
                    putBoolean(KEY_IS_SLEEP_SET, snoozeIsOn)
                }
                this.onSetTimer = onSetTimer
                this.onSetChapters = onSetChapters
                this.onSleepOff = onTimerOff
            }
        }
    }

    /**
     * The unit is seconds, as the presets show: 900 for 15 minutes, 1800 for 30 and 3600 for 60.
     */
    private lateinit var onSetTimer: (seconds: Long) -> Unit

    private lateinit var onSetChapters: (chapters: Int) -> Unit

    private lateinit var onSleepOff: () -> Unit

    override fun onCreateBinding(inflater: LayoutInflater): DialogSleepBottomBinding {
        return DialogSleepBottomBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: DialogSleepBottomBinding, savedInstanceState: Bundle?) {
        // Rebuilt by the system (rotation, restored process) without newInstance: nothing to report to.
        if (!::onSetTimer.isInitialized) return dismiss()
        val isSleepSet = requireArguments().getBoolean(KEY_IS_SLEEP_SET)

        with(binding) {
            sleep15.setOnClickListener {
                setTimer(900L)
            }

            sleep30.setOnClickListener {
                setTimer(1800L)
            }

            sleep60.setOnClickListener {
                setTimer(3600L)
            }

            // The new dialog goes on the activity's fragment manager, so it does not depend on
            // this sheet, which closes right after.
            sleepCustom.setOnClickListener {
                CustomSleepDialog.newInstance(onSetTimer).show(
                    requireActivity().supportFragmentManager,
                    CustomSleepDialog.TAG
                )
                dialog?.dismiss()
            }

            // This button passes 1 and the next one passes 2; what the count means is left to the
            // callback.
            sleepEndChapter.setOnClickListener {
                setChapters(1)
            }

            sleepEndNextChapter.setOnClickListener {
                setChapters(2)
            }

            sleepOffDivider.visibility = if (isSleepSet) View.VISIBLE else View.GONE

            with(sleepOff) {
                visibility = if (isSleepSet) View.VISIBLE else View.GONE

                setOnClickListener {
                    onSleepOff()
                    requireDialog().dismiss()
                }
            }
        }
    }

    private fun setTimer(seconds: Long) {
        onSetTimer(seconds)
        requireDialog().dismiss()
    }

    private fun setChapters(chapters: Int) {
        onSetChapters(chapters)
        requireDialog().dismiss()
    }
}
