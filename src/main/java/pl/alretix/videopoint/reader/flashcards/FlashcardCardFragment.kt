/*
 * Shows one flashcard, looked up by id from the activity-scoped ReaderViewModel, and flips between
 * its front and back faces with two animators each time the reverse button is tapped. Which face
 * shows first is chosen at random, and the isFront flag carries that choice from the setup
 * coroutine into onClick, which flips it on every tap. When the card has a known learned state,
 * the yes/no buttons are coloured to show it, and tapping either one swaps the colours and writes
 * the new state through the view model. Instances must come from newInstance so the id argument is
 * present.
 */
package pl.alretix.videopoint.reader.flashcards

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.transition.MaterialFadeThrough
import kotlin.random.Random
import kotlinx.coroutines.launch
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentFlashcardCardBinding
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.utils.getColorCompat
import pl.alretix.videopoint.utils.getStateList
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class FlashcardCardFragment : ViewBindingFragment<FragmentFlashcardCardBinding>() {

    companion object {

        /**
         * Bundle key for the flashcard id, read back with requireArguments, so a fragment built
         * without newInstance throws in onBindingCreated.
         */
        private const val KEY_FLASHCARD_ID = ".key.FLASHCARD_ID"

        fun newInstance(flashcardId: Int): FlashcardCardFragment {
            return FlashcardCardFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_FLASHCARD_ID, flashcardId)
                }
            }
        }
    }

    /**
     * Scoped to the host activity, so the lookup and the learned-state updates share one
     * ReaderViewModel with other fragments of that activity.
     */
    private val viewModel: ReaderViewModel by activityViewModels()

    /**
     * True while the front face is visible; set at random when the card is bound and toggled by
     * every flip.
     */
    private var isFront = false

    /**
     * Lazy, so requireContext runs only on the first flip, when the fragment is attached; the same
     * AnimatorSet is retargeted and reused for every later flip.
     */
    private val flipFront: AnimatorSet by lazy {
        AnimatorInflater.loadAnimator(
            requireContext(),
            R.animator.flip_front
        ) as AnimatorSet
    }

    private val flipBack: AnimatorSet by lazy {
        AnimatorInflater.loadAnimator(
            requireContext(),
            R.animator.flip_back
        ) as AnimatorSet
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()
    }

    override fun onCreateBinding(
        inflater: LayoutInflater,
        savedInstanceState: Bundle?
    ): FragmentFlashcardCardBinding {
        return FragmentFlashcardCardBinding.inflate(inflater)
    }

    override fun onBindingCreated(
        binding: FragmentFlashcardCardBinding,
        savedInstanceState: Bundle?
    ) {
        super.onBindingCreated(binding, savedInstanceState)
        // getInt falls back to 0 if the key is absent.
        val flashcardId = requireArguments().getInt(KEY_FLASHCARD_ID)
        // Launched in the view lifecycle scope, so the work is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val flashcard = viewModel.flashcardById(flashcardId)
            // If nextBoolean gives true, the front gets alpha 1 and the back alpha 0, and only the
            // front text is scrollable; if false, the reverse.
            isFront = Random.nextBoolean()
            // A null flashcard leaves both texts null, and the learned-state block below is
            // skipped, so the yes and no buttons get neither colours nor listeners.
            binding.flashcardFrontText.text = flashcard?.front
            binding.flashcardBackText.text = flashcard?.back
            if (isFront) {
                binding.flashcardFront.alpha = 1f
                binding.flashcardBack.alpha = 0f
                // Only the visible face's text gets a scrolling movement method; the hidden face's
                // is cleared.
                binding.flashcardFrontText.movementMethod = ScrollingMovementMethod()
                binding.flashcardBackText.movementMethod = null
            } else {
                binding.flashcardFront.alpha = 0f
                binding.flashcardBack.alpha = 1f
                binding.flashcardFrontText.movementMethod = null
                binding.flashcardBackText.movementMethod = ScrollingMovementMethod()
            }
            // Attached only after isFront is set, so the first flip starts from the randomly
            // chosen face.
            binding.reverse.setOnClickListener { onClick() }
            // A null hasLearned means the learned state is unknown, so the buttons keep their
            // layout styling and do nothing when tapped.
            if (flashcard != null && flashcard.hasLearned != null) {
                // The selected answer is drawn white with a black icon and text, and the other one
                // black with white; true selects yes, false selects no.
                if (flashcard.hasLearned == true) {
                    binding.yes.setBackgroundColor(requireContext().getColorCompat(android.R.color.white))
                    binding.yes.setIconTint(
                        getStateList(
                            requireContext().getColorCompat(
                                android.R.color.black
                            )
                        )
                    )
                    binding.yes.setTextColor(requireContext().getColorCompat(android.R.color.black))
                    binding.no.setBackgroundColor(requireContext().getColorCompat(android.R.color.black))
                    binding.no.setIconTint(
                        getStateList(
                            requireContext().getColorCompat(
                                android.R.color.white
                            )
                        )
                    )
                    binding.no.setTextColor(requireContext().getColorCompat(android.R.color.white))
                } else {
                    binding.yes.setBackgroundColor(requireContext().getColorCompat(android.R.color.black))
                    binding.yes.setIconTint(
                        getStateList(
                            requireContext().getColorCompat(
                                android.R.color.white
                            )
                        )
                    )
                    binding.yes.setTextColor(requireContext().getColorCompat(android.R.color.white))
                    binding.no.setBackgroundColor(requireContext().getColorCompat(android.R.color.white))
                    binding.no.setIconTint(
                        getStateList(
                            requireContext().getColorCompat(
                                android.R.color.black
                            )
                        )
                    )
                    binding.no.setTextColor(requireContext().getColorCompat(android.R.color.black))
                }

                // Applies the same colours as the hasLearned == true branch, then stores true.
                binding.yes.setOnClickListener {
                    binding.yes.setBackgroundColor(
                        requireContext().getColorCompat(
                            android.R.color.white
                        )
                    )
                    binding.yes.setIconTint(
                        getStateList(
                            requireContext().getColorCompat(
                                android.R.color.black
                            )
                        )
                    )
                    binding.yes.setTextColor(requireContext().getColorCompat(android.R.color.black))
                    binding.no.setBackgroundColor(requireContext().getColorCompat(android.R.color.black))
                    binding.no.setIconTint(
                        getStateList(
                            requireContext().getColorCompat(
                                android.R.color.white
                            )
                        )
                    )
                    binding.no.setTextColor(requireContext().getColorCompat(android.R.color.white))
                    // id and deckId are force-unwrapped, so a card with either one null throws
                    // when this button is tapped.
                    viewModel.updateFlashcardHasLearned(
                        flashcard.id!!,
                        flashcard.deckId!!,
                        true
                    )
                }

                // Mirror of the yes handler: applies the hasLearned == false colours, then stores
                // false.
                binding.no.setOnClickListener {
                    binding.yes.setBackgroundColor(requireContext().getColorCompat(android.R.color.black))
                    binding.yes.setIconTint(
                        getStateList(
                            requireContext().getColorCompat(
                                android.R.color.white
                            )
                        )
                    )
                    binding.yes.setTextColor(requireContext().getColorCompat(android.R.color.white))
                    binding.no.setBackgroundColor(requireContext().getColorCompat(android.R.color.white))
                    binding.no.setIconTint(
                        getStateList(
                            requireContext().getColorCompat(
                                android.R.color.black
                            )
                        )
                    )
                    binding.no.setTextColor(requireContext().getColorCompat(android.R.color.black))
                    viewModel.updateFlashcardHasLearned(
                        flashcard.id!!,
                        flashcard.deckId!!,
                        false
                    )
                }
            }
        }
    }

    /**
     * Runs one flip animation and moves scrolling to the face that becomes visible.
     */
    private fun onClick() {
        // Any exception, such as requireContext failing when the fragment is detached, is printed
        // and the flip is skipped.
        try {
            val binding = requireBinding()
            // Density converts the camera distance to pixels, for example 8000 × 2.0 = 16000 on a
            // density-2 screen, so the 3D rotation keeps a similar perspective across screens.
            val scale = requireContext().applicationContext.resources.displayMetrics.density
            binding.flashcardFront.cameraDistance = 8000 * scale
            binding.flashcardBack.cameraDistance = 8000 * scale
            // In both branches flipFront drives the face that is showing now and flipBack the face
            // about to appear; only the views they target swap.
            if (isFront) {
                flipFront.setTarget(binding.flashcardFront)
                flipBack.setTarget(binding.flashcardBack)
                flipFront.start()
                flipBack.start()
                // Scrolling moves from the front text to the back text, which becomes the visible
                // face.
                binding.flashcardFrontText.movementMethod = null
                binding.flashcardBackText.movementMethod = ScrollingMovementMethod()
                // Toggled after the animations start, so the next tap plays the reverse flip.
                isFront = false
            } else {
                flipFront.setTarget(binding.flashcardBack)
                flipBack.setTarget(binding.flashcardFront)
                flipBack.start()
                flipFront.start()
                // Scrolling moves back to the front text, which becomes the visible face.
                binding.flashcardFrontText.movementMethod = ScrollingMovementMethod()
                binding.flashcardBackText.movementMethod = null
                isFront = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
