package kd.qmc.pqt.new8d.graph.node;

/**
 * 授权校验节点（已废弃）
 */
@Deprecated
public class LicenseCheckNode {
}
