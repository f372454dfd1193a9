/*
 * Answers the "newChat" event by generating a fresh string id and returning it under the key "id"
 * in a newChat result.
 */
package kd.qmc.pqt.new8d.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.qmc.pqt.core.enums.ResultActionType;
import kd.qmc.pqt.core.helper.ResponseResultHelper;
import kd.qmc.pqt.new8d.utils.IdGenerator;

public class NewChatHandler implements EventHandler {

	@Override
	public String getEventName() {
		return "newChat";
	}

	@Override
	public Map<String, Object> handle(final JSONObject requestData) {
		String newId = IdGenerator.genStringId();
		// The id is made anew on each call and nothing is kept between calls.
		Map<String, Object> data = new HashMap<>(2);
		data.put("id", newId);
		return ResponseResultHelper.buildResult(ResultActionType.newChat.name(), data);
	}
}
