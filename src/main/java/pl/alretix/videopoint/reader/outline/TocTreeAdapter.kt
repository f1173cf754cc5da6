/*
 * Renders flattened table-of-contents nodes as RecyclerView rows and routes taps back to its
 * owner. Each row is indented by its depth and highlighted when its link's href equals the current
 * href. Its arrow's visibility and rotation follow the node's expandable and expanded flags. Arrow
 * taps call the collapse or expand callback with the node id, and taps elsewhere on the row call
 * the link callback. Submitted lists are diffed with NodeDataDiff.
 */
package pl.alretix.videopoint.reader.outline

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.readium.r2.shared.publication.Link
import pl.alretix.videopoint.R
import pl.alretix.videopoint.databinding.ItemTocBinding
import pl.alretix.videopoint.reader.utils.extensions.outlineTitle
import pl.alretix.videopoint.utils.context
import pl.alretix.videopoint.utils.getAttrColorCompat
import pl.alretix.videopoint.utils.setInvisible
import pl.alretix.videopoint.utils.setVisible

internal class TocTreeAdapter constructor(
    private val href : String,
    private val onLinkSelected: (Link) -> Unit,
    private val onNodeCollapsed: (Int) -> Unit,
    private val onNodeExpanded: (Int) -> Unit
) : ListAdapter<NodeData, TocTreeAdapter.ViewHolder>(
    NodeDataDiff()
) {

    inner class ViewHolder( val binding : ItemTocBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Every property is set in both branches because view holders are recycled and would
         * otherwise keep a previous row's style or constraints.
         */
        fun bind(nodeData: NodeData,href: String) {
            val tocLink = nodeData.tocLink
            //set indentation
            binding.indentation.layoutParams= LinearLayout.LayoutParams(
                tocLink.flatLink.first * 50 , ViewGroup.LayoutParams.MATCH_PARENT
            )

            binding.chapter.text = tocLink.flatLink.second.outlineTitle

            //highlight current chapter with appropriate style
            if (tocLink.flatLink.second.href == href){
                TextViewCompat.setTextAppearance(binding.chapter,R.style.TextAppearance_VDP_LabelLarge)
                binding.chapter.setTextColor(binding.context.getAttrColorCompat(R.attr.colorSecondary))
            }else{
                TextViewCompat.setTextAppearance(binding.chapter,R.style.TextAppearance_VDP_BodyMedium)
                binding.chapter.setTextColor(binding.context.getAttrColorCompat(android.R.attr.textColor))
            }
            //set expansion arrow appearance
            if (nodeData.isExpandable){
                binding.expand.setVisible()
                with(binding.chapter){
                    // The title ends at the arrow's overlay, and the other right-edge constraint
                    // is cleared so the two don't conflict.
                    val params = layoutParams as ConstraintLayout.LayoutParams
                    params.rightToLeft = binding.expandOverlay.id
                    params.rightToRight = ConstraintLayout.LayoutParams.UNSET
                    layoutParams = params
                }
            }
            else{
                binding.expand.setInvisible()
                with(binding.chapter){
                    // Without an arrow, the title runs to the row's right edge instead.
                    val params = layoutParams as ConstraintLayout.LayoutParams
                    params.rightToRight = binding.root.id
                    params.rightToLeft = ConstraintLayout.LayoutParams.UNSET
                    layoutParams = params
                }
            }
            //rotate expansion arrow
            binding.expand.rotation = if (nodeData.isExpanded) 180f else 0f


            //set click listener on expand button
            binding.expandOverlay.post {
                val parentRect = Rect()
                binding.expand.apply {
                    setOnClickListener {
                        // This reads the expansion state captured at bind time, so the row must be
                        // rebound with new NodeData after a toggle before the next tap can reverse
                        // it.
                        if (nodeData.isExpanded) onNodeCollapsed(nodeData.nodeId)
                        else onNodeExpanded(nodeData.nodeId)
                    }
                }
                with(binding.expandOverlay){
                    getHitRect(parentRect)
                    binding.root.touchDelegate = TouchDelegate(parentRect,binding.expand)
                }
            }

            binding.root.setOnClickListener {
                onLinkSelected(tocLink.flatLink.second)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return ItemTocBinding.inflate(LayoutInflater.from(parent.context),
        parent,false).let {
            ViewHolder(it)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(this@TocTreeAdapter.getItem(position),href)
    }
}
