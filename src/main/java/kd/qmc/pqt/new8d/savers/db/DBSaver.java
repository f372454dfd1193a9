/*
 * Checkpoint saver of the graph runs that keeps every checkpoint in the database of the given
 * route: one T_NOVA_GRAPH_THREAD row per thread name (the RunnableConfig thread id) and one
 * T_NOVA_GRAPH_CHECKPOINT row per saved step. The instance holds no state, so a new one on every
 * call sees what earlier ones saved.
 */
package kd.qmc.pqt.new8d.savers.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;
import kd.ai.nova.graph.checkpoint.Checkpoint;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据库检查点保存器
 */
public class DBSaver implements BaseCheckpointSaver {

    /**
     * Used only by isSerializable, at debug level, to record a state value that was left out of a
     * checkpoint.
     */
    private static final Log logger = LogFactory.getLog(DBSaver.class);

    /**
     * Every query and insert of this saver goes to this route; the builder passes it through
     * without checking it.
     */
    private final DBRoute dbRoute;

    private DBSaver(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    /**
     * Instances come only from the builder, since the constructor is private.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void put(RunnableConfig config, Checkpoint checkpoint) {
        // orElseThrow throws NoSuchElementException when the config carries no thread id, before
        // anything is written.
        String threadName = config.threadId().orElseThrow();
        Long threadId = findThreadId(threadName);
        // No unreleased thread row has this name yet, so a new one is created with FIS_RELEASED 0,
        // which makes it visible to findThreadId and list.
        if (threadId == null) {
            threadId = DB.genLongIds("T_NOVA_GRAPH_THREAD", 1)[0];
            DB.update(dbRoute, "INSERT INTO T_NOVA_GRAPH_THREAD (FTHREAD_ID, FTHREAD_NAME, FIS_RELEASED) VALUES (?, ?, 0)",
                    new Object[]{threadId, threadName});
        }
        // Each call appends a new checkpoint row and never updates or deletes one, so a thread's
        // history grows with every saved step; FSAVED_AT is the server clock at insert time.
        DB.update(dbRoute, "INSERT INTO T_NOVA_GRAPH_CHECKPOINT (FID, FTHREAD_ID, FNODE_ID, FNEXT_NODE_ID, FSTATE, FSAVED_AT) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{DB.genLongIds("T_NOVA_GRAPH_CHECKPOINT", 1)[0], threadId, checkpoint.getNodeId(),
                        checkpoint.getNextNodeId(), serialize(checkpoint.getState()), new Timestamp(System.currentTimeMillis())});
    }

    @Override
    public List<Checkpoint> list(RunnableConfig config) {
        // Only threads with FIS_RELEASED 0 are read, and rows are ordered by FID descending, so
        // the first element is the row with the highest id. An unknown or released thread name
        // gives an empty list.
        return DB.query(dbRoute, "SELECT c.FNODE_ID, c.FNEXT_NODE_ID, c.FSTATE FROM T_NOVA_GRAPH_CHECKPOINT c"
                        + " INNER JOIN T_NOVA_GRAPH_THREAD t ON t.FTHREAD_ID = c.FTHREAD_ID"
                        + " WHERE t.FTHREAD_NAME = ? AND t.FIS_RELEASED = 0 ORDER BY c.FID DESC",
                new Object[]{config.threadId().orElseThrow()}, rs -> {
                    List<Checkpoint> checkpoints = new ArrayList<>();
                    while (rs.next()) {
                        // A null FSTATE column becomes an empty state map (see deserialize), not a
                        // null.
                        checkpoints.add(new Checkpoint(rs.getString(1), rs.getString(2), deserialize(rs.getBytes(3))));
                    }
                    return checkpoints;
                });
    }

    private Long findThreadId(String threadName) {
        // Returns null when no unreleased row has this name; if several match, the first row the
        // query returns is used.
        return DB.query(dbRoute, "SELECT FTHREAD_ID FROM T_NOVA_GRAPH_THREAD WHERE FTHREAD_NAME = ? AND FIS_RELEASED = 0",
                new Object[]{threadName}, rs -> rs.next() ? rs.getLong(1) : null);
    }

    /**
     * 只保存可序列化的状态值；消息推送器等运行期对象由每轮的输入重新提供
     */
    private static byte[] serialize(Map<String, Object> state) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Entries whose value fails isSerializable are dropped and the rest keep their order.
            // For example, a state of {question="x", pusher=<non-serializable object>} is stored
            // as {question="x"}, so pusher is absent after reading.
            LinkedHashMap<String, Object> kept = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : state.entrySet()) {
                if (isSerializable(entry.getValue())) {
                    kept.put(entry.getKey(), entry.getValue());
                }
            }
            out.writeObject(kept);
        } catch (IOException e) {
            throw new IllegalStateException("checkpoint state", e);
        }
        return bytes.toByteArray();
    }

    private static boolean isSerializable(Object value) {
        // A null value passes, so a key mapped to null is kept. A value whose class is not
        // Serializable is rejected without a trial write.
        if (value != null && !(value instanceof Serializable)) {
            return false;
        }
        // The trial write to a discarding stream catches values that are Serializable but hold a
        // non-serializable field, because NotSerializableException is an IOException.
        try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
            out.writeObject(value);
            return true;
        } catch (IOException e) {
            logger.debug("checkpoint skips a value that is not serializable: {}", e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deserialize(byte[] data) {
        // A null column gives a new empty map the caller may change.
        if (data == null) {
            return new LinkedHashMap<>();
        }
        // A corrupt blob or a class missing from the classpath throws IllegalStateException, which
        // makes the whole list call fail, not only that row.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (Map<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("checkpoint state", e);
        }
    }

    public static class Builder {
        private DBRoute dbRoute;

        public Builder dbRoute(DBRoute dbRoute) {
            this.dbRoute = dbRoute;
            return this;
        }

        public DBSaver build() {
            return new DBSaver(dbRoute);
        }
    }
}
