/*
 * Reads run headers and run step lines of the gai_run form into Run and RunStep objects keyed by
 * id. Both lookups query only the requested ids. An empty id set returns an empty map without
 * querying, and no matching rows also gives an empty map.
 */
package kd.qmc.pqt.core.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.agent.Run;
import kd.qmc.pqt.core.model.agent.RunStep;

public class RunService {

    public static final String GAI_RUN_FORM_ID = "gai_run";

    /**
     * Maps each matching gai_run row to a Run keyed by run id, copying its status, session id,
     * message id, assistant message id and metadata tag.
     */
    public static Map<Long,Run> getIdRunMap(Set<Long> runIdList){
        if (CollectionUtils.isEmpty(runIdList)) {
            return new HashMap<>(0);
        }
        Map<Long,Run> idRunMap = new HashMap<>(runIdList.size());
        QFilter filter =new QFilter("id","in",runIdList);
        String selectProperties ="id,runstatus,sessionid,messageid,assistantmessageid,metadata_tag";
        DynamicObjectCollection runData = QueryServiceHelper.query(GAI_RUN_FORM_ID,
                selectProperties, new QFilter[]{filter});
        if (CollectionUtils.isEmpty(runData)) {
            return idRunMap;
        }
        runData.stream().forEach(runDo -> {
            Run run =new Run();
            run.setRunId(runDo.getLong("id"));
            run.setRunStatus(runDo.getString("runstatus"));
            run.setSessionId(runDo.getLong("sessionid"));
            run.setMessageId(runDo.getLong("messageid"));
            run.setAssistantMessageId(runDo.getLong("assistantmessageid"));
            run.setMetadataTag(runDo.getString("metadata_tag"));
            idRunMap.put(run.getRunId(),run);
        });
        return idRunMap;
    }

    /**
     * Filters on the step entry id, so each result row is one gai_run_step_entry line carrying its
     * header id. The map is keyed by step id, and the header id is kept as the step's run id.
     */
    public static Map<Long, RunStep> getIdRunStepMap(Set<Long> runStepIdList) {
        if (CollectionUtils.isEmpty(runStepIdList)) {
            return new HashMap<>(0);
        }
        Map<Long, RunStep> idRunStepMap = new HashMap<>(runStepIdList.size());
        QFilter filter =new QFilter("gai_run_step_entry.id","in",runStepIdList);
        String selectProperties ="id,gai_run_step_entry.id,gai_run_step_entry.stepdetails_tag,gai_run_step_entry.stepchatitemid," +
                "gai_run_step_entry.type,gai_run_step_entry.stepstatus";
        DynamicObjectCollection runStepData = QueryServiceHelper.query(GAI_RUN_FORM_ID,
                selectProperties, new QFilter[]{filter});
        if (CollectionUtils.isEmpty(runStepData)) {
            return idRunStepMap;
        }
        // The entry's stepchatitemid becomes the step's message id.
        runStepData.stream().forEach(runStepDo -> {
            RunStep runStep =new RunStep();
            runStep.setRunId(runStepDo.getLong("id"));
            runStep.setRunStepId(runStepDo.getLong("gai_run_step_entry.id"));
            runStep.setMessageId(runStepDo.getLong("gai_run_step_entry.stepchatitemid"));
            runStep.setType(runStepDo.getString("gai_run_step_entry.type"));
            runStep.setStepStatus(runStepDo.getString("gai_run_step_entry.stepstatus"));
            runStep.setStepDetailsTag(runStepDo.getString("gai_run_step_entry.stepdetails_tag"));
            idRunStepMap.put(runStep.getRunStepId(),runStep);
        });
        return idRunStepMap;
    }
}
