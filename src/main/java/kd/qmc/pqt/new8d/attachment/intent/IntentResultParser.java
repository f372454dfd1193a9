/*
 * Turns a free-text LLM reply into an IntentRecognitionResult. parse trims the reply, keeps only
 * the body of the first ``` fenced block if there is one, and normalises curly quotes. It then
 * parses the text with fastjson and has parseResult fill each field, handing intent, location and
 * task list to small helpers. A null or blank reply, a null parse result or any exception gives
 * the same fallback: intent EXTRACT_ONLY, confidence 0.3, no location, tasks ["none"], and the
 * reason written into reasoning. The class holds no state, and parse never lets an exception
 * escape.
 */
package kd.qmc.pqt.new8d.attachment.intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.model.IntentRecognitionResult;
import kd.qmc.pqt.new8d.attachment.model.IntentType;
import kd.qmc.pqt.new8d.attachment.model.Location;
import kd.qmc.pqt.new8d.attachment.model.LocationType;

/**
 * 意图识别结果解析器
 * <p>
 * 解析LLM返回的JSON，支持嵌套Location结构
 * </p>
 */
public class IntentResultParser {

	private IntentResultParser() {
	}

	/**
	 * Lazily captures the body of the first fenced block, with or without a json tag; [\s\S] lets
	 * it span newlines, so "```json\n{\"a\":1}\n```" gives {"a":1}.
	 */
	private static final Pattern CODE_BLOCK_PATTERN = Pattern.compile("```(?:json)?\\s*([\\s\\S]*?)```");
    /**
     * Used both when a parsed reply has no confidence field and for every fallback result.
     */
    private static final double FALLBACK_CONFIDENCE = 0.3;

    public static IntentRecognitionResult parse(String jsonResponse) {
        if (jsonResponse == null || jsonResponse.trim().isEmpty()) {
            return createFallbackResult(ResManager.loadKDString("LLM返回为空", "IntentResultParser_0", "qmc-pqt-8dcore", new Object[0]));
        }
        try {
            String jsonContent = extractJsonContent(jsonResponse.trim());
            // A null object is checked below so that it goes to the fallback instead of reaching
            // parseResult.
            JSONObject jsonObject = JSON.parseObject(jsonContent);
            if (jsonObject == null) {
                return createFallbackResult(ResManager.loadKDString("JSON解析失败", "IntentResultParser_1", "qmc-pqt-8dcore", new Object[0]));
            }
            return parseResult(jsonObject);
        } catch (Exception e) {
            return createFallbackResult(ResManager.loadKDString("解析异常: {0}", "IntentResultParser_2", "qmc-pqt-8dcore", new Object[] { e.getMessage() }));
        }
    }

    private static String extractJsonContent(String response) {
        Matcher matcher = CODE_BLOCK_PATTERN.matcher(response);
        // Only the first fenced block is used; with no fence the whole trimmed reply is parsed as
        // is.
        String jsonContent = matcher.find() ? matcher.group(1).trim() : response;
        // Both opening curly quotes map to the left corner bracket and both closing ones to the
        // right, so single and double curly quotes become the same pair.
        jsonContent = jsonContent.replace(String.valueOf('\u201c'), "\u300c").replace(String.valueOf('\u201d'), "\u300d").replace(String.valueOf('\u2018'), "\u300c").replace(String.valueOf('\u2019'), "\u300d");
        return jsonContent;
    }

    private static IntentRecognitionResult parseResult(JSONObject jsonObject) {
        IntentRecognitionResult result = new IntentRecognitionResult();
        String intentCode = jsonObject.getString("intent");
        result.setIntent(parseIntentType(intentCode));
        Double confidence = jsonObject.getDouble("confidence");
        // A missing confidence becomes 0.3 rather than 0, matching the fallback value.
        result.setConfidence(confidence != null ? confidence.doubleValue() : FALLBACK_CONFIDENCE);
        result.setTargetLocation(parseLocationFromJson(jsonObject));
        result.setDetailDescription(jsonObject.getString("detail_description"));
        result.setDescription(jsonObject.getString("description"));
        result.setExtractTasks(parseExtractTasks(jsonObject.getJSONArray("extract_tasks")));
        result.setReasoning(jsonObject.getString("reasoning"));
        return result;
    }

