/*
 * Contract for graph nodes: an identifier plus an asynchronous action.
 */
package kd.qmc.pqt.new8d.graph.node;

import kd.ai.nova.graph.action.AsyncNodeAction;

/**
 * Base Node interface
 */
public interface Node {
    String getNodeId();
    AsyncNodeAction async();
}
