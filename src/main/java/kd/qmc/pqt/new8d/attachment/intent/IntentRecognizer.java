/*
 * Turns a recognition context into an intent result by asking an LLM and then correcting its
 * answer with fixed rules. recognize builds a system prompt and a user prompt, streams the model
 * reply into one string, parses it, and then runs the corrections in a set order: add-keyword
 * correction, d-step autofill, low-confidence handling, location type correction and item number
 * allocation. Any exception in that chain yields a fallback result with confidence 0.3. The static
 * helpers divide results by the two thresholds into auto-execute, confirm, and
 * let-the-user-choose. The class keeps no per-call state, so one instance can serve repeated
 * calls.
 */
package kd.qmc.pqt.new8d.attachment.intent;

import java.util.Collections;
import java.util.List;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.core.data.message.AiMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.qmc.pqt.new8d.advisor.LoggingAdvisor;
import kd.qmc.pqt.new8d.attachment.location.ItemNumberAllocator;
import kd.qmc.pqt.new8d.attachment.location.LocationConfig;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.model.IntentRecognitionResult;
import kd.qmc.pqt.new8d.attachment.model.IntentType;
import kd.qmc.pqt.new8d.attachment.model.Location;
import kd.qmc.pqt.new8d.attachment.model.LocationType;
import kd.qmc.pqt.new8d.config.ChatConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 意图识别器
 * <p>
 * 提供LLM调用、降级方案、违规规则修正等功能。
 * </p>
 * <p>
 * 置信度分层：
 * <ul>
 *   <li>>= 0.7: 可直接执行</li>
 *   <li>0.5-0.7: 推荐意图，确认后执行</li>
 *   <li>< 0.5: 用户选意图兜底</li>
 * </ul>
 * </p>
 */
public class IntentRecognizer {
	private static final Logger log = LoggerFactory.getLogger(IntentRecognizer.class);
	/**
	 * The upper bound of needsUserConfirmation's confirm band, the confidence the keyword
	 * correction sets, and the least confidence AttachmentIntentDispatcher handles directly.
	 */
	public static final double AUTO_EXECUTE_THRESHOLD = 0.7;

	public static final double RECOMMEND_THRESHOLD = 0.5;

	/**
	 * Lies below RECOMMEND_THRESHOLD, so every fallback result makes needsFallbackSelection return
	 * true.
	 */
	private static final double FALLBACK_CONFIDENCE = 0.3;

	/*
	 * 该方法为识别的主方法，用于意图识别
	 *
	 * @param context 将识别所需的上下文信息存入后传入
	 *
	 * @return 返回识别获得的内容的结果
	 *
	 *
	 */
	public IntentRecognitionResult recognize(IntentRecognitionContext context) {
		if (context == null) {
			log.warn("识别上下文为空，返回兜底结果");
			return createDefaultFallbackResult();
		}

		log.debug("开始意图识别，上下文: {}", context);

		try {
			String systemPrompt = IntentPromptBuilder.buildSystemPrompt();
			String userPrompt = IntentPromptBuilder.buildPrompt(context);
			log.debug("构建的System Prompt长度: {}, User Prompt长度: {}",
					systemPrompt.length(), userPrompt.length());

			String llmResponse = callLlm(systemPrompt, userPrompt);
			log.debug("LLM响应: {}", llmResponse);

			IntentRecognitionResult result = IntentResultParser.parse(llmResponse);

			// Order matters: the keyword correction may switch the intent to REPORT_ONLY and set
			// confidence to 0.7. Because it runs before the autofill and before the threshold
			// check, that result gets its d-step and is not treated as low confidence.
			correctExtractOnlyBasedOnAddKeywords(result, context);

			autoFillDStepForReportIntent(result, context);

			// For example, confidence 0.4 with intent BOTH keeps BOTH and only appends a note,
			// while 0.4 with intent null or ARCHIVE replaces the intent with getDefaultIntent for
			// the current step and file type.
			if (result.getConfidence() < RECOMMEND_THRESHOLD) {
				if (result.getIntent() != null && result.getIntent() != IntentType.ARCHIVE) {
					result.setReasoning(ResManager.loadKDString(
							"{0}; 置信度偏低，保留LLM识别结果", "IntentRecognizer_1",
							"qmc-pqt-8dcore", result.getReasoning()));
				} else {
					IntentType defaultIntent = getDefaultIntent(
							context.getCurrentStep(), context.getFileType());
					result.setIntent(defaultIntent);
					result.setReasoning(ResManager.loadKDString(
							"{0}; 意图无效，使用兜底规则", "IntentRecognizer_0",
							"qmc-pqt-8dcore", result.getReasoning()));
				}
			}

			// Runs before allocation, so item numbers are assigned against the corrected location.
			correctLocationTypeIfNeeded(result);

			autoAllocateItemNumber(result, context);

			log.info("意图识别完成: intent={}, confidence={}, location={}",
					result.getIntent(), result.getConfidence(), result.getTargetLocation());

			return result;

		} catch (Exception e) {
			log.error("意图识别过程发生异常", e);
			return createFallbackResult(context, e.getMessage());
		}
	}

