/*
 * Shows a publication's outline as a tabbed ViewPager2 with chapters, bookmarks and, for EPUB
 * publications only, highlights. The href given to newInstance is stored in the arguments, read
 * back in onCreate and handed to the pager adapter, which passes it on to the contents page.
 * Results that child pages post under REQUEST_KEY are passed on unchanged to this fragment's own
 * parent.
 */
package pl.alretix.videopoint.reader.outline

import android.os.Bundle
import android.view.LayoutInflater
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.transition.MaterialFadeThrough
import org.readium.r2.shared.publication.Publication
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.FragmentOutlineBinding
import pl.alretix.videopoint.reader.ReaderViewModel
import pl.alretix.videopoint.utils.reduceSensitivity
import pl.alretix.videopoint.views.fragment.ViewBindingFragment

class OutlineFragment : ViewBindingFragment<FragmentOutlineBinding>() {

    companion object {

        private const val HREF = "href"
        val REQUEST_KEY = OutlineFragment::class.java.name

        /**
         * Create the fragment only through this method, because onCreate calls requireArguments,
         * which throws when no arguments were set.
         */
        fun newInstance(href: String) =
            OutlineFragment().apply {
                arguments = bundleOf(HREF to href)
            }

    }

    private val viewModel: ReaderViewModel by activityViewModels()

    private lateinit var href: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = MaterialFadeThrough()
        exitTransition = MaterialFadeThrough()

        // A missing href key yields an empty string rather than null.
        href = requireArguments().getString(HREF, "")

        // Child pages post under REQUEST_KEY to childFragmentManager, and this listener
        // republishes the same key and bundle through the parent fragment manager.
        childFragmentManager.setFragmentResultListener(
            REQUEST_KEY,
            this
        ) { requestKey, bundle ->
            setFragmentResult(requestKey, bundle)
        }
    }

    override fun onCreateBinding(inflater: LayoutInflater, savedInstanceState: Bundle?): FragmentOutlineBinding =
        FragmentOutlineBinding.inflate(inflater)

    override fun onBindingCreated(binding: FragmentOutlineBinding, savedInstanceState: Bundle?) {
        // If the publication does not conform to EPUB, we can hide the list of highlights.
        val outlines =
            if (viewModel.publication.conformsTo(Publication.Profile.EPUB))
                listOf(Outline.Toc, Outline.Bookmarks, Outline.Highlights)
            else
                listOf(Outline.Toc, Outline.Bookmarks)

        binding.toolbar.title =
            viewModel.publication.metadata.title
        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        binding.outlinePager.adapter =
            OutlineFragmentStateAdapter(this, href, outlines)

        // Keeps every page alive, so two or three pages depending on the publication.
        binding.outlinePager.offscreenPageLimit = outlines.size

        binding.outlinePager.reduceSensitivity(3)

        // Tab positions index the same outlines list the adapter uses, so each label matches its
        // page.
        TabLayoutMediator(binding.tabLayout, binding.outlinePager) { tab, position ->
            tab.setText(outlines[position].label)
        }.attach()
        binding.outlinePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Every page selection points the app bar's lift-on-scroll target at the view with
                // id list_view again.
                binding.appbar.setLiftOnScrollTargetViewId(R.id.list_view)
            }
        })

        // With this listener set, the pager's own onApplyWindowInsets is skipped, and the insets
        // are returned unchanged.
        binding.outlinePager.setOnApplyWindowInsetsListener { _, insets -> insets }
    }
}
