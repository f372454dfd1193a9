/*
 * Supplies the setup for a graph run: a checkpoint saver that persists through the database route
 * named qmc, and an empty mutable map for the initial inputs, both created anew on every call.
 */
package kd.qmc.pqt.new8d.config;

import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;
import kd.bos.db.DBRoute;
import kd.qmc.pqt.new8d.savers.db.DBSaver;

/**
 * 图配置类
 */
public class GraphConfig {

    public static BaseCheckpointSaver checkpointSaver() {
        return DBSaver.builder().dbRoute(DBRoute.of("qmc")).build();
    }

    public static Map<String, Object> initInputs() {
        return new HashMap<>(16);
    }
}
