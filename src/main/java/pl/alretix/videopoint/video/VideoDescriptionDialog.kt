/*
 * Shows a bottom-sheet dialog with a video's title, author, details, description and cover, all
 * read from the activity-scoped VideoViewModel. Once the binding exists, it routes each view-model
 * stream to a method that writes one part of the binding, tied to the view lifecycle. It also asks
 * the view model to reload the description whenever the network becomes available.
 */
package pl.alretix.videopoint.video

import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pl.alretix.videopoint.databinding.DialogVideoDescriptionBinding
import pl.alretix.videopoint.db.entities.Video
import pl.alretix.videopoint.utils.NetworkStatusListener
import pl.alretix.videopoint.utils.collectImmediately
import pl.alretix.videopoint.views.fragment.ViewBindingBottomSheetDialog

class VideoDescriptionDialog : ViewBindingBottomSheetDialog<DialogVideoDescriptionBinding>() {

    /**
     * Scoped to the hosting activity, so the dialog reads the same view-model state the activity
     * holds, not a copy of its own.
     */
    private val viewModel by activityViewModels<VideoViewModel>()

    override fun onCreateBinding(inflater: LayoutInflater): DialogVideoDescriptionBinding {
        return DialogVideoDescriptionBinding.inflate(inflater)
    }

    override fun onBindingCreated(binding: DialogVideoDescriptionBinding, savedInstanceState: Bundle?) {
        val networkStatusListener = NetworkStatusListener(requireContext())
        // Observed on viewLifecycleOwner, so the callback stops with the dialog's view, and each
        // Available status calls reloadDesc again.
        networkStatusListener.observe(viewLifecycleOwner) { status ->
            if (status == NetworkStatusListener.NetworkStatus.Available) {
                viewModel.reloadDesc()
            }
            else if (status == NetworkStatusListener.NetworkStatus.Unavailable) {
            }
        }

        // Runs with viewLifecycleOwner as the receiver, so each subscription is tied to the
        // dialog's view lifecycle.
        with(viewLifecycleOwner) {
            collectImmediately(viewModel.video, ::updateVideo)
            collectImmediately(viewModel.details, ::updateDetails)
            collectImmediately(viewModel.descriptionText, ::updateDescription)
            collectImmediately(viewModel.coverUri, ::loadCover)
            collectImmediately(viewModel.isLoadingDescription, ::updateLoading)
        }
    }

    private fun updateVideo(video: Video?) {
        // A null video leaves the title and author as they were.
        if (video == null) {
            return
        }

        requireBinding().apply {
            title.text = video.name
            author.text = video.author
        }
    }

    private fun updateDetails(details: String) {
        requireBinding().info.text = details
    }

    private fun updateDescription(description: Spanned?) {
        requireBinding().description.text = description
    }

    private fun loadCover(coverUrl: Uri?) {
        if (coverUrl != null) {
            // Runs in the fragment's lifecycleScope, and a null Uri keeps the current cover.
            lifecycleScope.launch {
                requireBinding().cover.loadCover(coverUrl)
            }
        }
    }

    private fun updateLoading(isLoading: Boolean) {
        requireBinding().apply {
            // The loader and the description are never shown together: true shows only the loader
            // and false shows only the description.
            loader.visibility = if (isLoading) View.VISIBLE else View.GONE
            description.visibility = if (isLoading) View.GONE else View.VISIBLE
        }
    }

    companion object {
        const val TAG = "pl.alretix.videopoint.tag.VIDEO_DESCRIPTION_DIALOG"
    }

}
