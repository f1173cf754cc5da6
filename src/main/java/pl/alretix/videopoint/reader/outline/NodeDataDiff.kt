package pl.alretix.videopoint.reader.outline

import androidx.recyclerview.widget.DiffUtil

/**
 * both items are the same if their ids and the ids of their toc links are the same
 * both items have the same content if isExpanded, nodeLevel and isExpandable properties are the same
 * as well as the flat links and the numbers of children of their toc links
 * */
internal class NodeDataDiff : DiffUtil.ItemCallback<NodeData>() {

    /**
     * Both ids must match, so a reused nodeId that now points at a different toc link counts as a
     * new item.
     */
    override fun areItemsTheSame(oldItem: NodeData, newItem: NodeData): Boolean =
        (oldItem.nodeId == newItem.nodeId) && (oldItem.tocLink.nodeId == newItem.tocLink.nodeId)

    /**
     * Children are compared by count only, so a change inside a child list that keeps the same
     * size does not rebind the row.
     */
    override fun areContentsTheSame(oldItem: NodeData, newItem: NodeData): Boolean =
        (oldItem.isExpanded == newItem.isExpanded) && (oldItem.nodeLevel == newItem.nodeLevel) &&
                (oldItem.isExpandable == newItem.isExpandable) &&
                (oldItem.tocLink.flatLink.first == newItem.tocLink.flatLink.first) && (oldItem.tocLink.flatLink.second == newItem.tocLink.flatLink.second) &&
                (oldItem.tocLink.children.size == newItem.tocLink.children.size)
}
