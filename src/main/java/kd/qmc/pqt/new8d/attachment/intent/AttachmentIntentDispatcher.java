/*
 * Decides, for a chat turn that carries attachments, whether they can be filed into the 8D report
 * directly or must go through the workflow. tryDirectHandle first resolves the current D step from
 * the session's graph checkpoint and falls back to the capability ID. With no step it takes the D0
 * path, which pins image attachments to the first detail item of D2. Otherwise only the first
 * attachment and the user query feed IntentRecognizer, and a confident, located result is saved to
 * every attachment's file record and announced through the context's message pusher before the
 * decision is returned. Failures are logged and lead to the workflow path instead of propagating.
 */
package kd.qmc.pqt.new8d.attachment.intent;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.nova.graph.RunnableConfig;
import kd.ai.nova.graph.checkpoint.BaseCheckpointSaver;
import kd.ai.nova.graph.checkpoint.Checkpoint;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.model.IntentRecognitionResult;
import kd.qmc.pqt.new8d.attachment.model.IntentType;
import kd.qmc.pqt.new8d.attachment.model.Location;
import kd.qmc.pqt.new8d.attachment.model.LocationType;
import kd.qmc.pqt.new8d.capability.CapabilityContext;
import kd.qmc.pqt.new8d.config.GraphConfig;
import kd.qmc.pqt.new8d.utils.MessageOptions;
import kd.qmc.pqt.new8d.utils.MessagePusher;
import kd.qmc.pqt.new8d.utils.SseMessagePusher;

/**
 * 附件意图调度器
 * <p>
 * 负责附件意图识别和调度，支持两种模式：
 * <ul>
 * <li>直接处理模式：纯附件补报告场景（REPORT_ONLY意图，高置信度）</li>
 * <li>降级模式：其它情况走工作流，工作流判断是否需要意图识别</li>
 * </ul>
 * 判断条件（直接处理模式）：
 * <ul>
 * <li>intent == REPORT_ONLY（纯补报告意图）</li>
 * <li>confidence >= 0.7</li>
 * <li>有明确的位置信息</li>
 * </ul>
 */
public class AttachmentIntentDispatcher {

    private static final Log logger = LogFactory.getLog(AttachmentIntentDispatcher.class);

    /**
     * 尝试直接处理附件补报告或报告编辑场景
     * <p>
     * 判断是否为纯补报告场景（高置信度），是则直接处理，否则降级走工作流
     * 
     * 执行流程：
     * <ol>
     * <li>解析当前D阶段</li>
     * <li>识别附件意图（REPORT_ONLY、EXTRACT_ONLY或BOTH）</li>
     * <li>如果识别到位置信息，保存位置元数据到附件表单</li>
     * <li>如果识别到位置信息，推送附件位置通知到左侧对话框</li>
     * <li>判断是否满足直接处理条件：intent==REPORT_ONLY && confidence >= 0.7</li>
     * <li>返回是否已直接处理（true=已处理，false=需要走工作流）</li>
     * </ol>
     *
     * @param context
     *            能力上下文
     * @param attachmentIds
     *            附件ID列表
     * @return true=已直接处理，false=需要走工作流
     */
    public boolean tryDirectHandle(CapabilityContext context, List<Long> attachmentIds) {
        // 解析当前D阶段
        DStep currentStep = resolveCurrentDStep(context);
        // A null step means neither the checkpoint's next node nor the capability ID names a D
        // step. This branch returns whatever the D0 handler returns, which is always false, so the
        // workflow still runs after images are placed.
        if (currentStep == null) {
            // 当前D阶段为空，D0阶段检查是否有图片附件
            return handleD0ImageAttachment(context, attachmentIds);
        }

        // 识别附件意图
        IntentRecognitionResult intentResult = recognizeAttachmentIntent(context, attachmentIds, currentStep);
        // The log line is built before the null check, so each field is guarded, and
        // hasLocationInfo itself accepts null.
        logger.info(
            "tryDirectHandle: intent={}, confidence={}, hasLocation={}, hasLocationInfo={}",
            intentResult != null ? intentResult.getIntent() : "null",
            intentResult != null ? intentResult.getConfidence() : 0,
            intentResult != null ? intentResult.hasLocation() : false,
            hasLocationInfo(intentResult));
        // A failed or empty recognition sends the turn to the workflow with nothing saved or
        // pushed.
        if (intentResult == null) {
            return false;
        }

        // 如果识别到位置信息（补报告或报告编辑场景），保存位置元数据到附件表单
        if (hasLocationInfo(intentResult)) {
            // The file records are written before the front end is told. Both steps run for BOTH
            // intents too, even though BOTH never qualifies for direct handling.
            saveLocationMetadata(context, attachmentIds, intentResult);
            // 推送附件位置通知到左侧对话框
            pushLocationNotification(context, attachmentIds, intentResult);
        }

        // 判断是否满足直接处理条件（REPORT_ONLY意图）
        return isDirectHandleIntent(intentResult);
    }

