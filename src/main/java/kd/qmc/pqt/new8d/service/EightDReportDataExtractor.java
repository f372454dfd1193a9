/*
 * Collects the newest stored data for each of the nine 8D stages D0 to D8 in one session and
 * returns it as a list of nine strings. getEightDReportData walks the fixed target-area names in
 * stage order and asks getLatestDataByTargetArea for the latest matching message record. A stage
 * with no record is filled with "{}", so the list always has nine entries.
 */
package kd.qmc.pqt.new8d.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.new8d.constant.MessagePersistenceConst;

public class EightDReportDataExtractor {

    private static final Log logger = LogFactory.getLog(EightDReportDataExtractor.class);

    /**
     * The array index is the stage number, so the list returned by getEightDReportData lines up
     * position for position with D0 to D8.
     */
    private static final String[] DATA_TARGET_AREAS = {
        "8d_d0data",
        "8d_d1data",
        "8d_d2data",
        "8d_d3data",
        "8d_d4data",
        "8d_d5data",
        "8d_d6data",
        "8d_d7data",
        "8d_d8data"
    };

    public List<String> getEightDReportData(Long sessionId) {
        List<String> result = new ArrayList<>(9);

        for (int i = 0; i < 9; i++) {
            String targetArea = DATA_TARGET_AREAS[i];
            String latestData = getLatestDataByTargetArea(sessionId, targetArea);
            // Missing stages become "{}" so each index stays aligned with its stage and no entry
            // is null.
            result.add(latestData != null ? latestData : "{}");
            logger.info("【报告数据提取】D{} targetArea={}, 数据长度={}", i, targetArea, latestData != null ? latestData.length() : 0);
        }

        return result;
    }

    private String getLatestDataByTargetArea(Long sessionId, String targetArea) {
        QFilter sessionFilter = new QFilter("sessionid", "=", sessionId);
        QFilter targetAreaFilter = new QFilter("targetarea", "=", targetArea);
        QFilter typeFilter = new QFilter("type", "=", MessagePersistenceConst.TYPE_ASSISTANT);

        // Joins all three conditions with and, so only assistant records of this session and target
        // area count.
        QFilter combinedFilter = sessionFilter.and(targetAreaFilter).and(typeFilter);

        // newest record first
        DynamicObjectCollection messages = QueryServiceHelper.query(
                "pqt_8dmessage_record",
                "content_tag",
                new QFilter[]{combinedFilter},
                "createtime DESC"
        );

        // Sorting by createtime DESC puts the newest record first; null is returned when there is
        // none.
        if (messages != null && !messages.isEmpty()) {
            return messages.get(0).getString("content_tag");
        }
        return null;
    }
}