    /**
     * 从JSON中解析位置信息
     * <p>
     * 支持两种格式：
     * 1. 扁平字段：
     *    - d_step: "d1", sub_location: "1.1"
     * 2. 嵌套对象：
     *    - target_location: { "d_step": "d1", ... }
     * </p>
     *
     * @param jsonObject LLM返回的JSON对象
     * @return Location对象
     */
    private static Location parseLocationFromJson(JSONObject jsonObject) {
        // 先尝试从扁平字段获取
        String dStepCode = jsonObject.getString("d_step");
        // Flat fields take priority: whenever d_step is non-empty, any nested target_location is
        // ignored.
        String subLocation = jsonObject.getString("sub_location");
        
        if (dStepCode != null && !dStepCode.isEmpty()) {
            return parseLocationFromFlatFormat(dStepCode, subLocation);
        }
        
        // 回退到嵌套格式
        JSONObject targetLocation = jsonObject.getJSONObject("target_location");
        return parseLocation(targetLocation);
    }

    /**
     * 从扁平格式解析位置信息
     *
     * @param dStepCode D级代码
     * @param subLocation 子位置代码
     * @return Location对象
     */
    private static Location parseLocationFromFlatFormat(String dStepCode, String subLocation) {
        // Unlike the nested form, this path never sets a location type or names; it keeps only the
        // step and the sub-location.
        Location location = new Location();
        DStep dStep = DStep.fromCode(dStepCode);
        location.setDStep(dStep);
        
        // If the step lookup gives null, the Location keeps a null step and the sub-location is
        // dropped.
        if (dStep == null) {
            return location;
        }
        
        if (subLocation != null && !subLocation.isEmpty()) {
            location.setSubLocation(subLocation);
        }
        
        return location;
    }

    private static IntentType parseIntentType(String code) {
        if (code == null || code.isEmpty()) {
            return IntentType.EXTRACT_ONLY;
        }
        // The code is lowercased before lookup, and a missing or unmatched code falls back to
        // EXTRACT_ONLY.
        IntentType type = IntentType.fromCode(code.toLowerCase());
        return type != null ? type : IntentType.EXTRACT_ONLY;
    }

    private static Location parseLocation(JSONObject jsonObject) {
        // A missing target_location gives a null result location, the same as the fallback.
        if (jsonObject == null) {
            return null;
        }
        Location location = new Location();
        String dStepCode = jsonObject.getString("d_step");
        DStep dStep = DStep.fromCode(dStepCode);
        location.setDStep(dStep);
        if (dStep == null) {
            return location;
        }
        String locationTypeCode = jsonObject.getString("location_type");
        LocationType locationType = LocationType.fromCode(locationTypeCode);
        location.setLocationType(locationType);
        location.setSubLocation(jsonObject.getString("sub_location"));
        location.setSubLocationName(jsonObject.getString("sub_location_name"));
        location.setItemNumber(jsonObject.getString("item_number"));
        location.setItemDisplay(jsonObject.getString("item_display"));
        // When no type is given or the lookup gives null, the type is inferred: a non-empty
        // sub_location means PREDEFINED, otherwise a non-empty item_number means DETAIL, otherwise
        // it stays null.
        if (locationType == null) {
            if (location.getSubLocation() != null && !location.getSubLocation().isEmpty()) {
                location.setLocationType(LocationType.PREDEFINED);
            } else if (location.getItemNumber() != null && !location.getItemNumber().isEmpty()) {
                location.setLocationType(LocationType.DETAIL);
            }
        }
        return location;
    }

    private static List<String> parseExtractTasks(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.isEmpty()) {
            // The result is never empty: a missing or empty array becomes the unmodifiable list
            // ["none"].
            return Collections.singletonList("none");
        }
        List<String> tasks = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            String task = jsonArray.getString(i);
            if (task != null && !task.trim().isEmpty()) {
                tasks.add(task.toLowerCase());
            }
        }
        return tasks.isEmpty() ? Collections.singletonList("none") : tasks;
    }

    private static IntentRecognitionResult createFallbackResult(String reason) {
        IntentRecognitionResult result = new IntentRecognitionResult();
        result.setIntent(IntentType.EXTRACT_ONLY);
        result.setConfidence(FALLBACK_CONFIDENCE);
        result.setTargetLocation(null);
        result.setDetailDescription("");
        result.setDescription("");
        result.setExtractTasks(Collections.singletonList("none"));
        // The reason is embedded into the reasoning text, so callers can tell a fallback from a
        // real parse by that field.
        result.setReasoning(ResManager.loadKDString("解析失败，使用兜底策略: {0}", "IntentResultParser_3", "qmc-pqt-8dcore", new Object[] { reason }));
        return result;
    }
}
