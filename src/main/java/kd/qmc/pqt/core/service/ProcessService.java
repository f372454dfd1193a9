/*
 * Loads enabled process records of the GAI_PROCESS form by id and turns each one into an
 * AssistantSkill. getProcessByIdsAndOther reads the records through
 * BusinessDataServiceHelper.loadFromCache and passes each to doToSkill. doToSkill fills the
 * skill's basic fields and input tips, the upload settings held in a ResourceVO, and its suggested
 * questions.
 */
package kd.qmc.pqt.core.service;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.enums.EnableEnum;
import kd.qmc.pqt.core.enums.GaiFormIdEnum;
import kd.qmc.pqt.core.model.domain.AssistantSkill;
import kd.qmc.pqt.core.model.domain.ResourceVO;
import kd.qmc.pqt.core.model.domain.SuggestedAskData;

public class ProcessService {

    private static final Log log = LogFactory.getLog(ProcessService.class);
    /**
     * Field names of the process form read by doToSkill.
     */
    private static final String ID = "id";
    private static final String APP_ID ="app";
    private static final String PROCESS_NUMBER = "number";
    private static final String PROCESS_NAME = "name";
    private static final String PROCESS_DES = "desc";
    private static final String PROCESS_BLGS = "blgids";
    private static final String PROCESS_SERVICE_DES2 = "servicedesc";
    private static final String PROCESS_INPUT_TIPS = "inputtips";

    /**
     * The result keeps the order of ids. Ids without an enabled record are skipped, and a repeated
     * id yields a repeated skill. An empty collection returns an immutable empty list, and any
     * exception is logged, ends the work and returns the skills built so far.
     */
    public static List<AssistantSkill> getProcessByIdsAndOther(Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        List<AssistantSkill> skillList = new ArrayList<>(ids.size());
        try {
            //Process流程id，app助手应用id，number编码，name名称，desc流程描述，blgids业务领域id，servicedesc 取代desc的描述，inputtips 页面提示词，
            //isupload、maxuploadnums、filetypes 资源文件上传设置
            String selectFields ="id,app,number,name,desc,servicedesc,inputtips,blgids,entryentity_suggestedask,question,fileids,"+
                    "isupload,maxuploadnums,filetypes,isnew";
            QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr()).and("id", "in", ids);
            Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(GaiFormIdEnum.GAI_PROCESS.getId(),
                    selectFields,filter.toArray());
            if(cache.isEmpty()){
                return skillList;
            }
            for (Long id : ids) {
                // The loaded map is keyed by primary key, so each requested id is looked up
                // directly.
                DynamicObject dynamicObject = cache.get(id);
                if(dynamicObject==null){
                    continue;
                }
                skillList.add(doToSkill(dynamicObject));
            }
        } catch (Exception e) {
            log.error("Failed to load process skills by ids: " + ids, e);
            return skillList;
        }
        return skillList;
    }

    /**
     * The skill gets the id as a string, the number, the name and servicedesc as its description;
     * the other two constructor arguments are null.
     */
    private static AssistantSkill doToSkill(DynamicObject obj){
        AssistantSkill skill =new AssistantSkill(obj.getLong(ID)+"",
                obj.getString(PROCESS_NUMBER), obj.getString(PROCESS_NAME),
                null,obj.getString(PROCESS_SERVICE_DES2),null);
        skill.setInputTips(obj.getString(PROCESS_INPUT_TIPS));
        String resourceType = obj.getString("filetypes");
        // A null maxuploadnums value falls back to 10 uploads.
        int maxuploadnums =obj.getString("maxuploadnums")==null?10:obj.getInt("maxuploadnums");
        Boolean isupload = obj.getBoolean("isupload");
        Boolean isnew = obj.getBoolean("isnew");
        // Records not flagged isnew ignore their stored upload settings and get upload enabled, 10
        // files and a fixed list of extensions.
        if(!isnew){
            maxuploadnums =10;
            isupload =true;
            resourceType ="[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]";
        }
        ResourceVO resourceVO =new ResourceVO();
        resourceVO.setMaxNumber(maxuploadnums);
        resourceVO.setOtherMaxSzie(150);
        resourceVO.setPicMaxSize(10);
        resourceVO.setSupport(isupload);
        // filetypes holds a JSON array, which is flattened to a comma list: ["pdf","txt"] becomes
        // pdf,txt. An empty value is passed on unchanged.
        if(StringUtils.isNotEmpty(resourceType)){
            resourceType =JSONArray.parseArray(resourceType)
                    .stream().map(Object::toString).collect(Collectors.joining(","));
        }
        resourceVO.setResources(resourceType);
        skill.setResourceVO(resourceVO);
        // Each suggested-ask entry row becomes a SuggestedAskData, in row order, built from the
        // row's primary key, question and fileids.
        DynamicObjectCollection suggestedAskDataObjs =obj.getDynamicObjectCollection("entryentity_suggestedask");
        List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
        for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
            SuggestedAskData askData =new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                    dObjSuggestedAskData.getString("question"),dObjSuggestedAskData.getString("fileids"));

            suggestedAskDataList.add(askData);
        }
        skill.setSuggestedAsks(suggestedAskDataList);
        return skill;
    }


}
