/*
 * Reads the workflow engine's thread and checkpoint tables with raw SQL to tell whether a named
 * thread is live and which 8D stage it last reached. Both queries treat a thread as live only when
 * FIS_RELEASED is 0. Both bind the thread name as a parameter, while table and column names come
 * from the constants below. Errors never reach the caller: existsByThreadName answers false and
 * resolveCurrentStage answers D0.
 */
package kd.qmc.pqt.new8d.repository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作流状态仓库
 * 负责直接查询 Nova Graph 的线程表和检查点表，判断工作流线程是否存在并解析当前阶段
 */
public class WorkflowStateRepository {

    private static final Log logger = LogFactory.getLog(WorkflowStateRepository.class);
    /**
     * Both queries run against this data source, so the tables must be reachable through the qmc
     * route.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("qmc");

    // 工作流线程表
    private static final String TABLE_THREAD = "T_NOVA_GRAPH_THREAD";
    private static final String COL_FTHREAD_NAME = "FTHREAD_NAME";
    /**
     * Released threads have a non-zero value here and are ignored by both queries.
     */
    private static final String COL_FIS_RELEASED = "FIS_RELEASED";

    // 检查点表
    private static final String TABLE_CHECKPOINT = "T_NOVA_GRAPH_CHECKPOINT";
    private static final String COL_FTHREAD_ID = "FTHREAD_ID";
    private static final String COL_FNODE_ID = "FNODE_ID";
    /**
     * Checkpoints are sorted on this column in descending order so the newest comes first.
     */
    private static final String COL_FSAVED_AT = "FSAVED_AT";

    // 从node_id中提取D阶段标识，只匹配D0~D8
    private static final Pattern STAGE_PATTERN = Pattern.compile("[Dd]([0-8])");

    /**
     * 判断 threadName 是否在 T_NOVA_GRAPH_THREAD 表中存在（未释放）
     *
     * @param threadName 工作流线程名称
     * @return true 如果记录存在，false 否则
     */
    public boolean existsByThreadName(String threadName) {
        if (threadName == null || threadName.isEmpty()) {
            logger.warn("ThreadName is null or empty");
            return false;
        }

        try {
            String sql = String.format(
                    "SELECT COUNT(1) FROM %s WHERE %s = ? AND %s = 0",
                    TABLE_THREAD, COL_FTHREAD_NAME, COL_FIS_RELEASED
            );

            // Reads the single COUNT value, falling back to 0 if no row comes back.
            Integer count = DB.query(DB_ROUTE, sql, new Object[]{threadName}, rs -> {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return 0;
            });

            // More than one unreleased row with the same name still counts as existing.
            boolean exists = count != null && count > 0;
            logger.debug("Workflow state exists check: threadName={}, exists={}", threadName, exists);
            return exists;

        } catch (Exception e) {
            logger.error("Failed to check workflow state exists: threadName={}", threadName, e);
            // A database error is reported as "does not exist" rather than rethrown.
            return false;
        }
    }

    /**
     * 解析当前8D进度，返回最新的阶段标识
     * 通过 T_NOVA_GRAPH_THREAD 找到 threadId，再从 T_NOVA_GRAPH_CHECKPOINT 取最新检查点
     *
     * @param threadName 工作流线程名称
     * @return 当前阶段标识（D0~D8），默认返回 D0
     */
    public String resolveCurrentStage(String threadName) {
        if (threadName == null || threadName.isEmpty()) {
            logger.warn("ThreadName is null or empty, returning default stage D0");
            return "D0";
        }

        try {
            // The subquery gathers the ids of all unreleased threads with this name, so
            // checkpoints of several such threads are mixed and the newest overall wins.
            String sql = String.format(
                    "SELECT %s FROM %s WHERE %s IN (SELECT %s FROM %s WHERE %s = ? AND %s = 0) ORDER BY %s DESC",
                    COL_FNODE_ID, TABLE_CHECKPOINT,
                    COL_FTHREAD_ID, COL_FTHREAD_ID, TABLE_THREAD, COL_FTHREAD_NAME, COL_FIS_RELEASED,
                    COL_FSAVED_AT
            );

            // Only the first row, the most recently saved checkpoint, is read; the rest of the
            // result is ignored.
            String nodeId = DB.query(DB_ROUTE, sql, new Object[]{threadName}, rs -> {
                if (rs.next()) {
                    return rs.getString(COL_FNODE_ID);
                }
                return null;
            });

            if (nodeId == null || nodeId.isEmpty()) {
                logger.debug("No checkpoint found for threadName={}, returning default stage D0", threadName);
                return "D0";
            }

            // 从node_id中提取阶段标识
            Matcher matcher = STAGE_PATTERN.matcher(nodeId);
            // find searches anywhere in the id for the first D or d followed by 0 to 8, e.g.
            // "d3_analysis" gives D3, "D12" gives D1, and "node_D9" has no match and falls through
            // to D0.
            if (matcher.find()) {
                // The result always uses an upper-case D, whatever the case in nodeId.
                String stage = "D" + matcher.group(1);
                logger.info("Resolved current stage: threadName={}, nodeId={}, stage={}", threadName, nodeId, stage);
                return stage;
            }

            // 无法从node_id中提取阶段，返回默认值
            logger.warn("Could not extract stage from nodeId={}, returning default stage D0", nodeId);
            return "D0";

        } catch (Exception e) {
            logger.error("Failed to resolve current stage for threadName={}, returning default stage D0", threadName, e);
            // D0 is also returned for empty names, missing checkpoints and errors, so callers
            // cannot tell a real D0 from a failure.
            return "D0";
        }
    }
}
