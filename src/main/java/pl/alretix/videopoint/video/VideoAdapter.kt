/*
 * Renders the playlist rows through a ListAdapter whose diffing is delegated to
 * VideoPlaylistItemDiff. Each row is kept in sync with two shared LiveData streams: the current
 * video index and whether the lesson list mode is shown. A full bind sets the text, download icon
 * and progress, then re-registers the row's observers. updateDownloadProgress changes an item in
 * place and triggers a partial rebind through a string payload, so only the icon and progress bar
 * are refreshed, not the observers or text.
 */
package pl.alretix.videopoint.video

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.ItemVideoPlaylistBinding
import pl.alretix.videopoint.utils.getContext
import pl.alretix.videopoint.utils.getDrawableCompat
import pl.alretix.videopoint.utils.setGone
import pl.alretix.videopoint.utils.setInvisible
import pl.alretix.videopoint.utils.setVisible

class VideoAdapter(
    private val currentIndex: LiveData<Int>,
    private val isShowingLessonList: LiveData<Boolean>,
    private val onVideoSelected: (Int) -> Unit,
    private val onDownloadClick: (Int) -> Unit
) : ListAdapter<VideoPlaylistItem, VideoAdapter.VideoViewHolder>(VideoPlaylistItemDiff()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val binding =
            ItemVideoPlaylistBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VideoViewHolder(binding)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    /**
     * Marker passed to notifyItemChanged; the three-argument onBindViewHolder matches it by string
     * equality to take the light update path.
     */
    private val payloadUpdateDownloadProgress = "payload_update_download_progress"

    override fun onBindViewHolder(
        holder: VideoViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payloads, super delegates to the two-argument onBindViewHolder, so the row gets
        // a complete bind including fresh observers.
        if (payloads.isNotEmpty()) {
            for (payload in payloads)
                when (payload) {
                    payloadUpdateDownloadProgress -> {
                        holder.progressBar.progress = getItem(position).downloadProgress
                        // Same mapping as in bind: 0 means not downloaded, 1 to 99 in progress,
                        // 100 downloaded; any other value leaves icon and bar as they were. For
                        // example, progress 42 outside list mode shows the stop icon and a visible
                        // bar.
                        when (getItem(position).downloadProgress) {
                            0 -> {
                                holder.downloadButton.icon = holder.itemView.context.getDrawableCompat(
                                    R.drawable.ic_action_download_file
                                )
                                holder.progressBar.setInvisible()
                            }

                            in 1..<100 -> {
                                // The !! throws if isShowingLessonList has never been given a
                                // value; in list mode the icon and bar are left untouched, because
                                // the list-mode observer hides them.
                                if (!isShowingLessonList.value!!) {
                                    holder.downloadButton.icon = holder.itemView.context.getDrawableCompat(
                                        R.drawable.ic_action_stop_download_file
                                    )
                                    holder.progressBar.setVisible()
                                }
                            }

                            100 -> {
                                holder.downloadButton.icon = holder.itemView.context.getDrawableCompat(
                                    R.drawable.ic_action_delete_file
                                )
                                holder.progressBar.setInvisible()
                            }
                        }
                    }
                }
        } else
            super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * index is used as the adapter position; runCatching silently drops the update if getItem
     * throws, for example when the list shrank and the index is out of range. Because the item is
     * changed in place, later full binds also see the new progress.
     */
    fun updateDownloadProgress(index: Int, downloadProgress: Int) {
        runCatching {
            getItem(index).downloadProgress = downloadProgress
            notifyItemChanged(index, payloadUpdateDownloadProgress)
        }
    }

    inner class VideoViewHolder(private val binding: ItemVideoPlaylistBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Exposed so the payload path in the adapter can update these views without a full bind.
         */
        val downloadButton = binding.downloadButton
        val progressBar = binding.downloadProgressBar

        // The observers of the item bound last, removed when the holder is bound to another.
        private var indexObserver: Observer<Int>? = null
        private var listModeObserver: Observer<Boolean>? = null

        fun bind(item: VideoPlaylistItem) {
            binding.apply {
                title.text = item.title
                duration.text = item.formattedDuration

                downloadButton.contentDescription =
                    itemView.context.getString(R.string.download_file, item.title)
                // The callbacks receive the item's own index field, not the adapter position.
                downloadButton.setOnClickListener { onDownloadClick(item.index) }

                progressBar.progress = item.downloadProgress
                when (item.downloadProgress) {
                    0 -> {
                        downloadButton.icon = binding.getContext().getDrawableCompat(
                            R.drawable.ic_action_download_file
                        )
                        progressBar.setInvisible()
                    }

                    in 1..<100 -> {
                        if (!isShowingLessonList.value!!) {
                            downloadButton.icon = binding.getContext().getDrawableCompat(
                                R.drawable.ic_action_stop_download_file
                            )
                            progressBar.setVisible()
                        }
                    }

                    100 -> {
                        downloadButton.icon = binding.getContext().getDrawableCompat(
                            R.drawable.ic_action_delete_file
                        )
                        progressBar.setInvisible()
                    }
                }

                // The row's context must itself be a LifecycleOwner, such as the hosting activity,
                // or this cast throws. Observers live as long as that owner, which is why the old
                // ones are removed explicitly before new ones are added.
                val lifecycleOwner = itemView.context as LifecycleOwner
                indexObserver?.let { currentIndex.removeObserver(it) }
                listModeObserver?.let { isShowingLessonList.removeObserver(it) }

                // Items before the current one are shown as inactive, the current one as selected
                currentIndex.observe(lifecycleOwner, Observer<Int> { index ->
                    if (index != null && index == item.index) {
                        TextViewCompat.setTextAppearance(
                            title,
                            R.style.TextAppearance_VDP_ItemSelected
                        )
                        TextViewCompat.setTextAppearance(
                            duration,
                            R.style.TextAppearance_VDP_ItemSelected
                        )
                    } else {
                        TextViewCompat.setTextAppearance(
                            title,
                            if (item.index < index) R.style.TextAppearance_VDP_ItemInactive
                            else R.style.TextAppearance_VDP_ItemActive
                        )
                        TextViewCompat.setTextAppearance(
                            duration,
                            if (item.index >= index) R.style.TextAppearance_VDP_ItemActive
                            else R.style.TextAppearance_VDP_ItemInactive
                        )
                    }
                }.also { indexObserver = it })
                // In lesson list mode, a row tap selects the video and the download controls are
                // hidden. Otherwise a row tap acts like the download button and the duration is
                // removed from the layout. This observer never shows the progress bar; its
                // visibility comes from the progress branch above.
                isShowingLessonList.observe(lifecycleOwner, Observer<Boolean> { isShowingLessonList ->
                    if (isShowingLessonList) {
                        root.setOnClickListener { onVideoSelected(item.index) }
                        duration.setVisible()
                        downloadButton.setInvisible()
                        progressBar.setInvisible()
                    } else {
                        root.setOnClickListener { onDownloadClick(item.index) }
                        duration.setGone()
                        downloadButton.setVisible()
                    }
                }.also { listModeObserver = it })
            }
        }
    }
}
