package kd.qmc.pqt.new8d.graph.node;

/**
 * @deprecated
 * 附件预处理节点（已废弃）
 */
@Deprecated
public class AttachmentProcessNode {
}