    /**
     * 判断识别结果是否包含位置信息（补报告或报告编辑场景）
     * 
     * 满足以下所有条件才认为是补报告或报告编辑场景：
     * <ul>
     * <li>intent == REPORT_ONLY（补报告）或 BOTH（同时补报告和提取）</li>
     * <li>识别到目标位置信息</li>
     * <li>置信度 >= 0.7</li>
     * </ul>
     *
     * @param result
     *            意图识别结果
     * @return true=是补报告或报告编辑场景，false=其他场景
     */
    private boolean hasLocationInfo(IntentRecognitionResult result) {
        // The 0.7 threshold is inclusive: REPORT_ONLY at 0.7 with a location passes and 0.69 does
        // not. EXTRACT_ONLY never passes, whatever its confidence.
        if (result == null || result.getIntent() == null) {
            return false;
        }
        // 必须是补报告或合并类型，且包含位置信息，且置信度>=0.7
        return result.hasLocation()
            && (result.getIntent() == IntentType.REPORT_ONLY || result.getIntent() == IntentType.BOTH)
            && result.getConfidence() >= IntentRecognizer.AUTO_EXECUTE_THRESHOLD;
    }

    /**
     * 识别附件意图
     * <p>
     * 使用 IntentRecognizer 识别附件意图，并识别目标位置
     *
     * @param context
     *            能力上下文
     * @param attachmentIds
     *            附件ID列表
     * @param currentDStep
     *            当前D阶段
     * @return 意图识别结果，识别失败返回null
     */
    private IntentRecognitionResult recognizeAttachmentIntent(CapabilityContext context, List<Long> attachmentIds,
        DStep currentDStep) {

        try {
            // 仅取第一个附件的信息用于识别
            AttachmentInfo firstAttachment = null;
            // An empty ID list skips the lookup, and recognition then runs on the user message and
            // step alone, with file type and name unset.
            if (!attachmentIds.isEmpty()) {
                List<AttachmentInfo> attachmentInfos =
                    MessageContentBuilder.getAttachmentInfos(attachmentIds.subList(0, 1));
                if (attachmentInfos != null && !attachmentInfos.isEmpty()) {
                    firstAttachment = attachmentInfos.get(0);
                }
            }

            // 构建意图识别上下文
            IntentRecognitionContext intentContext = new IntentRecognitionContext();
            intentContext.setUserMessage(context.getQuery());
            intentContext.setCurrentStep(currentDStep);
            if (firstAttachment != null) {
                // The prompt's file type is the attachment's category rather than its raw type;
                // the notification sends the same value as category.
                intentContext.setFileType(firstAttachment.getCategory());
                intentContext.setFileName(firstAttachment.getName());
            }

            // A new recognizer is created per call. Anything it or the lookup throws is caught
            // below and becomes null, which tryDirectHandle reads as "use the workflow".
            IntentRecognizer recognizer = new IntentRecognizer();
            return recognizer.recognize(intentContext);
        } catch (Exception e) {
            logger.warn("recognizeAttachmentIntent failed, will continue with workflow", e);
            return null;
        }
    }

    /**
     * 判断是否为直接处理意图
     * <p>
     * 满足以下所有条件才允许直接处理：
     * <ul>
     * <li>intent == REPORT_ONLY（纯补报告意图）</li>
     * <li>confidence >= 0.7（高置信度）</li>
     * <li>hasLocation == true（有明确的位置信息）</li>
     * </ul>
     *
     * @param result
     *            意图识别结果
     * @return true=直接处理，false=降级走工作流
     */
    private boolean isDirectHandleIntent(IntentRecognitionResult result) {
        if (result == null || result.getIntent() == null) {
            return false;
        }
        // These conditions are a subset of hasLocationInfo's, so a true result always means the
        // location was already saved and pushed. For example, REPORT_ONLY at 0.8 with a location
        // returns true, while BOTH at 0.95 returns false even though its location was stored.
        return result.getIntent() == IntentType.REPORT_ONLY && result.getConfidence() >= IntentRecognizer.AUTO_EXECUTE_THRESHOLD
            && result.hasLocation();
    }

