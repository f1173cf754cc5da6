package pl.alretix.videopoint.reader.outline

/**
 * Represents a node in the tree
 * @param nodeId is the id of the node in the tree
 * @param tocLink is the original TocLink
 * @param parentNodeIds is a list of node ids of its parents in upper levels
 * @param nodeLevel describes the level of the tree where the node is
 * @param isExpanded describes whether the node is expanded
 * @param isExpandable describes whether the node can be expanded
 */
internal data class NodeData(
    val nodeId: Int,
    val tocLink: TocLink,
    val parentNodeIds: List<Int>,
    var nodeLevel: Int,
    var isExpanded: Boolean,
    var isExpandable: Boolean
) {
    /**
     * Starts every node at level 0, collapsed and not expandable. Note that tocLink comes before
     * nodeId here, unlike the primary constructor.
     */
    constructor(tocLink: TocLink, nodeId: Int, parentNodeIds: List<Int>) : this(
        nodeId,
        tocLink,
        parentNodeIds,
        0,
        false,
        false
    )
}
