/*
 * Shows a table of contents as a collapsible tree in a RecyclerView. The constructor flattens the
 * nested TocLink tree depth-first into a master list of NodeData. Each node carries its ancestor
 * ids, its depth and whether it has children. Only the roots are shown at first. Expand and
 * collapse callbacks from TocTreeAdapter edit the visible list, and each change ends by submitting
 * a copy of that list to the adapter.
 */
package pl.alretix.videopoint.reader.outline

import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min
import org.readium.r2.shared.publication.Link

internal class TocTreeView(
    recyclerView: RecyclerView,
    nodes: List<TocLink>,
    href: String,
    onLinkSelected: (Link) -> Unit
) {

    /**
     * Master list of all nodes in depth-first order; nodesUi holds only the rows currently
     * visible.
     */
    private val nodes = mutableListOf<NodeData>()
    private val nodesUi = mutableListOf<NodeData>()

    private val tocTreeAdapter: TocTreeAdapter

    init {
        tocTreeAdapter =
            TocTreeAdapter(
                href = href,
                onLinkSelected = onLinkSelected,
                onNodeCollapsed = { nodeId -> collapseNode(nodeId) },
                onNodeExpanded = { nodeId -> expandNode(nodeId) })

        val allNodes = mutableListOf<NodeData>()
        allNodes.addAll(recursiveGetChildren(emptyList(), nodes) ?: emptyList())
        allNodes.forEach {
            it.nodeLevel = findNodeLevel(it)
            it.isExpandable = isExpandable(allNodes, it)
        }
        this.nodes.addAll(allNodes)

        this.nodesUi.addAll(allNodes.filter { it.nodeLevel == 0 })
        recyclerView.adapter = tocTreeAdapter

        requestUpdateTree()
    }

    /**
     * Flattens depth-first, each node followed by its subtree; parentNodeIds lists ancestors root
     * first, so a child of node 3 under node 1 gets [1, 3]. Returns null for a null or empty list.
     */
    private fun recursiveGetChildren(
        parentIds: List<Int>,
        listChild: List<TocLink>?
    ): MutableList<NodeData>? {
        if (listChild.isNullOrEmpty()) return null

        val list = mutableListOf<NodeData>()

        for (childNode in listChild) {
            val ids: MutableList<Int> = mutableListOf<Int>().apply {
                addAll(parentIds)
                add(childNode.nodeId)
            }

            list.add(
                NodeData(
                    tocLink = childNode,
                    nodeId = childNode.nodeId,
                    parentNodeIds = parentIds.toMutableList(),
                )
            )

            val childElements = recursiveGetChildren(ids.toMutableList(), childNode.children)
                ?: emptyList<NodeData>()
            list.addAll(childElements)
        }
        return list
    }

    private fun expandNode(nodeId: Int) {
        val nodePosition = nodesUi.indexOfFirst { it.nodeId == nodeId }
        if (nodePosition == -1) return

        val nodeData = nodes.firstOrNull { it.nodeId == nodeId }
        if (nodeData == null || !nodeData.isExpandable) return

        nodeData.isExpanded = true

        val isLastElement = nodePosition == nodesUi.size - 1
        // Replaces the row with a copy, so the visible list holds a new instance carrying
        // isExpanded = true.
        nodesUi.removeAt(nodePosition)

        if (isLastElement) {
            nodesUi.add(nodeData.copy())
        } else {
            nodesUi.add(max(0, nodePosition), nodeData.copy())
        }

        // Inserts only direct children, one level deeper, right after the node: [A, B] with A
        // expanded becomes [A, A1, A2, B]. Deeper rows appear only when their own parent is
        // expanded.
        if (isLastElement) {
            nodesUi.addAll(
                nodes.filter {
                    it.parentNodeIds.contains(nodeId) && it.nodeLevel == (nodeData.nodeLevel + 1)
                }
            )
        } else {
            nodesUi.addAll(
                min(nodesUi.size - 1, nodePosition + 1),
                nodes.filter {
                    it.parentNodeIds.contains(nodeId) && it.nodeLevel == (nodeData.nodeLevel + 1)
                }
            )
        }

        requestUpdateTree()
    }

    private fun collapseNode(nodeId: Int) {
        val nodePosition = nodesUi.indexOfFirst { it.nodeId == nodeId }
        if (nodePosition == -1) return

        val nodeData = nodes.firstOrNull { it.nodeId == nodeId }
        if (nodeData == null || !nodeData.isExpandable) return

        nodeData.isExpanded = false

        val isLastElement = nodePosition == nodesUi.size - 1
        nodesUi.removeAt(nodePosition)

        if (isLastElement) {
            nodesUi.add(nodeData.copy())
        } else {
            nodesUi.add(max(0, nodePosition), nodeData.copy())
        }

        // Marks every descendant collapsed, so expanding this node again shows its children
        // folded.
        nodes.forEach {
            if (it.parentNodeIds.contains(nodeId)) {
                it.isExpanded = false
            }
        }

        // Drops visible descendants at any depth, not just direct children.
        nodesUi.removeAll { it.parentNodeIds.contains(nodeId) }
        requestUpdateTree()
    }

    private fun requestUpdateTree() {
        // Submits copies so later edits to nodes and nodesUi do not alter the list the adapter
        // already holds.
        val nodesUiCopy = nodesUi.map { it.copy() }
        tocTreeAdapter.submitList(nodesUiCopy)
    }

    /**
     * Depth equals the number of ancestors: a root is 0 and a child of a root is 1.
     */
    private fun findNodeLevel(node: NodeData): Int {
        var level = 0

        node.parentNodeIds.forEach { nodeId ->
            level++;
        }

        return level
    }

    private fun isExpandable(allNodes: List<NodeData>, node: NodeData): Boolean {
        return allNodes.any { it.parentNodeIds.contains(node.nodeId) }
    }
}
