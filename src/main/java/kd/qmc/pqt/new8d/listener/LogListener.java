/*
 * Marker listener that adds no behaviour beyond the GraphLifecycleListener interface.
 */
package kd.qmc.pqt.new8d.listener;

import kd.ai.nova.graph.GraphLifecycleListener;

public class LogListener implements GraphLifecycleListener {
}