    /**
     * 保存位置元数据到附件表单
     * <p>
     * 将意图识别结果中的位置信息及意图类型逐个保存到附件中
     *
     * @param context
     *            能力上下文
     * @param attachmentIds
     *            附件ID列表
     * @param intentResult
     *            意图识别结果
     */
    private void saveLocationMetadata(CapabilityContext context, List<Long> attachmentIds,
        IntentRecognitionResult intentResult) {
        try {
            // Every file gets the same location and intent. A failing write jumps out of the loop,
            // so later files are not written, and the error is only logged.
            for (Long fileId : attachmentIds) {
                // 保存位置信息到附件表单
                MessageContentBuilder.saveFileLocation(fileId, intentResult);

                // 同时更新意图类型
                if (intentResult.getIntent() != null) {
                    MessageContentBuilder.updateFileIntent(fileId, intentResult.getIntent());
                }
            }
            logger.info("saveLocationMetadata: intent={}, attachmentCount={}, sessionId={}",
                intentResult.getIntent().getCode(), attachmentIds.size(), context.getSessionId());
        } catch (Exception e) {
            logger.error("saveLocationMetadata failed, sessionId={}", context.getSessionId(), e);
        }
    }

    /**
     * 推送附件位置通知到左侧对话框
     * <p>
     * 当识别到位置信息后，向前端推送通知，让用户了解附件插入的位置。
     * </p>
     * <p>
     * 通知消息格式：
     * 
     * <pre>
     * {
     *   "type": "attachment_location",
     *   "attachments": [
     *     {"fileId": "xxx", "fileName": "xxx.jpg", "fileType": "image", "category": "image", "fileSize": ..., "url": "..."}
     *   ],
     *   "location": {
     *     "dStep": "D2",
     *     "dStepName": "问题描述",
     *     "subLocation": "...",
     *     "subLocationName": "...",
     *     "itemNumber": "001",
     *     "itemDisplay": "...",
     *     "locationType": "detail"
     *   },
     *   "intent": "both",
     *   "confidence": 0.95,
     *   "description": "...",
     *   "needExtract": true
     * }
     * </pre>
     * </p>
     *
     * @param context
     *            能力上下文
     * @param attachmentIds
     *            附件ID列表
     * @param intentResult
     *            意图识别结果
     */
    private void pushLocationNotification(CapabilityContext context, List<Long> attachmentIds,
        IntentRecognitionResult intentResult) {
        try {
            // 构建通知数据（JSON格式）
            Map<String, Object> notificationData = buildLocationNotificationData(attachmentIds, intentResult);
            String jsonMessage = JSON.toJSONString(notificationData);

            MessagePusher messagePusher = context.getMessagePusher();
            // Without a pusher the method returns before save mode is switched on, so there is
            // nothing to restore.
            if (messagePusher == null) {
                logger.warn("pushLocationNotification: messagePusher is null, cannot push notification");
                return;
            }

            // 如果是 SseMessagePusher，先设置为立即保存模式，确保消息按顺序保存
            if (messagePusher instanceof SseMessagePusher) {
                ((SseMessagePusher)messagePusher).saveImmediately(true);
            }
            // 步骤1：推送附件位置JSON到attachment_location区域
            MessageOptions options = MessageOptions.builder().targetArea("attachment_location").build();
            // The structured JSON and the readable sentence go out as two separate messages, each
            // closed by its own stream-done event. The JSON goes first to the attachment_location
            // area, then the text goes to the left area.
            messagePusher.pushChat(jsonMessage, 0, options);

            // 发送 stream_done 事件，结束当前消息
            messagePusher.pushStreamDone();

            // 步骤2：单独推送成功消息到left（不包含JSON）
            String successMessage = buildLocationSuccessMessage(intentResult);
            MessageOptions leftOptions = MessageOptions.builder().targetArea("left").build();
            messagePusher.pushChat(successMessage, 0, leftOptions);

            // 发送 stream_done 事件，结束当前消息
            messagePusher.pushStreamDone();

            // 恢复默认的推送模式（关闭 saveImmediately）
            if (messagePusher instanceof SseMessagePusher) {
                ((SseMessagePusher)messagePusher).saveImmediately(false);
            }

            logger.info("pushLocationNotification: intent={}, attachmentCount={}, sessionId={}",
                intentResult.getIntent().getCode(), attachmentIds.size(), context.getSessionId());
        } catch (Exception e) {
            // Save mode is switched off again here because an exception between the two toggles
            // would otherwise leave the pusher saving immediately for later messages.
            logger.error("pushLocationNotification failed, sessionId={}", context.getSessionId(), e);
            // 异常情况下，恢复默认的推送模式
            MessagePusher messagePusher = context.getMessagePusher();
            if (messagePusher instanceof SseMessagePusher) {
                ((SseMessagePusher)messagePusher).saveImmediately(false);
            }
        }
    }