	/**
	 * 检查是否需要用户确认
	 *
	 * @param result 识别结果
	 * @return 是否需要确认
	 */
	public static boolean needsUserConfirmation(IntentRecognitionResult result) {
		// A missing result is sent to confirmation.
		if (result == null) {
			return true;
		}
		double confidence = result.getConfidence();
		// The range is half-open [0.5, 0.7): 0.5 gives true and 0.7 gives false.
		return confidence >= RECOMMEND_THRESHOLD && confidence < AUTO_EXECUTE_THRESHOLD;
	}

	/*
	 * 该方法用于表示是否需要选择兜底
	 * @param result 识别的数据结果
	 * @return 是否需要用户兜底
	 */

	public static boolean needsFallbackSelection(IntentRecognitionResult result) {
		// Null also gives true here, so both helpers report true for a missing result.
		if (result == null) {
			return true;
		}
		return result.getConfidence() < RECOMMEND_THRESHOLD;
	}

	/*
	 * 该方法用来根据D阶段和文件类型获得默认的意图
	 * @param dStep D阶段
	 * @param fileType 文件类型
	 * @return 默认意图
	 */

	public static IntentType getDefaultIntent(DStep dStep, String fileType) {
		// Without a step the result is always EXTRACT_ONLY, whatever the file type.
		if (dStep == null) {
			return IntentType.EXTRACT_ONLY;
		}

		String normalizedFileType = normalizeFileType(fileType);

		// Only D2 with an image file gives REPORT_ONLY. Every other step and file type ends in
		// EXTRACT_ONLY. Example: (D2, " PNG ") normalizes to "png" and gives REPORT_ONLY, while
		// (D5, "png") gives EXTRACT_ONLY.
		switch (dStep) {
			case D2:
				if (isImageFile(normalizedFileType)) {
					return IntentType.REPORT_ONLY;
				}
				return IntentType.EXTRACT_ONLY;

			case D3:
			case D4:
				if (isDataFile(normalizedFileType)) {
					return IntentType.EXTRACT_ONLY;
				}
				return IntentType.EXTRACT_ONLY;

			case D5:
			case D6:
			case D7:
				return IntentType.EXTRACT_ONLY;

			case D1:
			case D8:
			default:
				break;
		}

		return IntentType.EXTRACT_ONLY;
	}

	// ===== 私有方法 =====

	/*
	 * 该方法用于调用AI进行识别数据
	 * @param systemPrompt 系统提示词
	 * @param userPrompt 用户的提示词
	 * @return 获得的最终的结果数据，无内容或调用失败时为null
	 */

