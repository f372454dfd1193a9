/*
 * Builds the data model for an 8D report presentation and returns it as one JSON string. It takes
 * the template URL for the given report number from EightDReportHelper and stamps in today's date
 * and the current user name. It then appends the slides decoded from the "data" input. Both an
 * empty input map and an empty script end the call early and return the input.
 */
package kd.qmc.pqt.core.action;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.helper.EightDReportHelper;
import kd.qmc.pqt.core.model.eightd.PPTDocument;
import kd.qmc.pqt.core.model.eightd.PPTPage;

/**
 * ppt数据
 */
public class GetPPTDataAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(GetPPTDataAction.class);

    @Override
    public Map<String, String> invokeAction(String script, Map<String, String> inputParam) {
        if (ObjectUtils.isEmpty(inputParam) || StringUtils.isEmpty(script)) {
            logger.warn("【GetPPTDataAction】Input parameters are null");
            return inputParam;
        }

        // A missing number becomes an empty string, and that empty string is still passed on to
        // the template lookup.
        String number = inputParam.getOrDefault("number","");

        String url = EightDReportHelper.getDocumentAttachmentUrl(number);

        // The date is taken at call time and formatted as year-month-day, so the output changes
        // from day to day.
        Date currentDate = new Date();

        // 创建SimpleDateFormat对象
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // 将Date对象格式化为字符串
        String formattedDate = dateFormat.format(currentDate);

        // The document title is a localized resource string, not a value taken from the input.
        PPTDocument resourceModel = new PPTDocument(ResManager.loadKDString("质量8D报告","GetPPTDataAction_0","qmc-pqt-8dcore"));
        // 模板
        resourceModel.setTemplateUrl(url);
        // 当前日期
        resourceModel.setDate(formattedDate);
        // 编号
        resourceModel.setNumber("8D_0001");
        // 用户名
        resourceModel.setUser(RequestContext.get().getUserName());

        String jsonData = inputParam.get("data");

        // The "data" value is a JSON array whose elements are themselves JSON array strings of
        // pages. For example, ["[{..},{..}]","[{..}]"] first yields two strings and then three
        // pages.
        List<String> stringList = JSONObject.parseArray(jsonData, String.class);

        // Pages from every entry are added to the slides in input order. A null or empty array, or
        // an empty inner entry, adds nothing.
        if(CollectionUtils.isNotEmpty(stringList)){
            for(String stringPage:stringList){
                List<PPTPage> pages = JSONObject.parseArray(stringPage, PPTPage.class);
                if(CollectionUtils.isNotEmpty(pages)) {
                    resourceModel.getSlides().addAll(pages);
                }
            }
        }

        // The single "data" key carries the whole serialized document.
        Map<String, String> mapOutput = new HashMap<>(1);
        mapOutput.put("data", SerializationUtils.toJsonString(resourceModel));
        return mapOutput;
    }

}