    /**
     * 构建位置信息成功消息文本
     * <p>
     * 构建单独成功消息，例如："已将附件添加到D2-问题描述"
     * 
     * @param intentResult
     *            意图识别结果
     * @return 成功消息文本
     */
    private String buildLocationSuccessMessage(IntentRecognitionResult intentResult) {
        // Without a target location the generic sentence is used. Otherwise the text is the
        // prefix, then the step's code, a hyphen and its display name, then a space and the
        // sub-location name when one applies.
        if (intentResult == null || intentResult.getTargetLocation() == null) {
            return ResManager.loadKDString("已将附件添加到报告", "AttachmentIntentDispatcher_9", "qmc-pqt-8dcore");
        }
        Location location = intentResult.getTargetLocation();
        DStep dStep = location.getDStep();

        StringBuilder message = new StringBuilder();
        message.append(ResManager.loadKDString("已将附件添加到", "AttachmentIntentDispatcher_10", "qmc-pqt-8dcore"));

        // D阶段信息
        if (dStep != null) {
            // A location without a step still gets the prefix; the sentence then ends there or
            // continues with the sub-location name.
            message.append(dStep.getCode()).append("-").append(dStep.getDisplayName());
        }

        // 子位置描述（仅预定义位置显示）
        String locationDesc = buildLocationDescription(location);
        if (StringUtils.isNotEmpty(locationDesc)) {
            message.append(" ").append(locationDesc);
        }

        return message.toString();
    }

    /**
     * 构建位置描述文本
     * <p>
     * 仅预定义位置返回子位置名称，其余返回空串
     * </p>
     * 
     * @param location
     *            位置信息
     * @return 位置描述文本
     */
    private String buildLocationDescription(Location location) {
        if (location == null) {
            return "";
        }

        // 仅预定义位置显示子位置名称
        if (location.isPredefinedLocation() && StringUtils.isNotEmpty(location.getSubLocationName())) {
            return location.getSubLocationName();
        }

        return "";
    }

    /**
     * 构建位置通知数据
     * <p>
     * 注意：此方法不包含 message 字段，message 将在 pushLocationNotification 中单独推送
     * </p>
     *
     * @param attachmentIds
     *            附件ID列表
     * @param intentResult
     *            意图识别结果
     * @return 通知数据Map（不包含 message）
     */
    private Map<String, Object> buildLocationNotificationData(List<Long> attachmentIds,
        IntentRecognitionResult intentResult) {
        // The map mirrors the JSON layout in the method comment. HashMap keeps no key order, so
        // readers of the JSON must go by key name.
        Map<String, Object> data = new HashMap<>();
        data.put("type", "attachment_location");

        // Attachment details are fetched again for all IDs here, whereas recognition looked at the
        // first file only.
        List<Map<String, Object>> attachments = buildAttachmentsList(attachmentIds);
        data.put("attachments", attachments);

        Map<String, Object> locationMap = buildLocationMap(intentResult.getTargetLocation());
        data.put("location", locationMap);

        IntentType intent = intentResult.getIntent();
        data.put("intent", intent != null ? intent.getCode() : null);
        data.put("confidence", intentResult.getConfidence());
        data.put("description", intentResult.getDescription());
        // needExtract 字段：意图是否需要提取数据，无意图时为false
        boolean needExtract = intent != null && intent.needExtract();
        data.put("needExtract", needExtract);

        return data;
    }

