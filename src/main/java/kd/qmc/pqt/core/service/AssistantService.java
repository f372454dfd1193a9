/*
 * Reads assistant configuration records from the form given by GAI_GPT_ASSISTANT_CONFIG. The
 * field-name constants are the selected columns, and queryKey joins them into the column list that
 * getOne reads. getOne maps one record into an Assistant and fills in a default icon URL when the
 * picture is empty. getChatSessionTag reads a separate column and splits it on commas.
 */
package kd.qmc.pqt.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.core.enums.GaiFormIdEnum;
import kd.qmc.pqt.core.model.domain.Assistant;

/**
 * 助手配置 服务类
 *
 */
public class AssistantService {

	public static final String ID = "id";
	// 图标
	public static final String ASS_PICTURE = "picture";
	// 显示名称
	public static final String ASS_NAME = "name";
	// 编号
	public static final String ASS_NUMBER = "number";
	// 对话页开场白
	public static final String ASS_OPENING_SPEECH = "openingspeech";
	// 助手介绍
	public static final String ASS_INTRODUCE = "introduce";
	// 助手系统人设
	public static final String ASS_PERSONA = "persona";
	// 助手类型
	public static final String ASS_TYPE = "type";
	// 状态
	public static final String ASS_ENABLE = "enable";
	// 提示词
	public static final String ASS_PROMPT = "prompt";
	// 适用全员
	public static final String ASS_ALL_STAFF_ASSISTANT = "allstaffassistant";

	/**
	 * The comma-joined list of selectable columns; a new field must be added here before getOne
	 * can read it from the row.
	 */
	public static final String queryKey =
			ID + "," + ASS_NUMBER + "," + ASS_PICTURE + "," + ASS_NAME + "," + ASS_INTRODUCE + "," + ASS_PROMPT + "," + ASS_PERSONA + ","
					+ ASS_TYPE + "," + ASS_ENABLE + "," + ASS_OPENING_SPEECH + "," + ASS_ALL_STAFF_ASSISTANT;

	/**
	 * Icon paths are relative. They are prefixed with the domain context URL where they are used.
	 */
	public static final String PIC_STATIC_PRE = "/kingdee/gai/images/pc/icon/";
	public static final String DEFAULT_PIC_NAME = "Cosmic_48_48.png";

	// 对话页 欢迎信息默认图标
	public static final String DEFAULT_WELCOME_PIC = PIC_STATIC_PRE + "Cosmic_84_84.png";
	// 默认图标
	public static final String DEFAULT_PIC = PIC_STATIC_PRE + DEFAULT_PIC_NAME;

	public static final String[] DEFAULT_ASSISTANT_NAME_ARR = { "8D", "Kingdee 8D Assistant" };

	/**
	 * 获取一个助手信息
	 */
	public static Assistant getOne(long assId) {
		// A missing id yields null, which the caller receives directly.
		DynamicObject obj = QueryServiceHelper.queryOne(GaiFormIdEnum.GAI_GPT_ASSISTANT_CONFIG.getId(), queryKey,
				new QFilter[] { new QFilter(ID, QCP.equals, assId) });
		if (obj == null) {
			return null;
		}
		Assistant assistant = new Assistant();
		assistant.setName(obj.getString(ASS_NAME));
		assistant.setPicture(obj.getString(ASS_PICTURE));
		assistant.setIntroduce(obj.getString(ASS_INTRODUCE));
		assistant.setOpeningSpeech(obj.getString(ASS_OPENING_SPEECH));
		assistant.setPersona(obj.getString(ASS_PERSONA));
		assistant.setType(obj.getString(ASS_TYPE));
		assistant.setEnable(obj.getString(ASS_ENABLE));
		// The id is read as a long, and the prompt column is stored as the prompt id rather than
		// as prompt text.
		assistant.setId(obj.getLong(ID));
		assistant.setPromptId(obj.getLong(ASS_PROMPT));
		// Only an empty stored picture is replaced, giving the domain context URL plus the 48x48
		// default icon; a non-empty value is returned unchanged.
		if (StringUtils.isEmpty(assistant.getPicture())) {
			String pictureUrl = PictureAvatarService.getDomainContextUrl() + DEFAULT_PIC;
			assistant.setPicture(pictureUrl);
		}
		return assistant;
	}

	/**
	 * 助手会话标识（支持逗号分隔的字符串）
	 */
	public static List<String> getChatSessionTag(long assistantId) {
		// An empty list is returned when the record is missing or the column is empty.
		List<String> tagList = new ArrayList<>(2);
		QFilter filter = new QFilter(ID, QCP.equals, assistantId);
		DynamicObject assistantDo = QueryServiceHelper.queryOne(GaiFormIdEnum.GAI_GPT_ASSISTANT_CONFIG.getId(),
						"id,chatsessiontag", new QFilter[] {filter});
		if (assistantDo != null) {
			// 助手与智能体 会话标识（支持逗号分隔的字符串）
			String chatSessionTag = assistantDo.getString("chatsessiontag");
			if(StringUtils.isNotEmpty(chatSessionTag)){
				// For example, "a,b" becomes ["a","b"]. The list comes from Arrays.asList, so it
				// has a fixed size and callers cannot add to it.
				String[] chatSessionTagArr = StringUtils.split(chatSessionTag, ",");
				tagList = Arrays.asList(chatSessionTagArr);
			}
		}
		return tagList;
	}


}