	private String callLlm(String systemPrompt, String userPrompt) {
		try {
			ChatClient chatClient = ChatConfig.chatClient();

			StringBuilder fullResult = new StringBuilder();

			// Each streamed chunk with non-empty text is appended. blockLast waits for the stream
			// to end, so the builder holds the whole reply before it is read below.
			chatClient.request(ChatConfig.requestOptions())
					.system(systemPrompt)
					.user(userPrompt)
					.advisors(new LoggingAdvisor())
					.stream()
					.doOnNext(chatResponse -> {
						AiMessage aiMessage = chatResponse.aiMessage();
						if (aiMessage != null) {
							String text = aiMessage.getText();
							if (text != null && !text.isEmpty()) {
								fullResult.append(text);
							}
						}
					})
					.blockLast();

			// An empty reply returns null, the same as a failure, and recognize passes either one
			// straight to IntentResultParser.parse.
			return fullResult.length() > 0 ? fullResult.toString() : null;

		} catch (Exception e) {
			// The exception is logged and swallowed, so recognize continues with a null response.
			log.warn("LLM调用失败: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * Switches EXTRACT_ONLY to REPORT_ONLY when the confidence is at most 0.6, a current step is
	 * known and the message contains an add keyword. Example: "把图片加到这里" at 0.5 becomes REPORT_ONLY
	 * at 0.7, and the location's d-step is filled from the context if it is empty.
	 */
	private void correctExtractOnlyBasedOnAddKeywords(IntentRecognitionResult result,
														IntentRecognitionContext context) {
		if (result == null || context == null) {
			return;
		}

		if (result.getIntent() != IntentType.EXTRACT_ONLY) {
			return;
		}

		// The comparison is strict, so a confidence of exactly 0.6 is still corrected.
		if (result.getConfidence() > 0.6) {
			return;
		}

		if (context.getCurrentStep() == null) {
			return;
		}

		if (!containsAddKeywords(context.getUserMessage())) {
			return;
		}

		result.setIntent(IntentType.REPORT_ONLY);
		// The corrected result falls in the auto-execute band and skips the low-confidence branch.
		result.setConfidence(AUTO_EXECUTE_THRESHOLD);
		Location location = result.getTargetLocation();
		if (location == null) {
			location = new Location();
			result.setTargetLocation(location);
		}
		// A d-step the model already gave is kept. Only a missing one is filled.
		if (location.getDStep() == null) {
			location.setDStep(context.getCurrentStep());
		}
		result.setReasoning(ResManager.loadKDString(
				"{0}; 检测到添加关键词，从extract_only矫正为report_only", "IntentRecognizer_5",
				"qmc-pqt-8dcore", result.getReasoning()));

		log.info("Corrected extract_only to report_only based on add keywords, d_step={}",
				context.getCurrentStep().getCode());
	}

	/**
	 * For REPORT_ONLY or BOTH with no target d-step, sets the location's d-step to the current
	 * step, creating a Location first if there is none. It changes nothing when the context has no
	 * step.
	 */
	private void autoFillDStepForReportIntent(IntentRecognitionResult result,
												IntentRecognitionContext context) {
		if (result == null || context == null) {
			return;
		}

		if (!isReportIntent(result)) {
			return;
		}

		if (hasTargetDStep(result)) {
			return;
		}

		if (context.getCurrentStep() == null) {
			return;
		}

		Location location = result.getTargetLocation();
		if (location == null) {
			location = new Location();
			result.setTargetLocation(location);
		}
		location.setDStep(context.getCurrentStep());

		result.setReasoning(ResManager.loadKDString(
				"{0}; 自动补全d_step为当前阶段", "IntentRecognizer_6",
				"qmc-pqt-8dcore", result.getReasoning()));

		log.info("Auto-filled d_step with current step: {}", context.getCurrentStep().getCode());
	}

	private boolean isReportIntent(IntentRecognitionResult result) {
		if (result == null || result.getIntent() == null) {
			return false;
		}
		return result.getIntent() == IntentType.REPORT_ONLY
				|| result.getIntent() == IntentType.BOTH;
	}

	private boolean hasTargetDStep(IntentRecognitionResult result) {
		if (result == null || result.getTargetLocation() == null) {
			return false;
		}
		return result.getTargetLocation().getDStep() != null;
	}

	private boolean containsAddKeywords(String message) {
		if (message == null || message.isEmpty()) {
			return false;
		}
		// The keyword list is loaded as a resource string, so it can be localized. It is split on
		// commas and each keyword is trimmed before a substring match against the lower-cased
		// message.
		String keywords = ResManager.loadKDString(
				"添加,加到,放进,加进,加入,放到,插入,附上", "IntentRecognizer_AddKeywords",
				"qmc-pqt-8dcore");
		String lower = message.toLowerCase();
		for (String keyword : keywords.split(",")) {
			if (lower.contains(keyword.trim())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 该方法按D阶段的配置矫正识别结果中的位置类型，并清空与之不符的位置信息
	 * @param result 识别的数据
	 */

	private void correctLocationTypeIfNeeded(IntentRecognitionResult result) {
		if (result == null || result.getTargetLocation() == null) {
			return;
		}

		Location location = result.getTargetLocation();
		DStep dStep = location.getDStep();

		if (dStep == null) {
			return;
		}

		LocationConfig.DStepConfig config = LocationConfig.getConfig(dStep);
		if (config == null) {
			return;
		}

		LocationType expectedType = config.getType();
		LocationType actualType = location.getLocationType();

		if (actualType != expectedType) {
			log.warn("位置类型不匹配，进行矫正: dStep={}, expected={}, actual={}",
					dStep, expectedType, actualType);
			location.setLocationType(expectedType);

			if (expectedType == LocationType.DETAIL) {
				location.setSubLocation(null);
				location.setSubLocationName(null);
				log.warn("已矫正为DETAIL类型，清空子位置信息: dStep={}", dStep);
			} else if (expectedType == LocationType.PREDEFINED) {
				location.setItemNumber(null);
				location.setItemDisplay(null);
				log.warn("已矫正为PREDEFINED类型，清空明细序号信息: dStep={}", dStep);
			}

			// String.valueOf makes a missing original type appear as "null" in the note.
			result.setReasoning(ResManager.loadKDString(
					"{0}; 位置类型已从 {1} 矫正为 {2}", "IntentRecognizer_2",
					"qmc-pqt-8dcore", result.getReasoning(), String.valueOf(actualType),
					String.valueOf(expectedType)));
		}
	}

	/*
	 * 该方法用于自动分配对应的明细序号（如D5有多条措施时，这里会自动给出下一个序号）
	 * @param result 识别的信息
	 * @param context 上下文的信息
	 */

	private void autoAllocateItemNumber(IntentRecognitionResult result,
										   IntentRecognitionContext context) {
		if (result == null || result.getTargetLocation() == null) {
			return;
		}

		Location location = result.getTargetLocation();

		if (!location.isDetailLocation()) {
			return;
		}

		if (location.getItemNumber() != null && !location.getItemNumber().isEmpty()) {
			return;
		}

		DStep dStep = location.getDStep();
		if (dStep == null) {
			return;
		}

		if (!dStep.isDetailType()) {
			return;
		}

		try {
			List<String> existingItemNumbers = context.getExistingItemNumbers();

			String allocatedNumber = ItemNumberAllocator.allocateNext(dStep, existingItemNumbers);

			location.setItemNumber(allocatedNumber);
			location.setItemDisplay(generateItemDisplay(dStep, allocatedNumber));

			// The description is rebuilt only when a number is assigned here. A number the model
			// supplied leaves the description untouched.
			result.setDetailDescription(buildDetailDescription(location));

			log.debug("自动分配序号: {} -> {}", dStep.getCode(), allocatedNumber);

		} catch (Exception e) {
			log.warn("自动分配序号失败: {}", e.getMessage());
		}
	}

	/*
	 * 该方法是用于生成对应的展现值（例如D2明细会生成为“第{n}个问题”这种形式输出）
	 * @param dStep 当前的检查阶段
	 * @param itemNumber 序号
	 * @return 展现值，序号为空时为null
	 */

	private String generateItemDisplay(DStep dStep, String itemNumber) {
		// Example: (D5, "3") gives "第3条措施", and a non-numeric "A" falls into the catch and gives
		// "第A项". parseInt also drops leading zeros, so "03" shows as 3. Steps without a case, such
		// as D3 and D4, use the quantifier "项".
		if (itemNumber == null || itemNumber.isEmpty()) {
			return null;
		}

		try {
			int num = Integer.parseInt(itemNumber);
			String quantifier;

			switch (dStep) {
				case D2:
					quantifier = ResManager.loadKDString("个问题", "IntentRecognizer_Q_D2",
							"qmc-pqt-8dcore");
					break;
				case D5:
					quantifier = ResManager.loadKDString("条措施", "IntentRecognizer_Q_D5",
							"qmc-pqt-8dcore");
					break;
				case D6:
					quantifier = ResManager.loadKDString("个验证", "IntentRecognizer_Q_D6",
							"qmc-pqt-8dcore");
					break;
				case D7:
					quantifier = ResManager.loadKDString("个文件", "IntentRecognizer_Q_D7",
							"qmc-pqt-8dcore");
					break;
				case D1:
					quantifier = ResManager.loadKDString("人", "IntentRecognizer_Q_D1",
							"qmc-pqt-8dcore");
					break;
				case D8:
					quantifier = ResManager.loadKDString("个成果", "IntentRecognizer_Q_D8",
							"qmc-pqt-8dcore");
					break;
				default:
					quantifier = ResManager.loadKDString("项", "IntentRecognizer_Q_Default",
							"qmc-pqt-8dcore");
					break;
			}

			return ResManager.loadKDString("第{0}{1}", "IntentRecognizer_ItemDisplay",
					"qmc-pqt-8dcore", String.valueOf(num), quantifier);
		} catch (NumberFormatException e) {
			return ResManager.loadKDString("第{0}项", "IntentRecognizer_ItemDisplayFallback",
					"qmc-pqt-8dcore", itemNumber);
		}
	}

	/*
	 * 尝试构建出来描述信息
	 */

	private String buildDetailDescription(Location location) {
		// Builds the step's display name, followed by " - " and the item display when there is
		// one. Without a step it returns "".
		if (location == null || location.getDStep() == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(location.getDStep().getDisplayName());

		if (location.getItemDisplay() != null) {
			sb.append(" - ").append(location.getItemDisplay());
		} else if (location.getItemNumber() != null) {
			sb.append(" - ").append(ResManager.loadKDString("第{0}项",
					"IntentRecognizer_ItemDisplayFallback", "qmc-pqt-8dcore",
					String.valueOf(Integer.parseInt(location.getItemNumber()))));
		}

		return sb.toString();
	}

	/*
	 * 规范化文件类型（转小写并去除首尾空白）
	 */

	private static String normalizeFileType(String fileType) {
		// Maps null to "", so the equals checks in isImageFile and isDataFile never run on null.
		if (fileType == null) {
			return "";
		}
		return fileType.toLowerCase().trim();
	}

	private static boolean isImageFile(String fileType) {
		return fileType.equals("image")
				|| fileType.equals("png")
				|| fileType.equals("jpg")
				|| fileType.equals("jpeg")
				|| fileType.equals("gif")
				|| fileType.equals("bmp")
				|| fileType.equals("webp");
	}

	private static boolean isDataFile(String fileType) {
		return fileType.equals("data")
				|| fileType.equals("excel")
				|| fileType.equals("xlsx")
				|| fileType.equals("xls")
				|| fileType.equals("csv");
	}

	private IntentRecognitionResult createDefaultFallbackResult() {
		IntentRecognitionResult result = new IntentRecognitionResult();
		result.setIntent(IntentType.EXTRACT_ONLY);
		result.setConfidence(FALLBACK_CONFIDENCE);
		// The single "none" extract task marks the fallback as having no extraction work.
		result.setExtractTasks(Collections.singletonList("none"));
		result.setReasoning(ResManager.loadKDString(
				"上下文为空，使用默认兜底策略（交给任务流处理）", "IntentRecognizer_3",
				"qmc-pqt-8dcore"));
		return result;
	}

	private IntentRecognitionResult createFallbackResult(IntentRecognitionContext context,
														   String reason) {
		IntentRecognitionResult result = new IntentRecognitionResult();
		// Null-safe for context. recognize reaches this only after its own null check.
		IntentType defaultIntent = getDefaultIntent(
				context != null ? context.getCurrentStep() : null,
				context != null ? context.getFileType() : null);
		result.setIntent(defaultIntent);
		result.setConfidence(FALLBACK_CONFIDENCE);
		result.setExtractTasks(Collections.singletonList("none"));
		result.setReasoning(ResManager.loadKDString(
				"识别过程异常，使用兜底策略: {0}", "IntentRecognizer_4",
				"qmc-pqt-8dcore", reason));
		return result;
	}
}