    /**
     * 构建附件列表
     *
     * @param attachmentIds
     *            附件ID列表
     * @return 附件信息列表
     */
    private List<Map<String, Object>> buildAttachmentsList(List<Long> attachmentIds) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        // A null lookup still leaves an empty attachments list in the payload. IDs the lookup does
        // not return are simply absent from it.
        List<AttachmentInfo> attachmentInfos = MessageContentBuilder.getAttachmentInfos(attachmentIds);
        if (attachmentInfos != null) {
            for (AttachmentInfo info : attachmentInfos) {
                Map<String, Object> attMap = new HashMap<>();

                // 基础信息
                attMap.put("fileId", info.getId() + ""); // 转String
                attMap.put("fileName", info.getName());
                attMap.put("fileType", info.getType());
                attMap.put("category", info.getCategory());
                attMap.put("fileSize", info.getSize());
                attMap.put("url", info.getUrl());

                attachments.add(attMap);
            }
        }
        return attachments;
    }

    /**
     * 构建位置信息Map
     *
     * @param location
     *            位置信息对象
     * @return 位置信息Map
     */
    private Map<String, Object> buildLocationMap(Location location) {
        Map<String, Object> locationMap = new HashMap<>();
        if (location != null) {
            // Every key is present even when its value is null, and a null location gives an empty
            // map. locationType is the enum constant name in lower case, e.g. DETAIL becomes
            // "detail".
            locationMap.put("dStep", location.getDStep() != null ? location.getDStep().getCode() : null);
            locationMap.put("dStepName", location.getDStep() != null ? location.getDStep().getDisplayName() : null);
            locationMap.put("subLocation", location.getSubLocation());
            locationMap.put("subLocationName", location.getSubLocationName());
            locationMap.put("itemNumber", location.getItemNumber());
            locationMap.put("itemDisplay", location.getItemDisplay());
            locationMap.put("locationType",
                location.getLocationType() != null ? location.getLocationType().name().toLowerCase() : null);
        }
        return locationMap;
    }

    /**
     * 处理D0阶段的图片类附件
     * <p>
     * 当D0阶段（当前D阶段为空）检测到图片类附件时：
     * <ul>
     * <li>自动设置位置为D2阶段的问题点001（BOTH意图）</li>
     * <li>保存位置元数据到附件表单</li>
     * <li>推送附件位置通知到左侧对话框</li>
     * </ul>
     *
     * @param context
     *            能力上下文
     * @param attachmentIds
     *            附件ID列表
     * @return 始终返回false，继续走工作流
     */
    private boolean handleD0ImageAttachment(CapabilityContext context, List<Long> attachmentIds) {
        try {
            // 获取所有附件信息，过滤图片类型
            List<AttachmentInfo> attachmentInfos = MessageContentBuilder.getAttachmentInfos(attachmentIds);
            // Only images are placed. If no attachments are found, or none is an image, the method
            // returns false with nothing saved or pushed.
            if (attachmentInfos == null || attachmentInfos.isEmpty()) {
                return false;
            }

            // 过滤出图片类型的附件
            List<Long> imageAttachmentIds = new ArrayList<>();
            for (AttachmentInfo info : attachmentInfos) {
                if (info.isImage()) {
                    imageAttachmentIds.add(info.getId());
                }
            }

            // 如果没有图片类型的附件，直接返回false让工作流处理
            if (imageAttachmentIds.isEmpty()) {
                return false;
            }

            // 构建意图识别结果：BOTH意图，定位到D2-问题点001
            IntentRecognitionResult intentResult = new IntentRecognitionResult();
            // The built result uses BOTH at confidence 1.0, which would pass the location checks
            // of the normal path, but it is passed straight to the save and push helpers.
            intentResult.setIntent(IntentType.BOTH);
            intentResult.setConfidence(1.0);
            intentResult.setDescription(ResManager.loadKDString("D0阶段图片自动定位到D2", "AttachmentIntentDispatcher_5",
                "qmc-pqt-8dcore"));
            intentResult.setReasoning(
                ResManager.loadKDString("D0阶段检测到图片附件，自动设置位置为D2-问题描述", "AttachmentIntentDispatcher_6", "qmc-pqt-8dcore"));

            // 构建位置信息：D2-问题点001
            Location location = new Location();
            location.setDStep(DStep.D2);
            location.setLocationType(LocationType.DETAIL);
            // The item number is fixed at 001, so every D0 image lands on the first D2 detail
            // item, however many images arrive.
            location.setItemNumber("001");
            location.setItemDisplay(
                ResManager.loadKDString("第1个问题点", "AttachmentIntentDispatcher_7", "qmc-pqt-8dcore"));
            intentResult.setTargetLocation(location);

            // 保存位置元数据到附件表单
            saveLocationMetadata(context, imageAttachmentIds, intentResult);

            // 推送附件位置通知到左侧对话框
            pushLocationNotification(context, imageAttachmentIds, intentResult);

            logger.info(
                "handleD0ImageAttachment: D0阶段图片附件已自动定位到D2, imageCount={}, sessionId={}",
                imageAttachmentIds.size(), context.getSessionId());

            // 已自动定位，仍返回false继续走工作流
            return false;
        } catch (Exception e) {
            logger.warn("handleD0ImageAttachment failed, will continue with workflow, sessionId={}",
                context.getSessionId(), e);
            // Any failure on this path also ends in false, so the workflow runs whether or not
            // placement succeeded.
            return false;
        }
    }

    /**
     * 解析当前D阶段
     * <p>
     * 优先级：
     * <ol>
     * <li>从checkpoint中获取下一个节点，提取D阶段</li>
     * <li>如果无法获取，从capabilityId中提取D阶段</li>
     * </ol>
     *
     * @param context
     *            能力上下文
     * @return 当前D阶段，无法识别返回null
     */
    private DStep resolveCurrentDStep(CapabilityContext context) {

        // 方式1：从checkpoint中获取下一个节点
        try {
            // The session ID string serves as the graph thread ID, so this reads the checkpoint
            // stored for this conversation's graph.
            BaseCheckpointSaver checkpointSaver = GraphConfig.checkpointSaver();
            RunnableConfig runnableConfig = RunnableConfig.builder().threadId(context.getSessionIdStr()).build();
            Optional<Checkpoint> checkpointOpt = checkpointSaver.get(runnableConfig);

            if (checkpointOpt.isPresent()) {
                Checkpoint checkpoint = checkpointOpt.get();
                String nextNodeId = checkpoint.getNextNodeId();

                // Matching uses the enum constant name, ignoring case: a next node "D2" or
                // "d2_review" maps to D2, while "d2x" does not. Steps are tried in declaration
                // order and the first match wins.
                if (nextNodeId != null) {
                    // 识别节点确定D阶段
                    String lowerNodeId = nextNodeId.toLowerCase();

                    // 节点名等于D阶段名称，或以"D阶段名称_"开头
                    for (DStep step : DStep.values()) {
                        String stepName = step.name().toLowerCase();
                        if (stepName.equals(lowerNodeId) || lowerNodeId.startsWith(stepName + "_")) {
                            logger.debug("resolveCurrentDStep from checkpoint: sessionId={}, nextNodeId={}, step={}",
                                context.getSessionIdStr(), nextNodeId, step);
                            return step;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A checkpoint read failure is not fatal. Control falls through to the capability ID,
            // as it also does when there is no checkpoint or no node name matches.
            logger.warn("resolveCurrentDStep from checkpoint failed, fallback to capabilityId, sessionId={}",
                context.getSessionIdStr(), e);
        }

        // 方式2：从capabilityId中提取D阶段
        DStep fallbackStep = extractDStepFromCapabilityId(context.getCapabilityId());
        if (fallbackStep != null) {
            logger.debug("resolveCurrentDStep fallback to capabilityId: capabilityId={}, step={}",
                context.getCapabilityId(), fallbackStep);
        }
        return fallbackStep;
    }

    // ==================== 辅助方法 ====================

    /**
     * 从capabilityId中提取D阶段
     *
     * @param capabilityId
     *            能力标识
     * @return D阶段，无法识别返回null
     */
    public static DStep extractDStepFromCapabilityId(String capabilityId) {
        // Unlike the checkpoint path, this matches each step's code rather than its enum name and
        // requires a leading hyphen. For a code "D2", "report-d2" and "report-d2-edit" match, but
        // "reportd2" and "report-d20" do not, and the first matching step wins.
        if (StringUtils.isEmpty(capabilityId)) {
            return null;
        }

        String lowerId = capabilityId.toLowerCase();
        for (DStep step : DStep.values()) {
            String stepCode = step.getCode().toLowerCase();
            if (lowerId.endsWith("-" + stepCode) || lowerId.contains("-" + stepCode + "-")) {
                return step;
            }
        }
        return null;
    }
}
