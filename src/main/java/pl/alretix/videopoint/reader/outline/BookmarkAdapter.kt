/*
 * Shows a publication's reader bookmarks as list rows, each with a chapter title, a page label and
 * an optional description. ReaderBookmarksDiff lets the ListAdapter compare submitted lists, and
 * stable ids are taken from each bookmark's id. Binding a row wires two callbacks: tapping the row
 * selects the bookmark, and tapping the overflow area reports an overflow click. The chapter title
 * comes from getBookSpineItem, which looks it up differently for EPUB and PDF publications.
 */
package pl.alretix.videopoint.reader.outline

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.firstWithHref
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.ItemBookmarkBinding
import pl.alretix.videopoint.db.entities.ReaderBookmark
import pl.alretix.videopoint.reader.utils.extensions.outlineTitle
import pl.alretix.videopoint.utils.context

class BookmarkAdapter(
  private val publication: Publication,
  private val onBookmarkSelected: (ReaderBookmark) -> Unit,
  private val onOverflowClick: (ReaderBookmark) -> Unit
) : ListAdapter<ReaderBookmark, BookmarkAdapter.ViewHolder>(ReaderBookmarksDiff()) {

  init {
    // Stable ids let RecyclerView match rows to bookmarks by id when a new list is submitted.
    setHasStableIds(true)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val binding = ItemBookmarkBinding.inflate(
      LayoutInflater.from(parent.context),
      parent,
      false
    )
    return ViewHolder(binding)
  }

  override fun getItemId(position: Int): Long {
    // Every submitted bookmark must have a non-null id, or this throws.
    return getItem(position).id!!.toLong()
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val item = getItem(position)
    holder.bind(item)
  }

  inner class ViewHolder(val binding: ItemBookmarkBinding) : RecyclerView.ViewHolder(binding.root) {
    fun bind(bookmark: ReaderBookmark) {
      // Chapter and page are set only when the locator has a position, else left empty.
      binding.chapter.text = null
      // Clearing both fields first stops a reused holder from showing the previous bookmark's
      // chapter and page.
      binding.page.text = null
      bookmark.locator.locations.position?.let { position ->
        binding.chapter.text = bookmark.href?.let { getBookSpineItem(it, position) }
        binding.page.text = binding.context.getString(R.string.page_value, position)
      }

      binding.description.apply {
        // GONE rather than INVISIBLE, so an empty description takes no space in the row.
        visibility = if (bookmark.description.isNullOrEmpty()) View.GONE else View.VISIBLE
        text = bookmark.description
      }

      // A tap on the larger overlay is forwarded to the overflow view, whose listener is attached
      // in the posted block below.
      binding.overflowOverlay.setOnClickListener {
        binding.overflow.performClick()
        binding.overflow.invalidate()
      }

      binding.overflowOverlay.post {
        val bounds = Rect()
        binding.overflow.setOnClickListener { onOverflowClick(bookmark) }
        binding.overflowOverlay.getHitRect(bounds)
        TouchDelegate(bounds, binding.overflow)
      }

      binding.root.setOnClickListener { onBookmarkSelected(bookmark) }
    }
  }

  /**
   * Returns null for publications that are neither EPUB nor PDF, and when no matching entry is
   * found.
   */
  private fun getBookSpineItem(href: String, position: Int): String? {
    return when {
      // For EPUB, a table of contents entry with the same href wins, and the reading order entry
      // is the fallback.
      publication.conformsTo(Publication.Profile.EPUB) -> {
        val item = publication.tableOfContents.firstWithHref(href)
          ?: publication.readingOrder.firstWithHref(href)
        item?.outlineTitle
      }
      // With entries at page=3 and page=10, a bookmark at position 7 gets the page=3 title. An
      // href without a parsable page counts as 0.
      publication.conformsTo(Publication.Profile.PDF) -> {
        // Last table of contents entry whose page is at or before the bookmark position
        val item = publication.tableOfContents.lastOrNull {
          (it.href.substringAfter("page=").toIntOrNull() ?: 0) <= position
        } ?: publication.readingOrder.firstWithHref(href)
        item?.outlineTitle
      }
      else -> null
    }
  }
}
