/*
 * Changes gai_chat_session records that are loaded by the numeric sessionId string in the request
 * JSON. Deleting does not remove the record: it sets enable to the key of EnableEnum.NO and saves,
 * while renaming stores the request's title as the name. Both methods return true only when the
 * session exists and the save returns at least one object.
 */
package kd.qmc.pqt.core.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.pqt.core.enums.EnableEnum;

public class GaiDataHelper {
	
	final static String CHAT_SESSION_FORM_ID = "gai_chat_session";
	
	public static boolean deleteChat(JSONObject requestData) {
    	//获取对话id
    	long sessionId = Long.parseLong(requestData.getString("sessionId"));
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle(sessionId, CHAT_SESSION_FORM_ID);
        if(chatInfoDo != null) {
        	//修改对话状态
        	chatInfoDo.set("enable", EnableEnum.NO.getKeyStr());
            //调用保存
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatInfoDo});
            if(saveObjs != null && saveObjs.length>0) {
                return true;
            } else {
            	return false;
            }
        } else {
        	return false;
        }
    }
    
    public static boolean renameChat(JSONObject requestData) {
    	//获取对话id
    	long sessionId = Long.parseLong(requestData.getString("sessionId"));
    	//获取重命名后的新名称
    	String title = requestData.getString("title");
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle(sessionId, CHAT_SESSION_FORM_ID);
        if(chatInfoDo != null) {
        	//修改对话名称
        	chatInfoDo.set("name", title);
            //调用保存
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatInfoDo});
            if(saveObjs != null && saveObjs.length>0) {
                return true;
            } else {
            	return false;
            }
        } else {
        	return false;
        }
    }

}
