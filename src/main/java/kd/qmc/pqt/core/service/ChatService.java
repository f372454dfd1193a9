/*
 * Builds the paged chat history and chat-session lists for the current user from stored session
 * and message rows. getChatMessagePage confirms the session belongs to the user, then loads
 * message rows newest-first, fetching one row more than the page size to learn whether an older
 * page exists. It turns the rows into ChatMessage objects and enriches them in a fixed sequence:
 * run status and trace, then run-step sub-messages with extracted thoughts, then skill names and
 * pictures. It re-sorts the page oldest-first before returning it. getChatSessionPage pages
 * sessions by last message time using the same extra-row rule and a cursor session, and adds tag
 * options when one assistant is chosen.
 */
package kd.qmc.pqt.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.enums.ChatMessageTypeEnum;
import kd.qmc.pqt.core.enums.EnableEnum;
import kd.qmc.pqt.core.enums.GaiFormIdEnum;
import kd.qmc.pqt.core.enums.RunStepStatusEnum;
import kd.qmc.pqt.core.model.agent.BaseAnnotation;
import kd.qmc.pqt.core.model.agent.ChatMessage;
import kd.qmc.pqt.core.model.agent.ChatSession;
import kd.qmc.pqt.core.model.agent.ChatSessionPageQuery;
import kd.qmc.pqt.core.model.agent.PageQuery;
import kd.qmc.pqt.core.model.agent.PageResult;
import kd.qmc.pqt.core.model.agent.Run;
import kd.qmc.pqt.core.model.agent.RunStep;
import kd.qmc.pqt.core.model.agent.RunStepMessage;
import kd.qmc.pqt.core.model.domain.AssistantSkill;

public class ChatService {


    /**
     * Form id for chat session rows; getChatSession uses it to look up a single session.
     */
    final static String CHAT_SESSION_FORM_ID = "gai_chat_session";
    /**
     * Form id for chat message rows; getChatMessagePage loads both user-visible and run-step
     * messages from it.
     */
    final static String GAI_CHAT_MESSAGE = "gai_chat_message";

    /**
     * Field holding the string session id that callers pass around. It is separate from the
     * numeric primary key "id" that message rows reference through sessionid.
     */
    final static String CHAT_SESSION_ID = "chatsessionid";

    /**
     * Reports only whether fastjson can parse the text without a JSONException; the parsed value
     * is discarded, and exceptions of any other type still propagate. fillRunStepChatList calls it
     * before handing step text to parseObject.
     */
    public static boolean isValidJson(String jsonStr) {
        try {
            JSON.parse(jsonStr);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The ids are crossed over on purpose: the DTO id receives the string chatsessionid, while
     * sessionId receives the numeric primary key that getChatMessagePage later parses with
     * Long.parseLong. A missing creator yields userId "0". Null dates leave their DTO fields
     * unset; other dates are formatted with the platform date-time format.
     */
    public static ChatSession transChatSessionDTO(DynamicObject chatSessionDo) {
        ChatSession chatSessionDTO = new ChatSession();
        chatSessionDTO.setId(chatSessionDo.getString(CHAT_SESSION_ID));
        chatSessionDTO.setAssistantId(String.valueOf(chatSessionDo.getLong("assistantid")));
        chatSessionDTO.setSessionId(chatSessionDo.getString("id"));
        chatSessionDTO.setTitle(chatSessionDo.getString("name"));
        DynamicObject creatorDo = chatSessionDo.getDynamicObject("creator");
        chatSessionDTO.setUserId(String.valueOf(creatorDo != null ? creatorDo.getLong("id") : 0L));
        chatSessionDTO.setClientType(chatSessionDo.getLong("clienttype"));
        chatSessionDTO.setOpUserName(chatSessionDo.getString("opusername"));
        Date createTime = chatSessionDo.getDate("createtime");
        Date modifyTime = chatSessionDo.getDate("modifytime");
        String lastUserMessage = chatSessionDo.getString("lastusermessage");
        chatSessionDTO.setLastUserMessage(lastUserMessage);
        Date lastMessageTime = chatSessionDo.getDate("lastmessagetime");
        if (lastMessageTime != null) {
            chatSessionDTO.setLastMessageTime(KDDateFormatUtils.getDateTimeFormat().format(lastMessageTime));
        }
        if (createTime != null) {
            chatSessionDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
        }
        if (modifyTime != null) {
            chatSessionDTO.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(modifyTime));
        }
        chatSessionDTO.setTag(chatSessionDo.getString("tag"));
        return chatSessionDTO;
    }

    /**
     * Matches on both creator and chat session id, so a session owned by another user is treated
     * as absent. Returns null when no cached or stored row matches; getChatMessagePage relies on
     * that null to return an empty page.
     */
    public static ChatSession getChatSession(String chatSessionId, long userId) {
        ChatSession chatSessionDTO = null;
        QFilter qFilter = new QFilter("creator", "=", userId).and(CHAT_SESSION_ID, "=", chatSessionId);
        DynamicObject chatSessionDo = BusinessDataServiceHelper.loadSingleFromCache(CHAT_SESSION_FORM_ID, qFilter.toArray());
        if (chatSessionDo != null) {
            chatSessionDTO = transChatSessionDTO(chatSessionDo);
        }
        return chatSessionDTO;
    }

    /**
     * 获取聊天消息分页
     *
     * @param chatSessionId 聊天会话id（string 类型），滚动查询根据消息 messageId 进行
     */
    public static PageResult<ChatMessage> getChatMessagePage(String chatSessionId, PageQuery pageQuery) {
        PageResult<ChatMessage> pageResult = new PageResult<>();
        ChatSession chatSessionDTO = getChatSession(chatSessionId, pageQuery.getUserId());
        // When the session is not found for this user, the result carries no list and hasMore
        // stays at its default.
        if (chatSessionDTO != null) {
            // This is the session's primary key, which is the value stored in each message row's
            // sessionid.
            long sessionId = Long.parseLong(chatSessionDTO.getSessionId());
            String searchKey = pageQuery.getSearchKey();
            int pageSize = pageQuery.getPageSize();
            // Cursor for scrolling back: only messages whose id is strictly below it are loaded,
            // so each call continues with older messages. A null or non-positive value starts from
            // the newest message.
            Long lastMessageId = pageQuery.getLasId();

            // Restricts the query to enabled messages of this session created by the requesting
            // user.
            QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr()).and("sessionid", "=", sessionId).and("creatorid", "=", pageQuery.getUserId());
            if (StringUtils.isNotEmpty(searchKey)) {
                // The search key is matched anywhere inside the message name, with wildcards on
                // both sides.
                qFilter.and("name", "like", "%" + searchKey + "%");
            }
            if (lastMessageId != null && lastMessageId > 0L) {
                qFilter.and("id", "<", lastMessageId);
            }

            // A page size of -1 is passed through unchanged as the load limit; any other size
            // loads one extra row to detect a further page. Example: pageSize 20 loads up to 21
            // rows, and getting 21 means older messages remain.
            int loadPageSize = pageSize == -1 ? pageSize : pageSize + 1;
            DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GAI_CHAT_MESSAGE, "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,thought_tag,assistantid,skillid,skilltype,skillsrc,msgstatus,chattraceid", qFilter.toArray(),
                    "id desc", loadPageSize);
            List<ChatMessage> chatMessageDTOList = transChatMessageDTOList(chatSessionId, chatSessionDTO.getTag(), chatMessageDoArr);
            if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
                // The rows arrive in descending id order, so the last element is the oldest.
                // Dropping it leaves exactly pageSize newest messages, and hasMore is set to true.
                if (pageSize != -1 && chatMessageDTOList.size() > pageSize) {
                    pageResult.setHasMore(true);
                    chatMessageDTOList = chatMessageDTOList.subList(0, chatMessageDTOList.size() - 1);
                }
                // Each fill mutates the DTOs in place. fillSkillInfo depends on
                // transChatMessageDTOList having set only the skill id and type, and it replaces
                // that partial skill with the full one.
                fillRunInfo(chatMessageDTOList);
                fillRunStepChatList(chatMessageDTOList);
                fillSkillInfo(chatMessageDTOList);
            }
            //重新排序一下
            chatMessageDTOList = chatMessageDTOList.stream().sorted(Comparator.comparingLong(chatMessageDTO -> Long.parseLong(chatMessageDTO.getMessageId()))).collect(Collectors.toList());
            pageResult.setList(chatMessageDTOList);
        }
        return pageResult;
    }

    /**
     * Converts rows one-for-one in the order given; a null or empty array yields an empty list.
     * Run-step details, run status and skill names are not touched here; the fill methods add them
     * afterwards.
     */
    private static List<ChatMessage> transChatMessageDTOList(String chatSessionId, String chatSessionTag, DynamicObject[] chatMessageDoArr) {
        int length = chatMessageDoArr != null ? chatMessageDoArr.length : 0;
        List<ChatMessage> chatMessageDTOList = new ArrayList<>(length);
        if (chatMessageDoArr != null && chatMessageDoArr.length > 0) {
            for (DynamicObject chatMessageDo : chatMessageDoArr) {
                long messageId = (Long) chatMessageDo.getPkValue();
                long sessionId = chatMessageDo.getLong("sessionid");
                String contentTag = chatMessageDo.getString("content_tag");
                String configTag = chatMessageDo.getString("config_tag");
                ChatMessage chatMessageDTO = new ChatMessage();
                chatMessageDTO.setSessionId(String.valueOf(sessionId));
                chatMessageDTO.setMessageId(String.valueOf(messageId));
                chatMessageDTO.setMessage(contentTag);

                // runId, taskId and runStepId are stored as the decimal text of the row's longs.
                // fillRunInfo and fillRunStepChatList parse them back and match on that text.
                String runId = String.valueOf(chatMessageDo.getLong("runid"));
                chatMessageDTO.setTaskId(runId);
                chatMessageDTO.setRunId(runId);
                chatMessageDTO.setRunStepId(String.valueOf(chatMessageDo.getLong("runstepid")));
                // The DTO id is the caller's string chat session id, not a column of the message
                // row.
                chatMessageDTO.setId(chatSessionId);
                chatMessageDTO.setAssistantId(String.valueOf(chatMessageDo.getLong("assistantid")));
                chatMessageDTO.setStream(false);
                chatMessageDTO.setThought(chatMessageDo.getString("thought_tag"));
                String runStatus = chatMessageDo.getString("msgstatus");
                // cancelled is true only when msgstatus equals the CANCELLED status id, ignoring
                // case.
                chatMessageDTO.setCancelled(StringUtils.equalsIgnoreCase(runStatus, RunStepStatusEnum.CANCELLED.getId()));
                chatMessageDTO.setChatTraceId(chatMessageDo.getString("chattraceid"));

                //设置skillInfo
                Long skillId = chatMessageDo.getLong("skillid");

                // Only a positive skill id creates a skill. At this point it carries just the id
                // and the type resolved from the skilltype text; name and picture are added later
                // by fillSkillInfo.
                if (skillId != null && skillId > 0L) {
                    String skillType = chatMessageDo.getString("skilltype");
                    AssistantSkill assistantSkill = new AssistantSkill();
                    assistantSkill.setId(String.valueOf(skillId));
                    AssistantSkill.Type type = AssistantSkill.getTypeByName(skillType);
                    assistantSkill.setType(type);
                    chatMessageDTO.setSkill(assistantSkill);
                }


                chatMessageDTO.setType(chatMessageDo.getLong("type"));
                //解析消息注解
                List<BaseAnnotation> annotations = AnnotationService.parseMessageAnnotations(contentTag);
                chatMessageDTO.setAnnotations(annotations);
                // A non-empty config_tag must be a JSON object; if parseObject throws, the
                // exception propagates out of the page call.
                if (StringUtils.isNotEmpty(configTag)) {
                    JSONObject configJo = JSONObject.parseObject(configTag);
                    chatMessageDTO.setConfig(configJo);

                    // A taskId in the config replaces the default task id, which was set to the
                    // run id above.
                    String taskId = configJo.getString("taskId");
                    if (StringUtils.isNotEmpty(taskId)) {
                        chatMessageDTO.setTaskId(taskId);
                    }
                }
                Date createTime = chatMessageDo.getDate("createtime");
                if (createTime != null) {
                    chatMessageDTO.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(createTime));
                }
                // Every message in the page carries the tag of its owning session.
                chatMessageDTO.setTag(chatSessionTag);
                chatMessageDTOList.add(chatMessageDTO);
            }
        }
        return chatMessageDTOList;
    }

    /**
     * 补充运行信息
     */
    private static List<ChatMessage> fillRunInfo(List<ChatMessage> chatMessageDTOList) {
        // Collects distinct run ids so all runs are fetched in one RunService call. Every runId
        // parses, because transChatMessageDTOList fills it from a long.
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            Set<Long> runIdList = chatMessageDTOList.stream().map(chatMessageDTO -> Long.parseLong(chatMessageDTO.getRunId())).collect(Collectors.toSet());

            Map<Long, Run> idRunMap = RunService.getIdRunMap(runIdList);

            for (ChatMessage chatMessageDTO : chatMessageDTOList) {
                //默认是完成状态
                if (StringUtils.isEmpty(chatMessageDTO.getRunId()) || StringUtils.equalsIgnoreCase(chatMessageDTO.getRunId(), "0")) {
                    chatMessageDTO.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
                }
                String runId = chatMessageDTO.getRunId();
                if (StringUtils.isNotEmpty(runId)) {
                    Run run = idRunMap.get(Long.parseLong(runId));
                    // When no run record exists for a non-zero run id, runStatus is left unset.
                    if (run != null) {
                        //设置运行状态
                        chatMessageDTO.setRunStatus(run.getRunStatus());
                        String metadataTag = run.getMetadataTag();
                        // Only assistant-type messages receive the trace, taken from the "trace"
                        // array inside the run's metadata JSON.
                        if (ChatMessageTypeEnum.ASSISTANT.getId().equals(chatMessageDTO.getType()) && StringUtils.isNotEmpty(metadataTag)) {
                            JSONObject metadataTagJo = JSONObject.parseObject(metadataTag);
                            JSONArray traceJa = metadataTagJo.getJSONArray("trace");
                            chatMessageDTO.setTrace(traceJa);
                        }
                    }
                }
            }
        }

        // Returns the same list that was passed in; getChatMessagePage ignores the return value
        // and uses the mutated list.
        return chatMessageDTOList;
    }

    /**
     * 由 runstep 补充运行步骤信息
     */
    private static List<ChatMessage> fillRunStepChatList(List<ChatMessage> chatMessageDTOList) {
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            // Finds every run-step-type message belonging to the page's runs, including run "0"
            // and duplicate run ids. The query filters on run id and type only. It loads in
            // ascending id order so each run's steps come out in chronological order.
            List<Long> runIdList = chatMessageDTOList.stream().map(chatMessageDTO -> Long.parseLong(chatMessageDTO.getRunId())).collect(Collectors.toList());
            QFilter qFilter = new QFilter("type", "=", ChatMessageTypeEnum.RUNSTEP.getId()).and("runid", "in", runIdList);
            //获取 runStep 类型的消息
            DynamicObject[] chatMessageDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_MESSAGE.getId(), "id,sessionid,type,content_tag,runid,runstepid,createtime,config_tag,assistantid,skillid,skilltype,skillsrc,msgstatus",
                    qFilter.toArray(), "id asc");
            List<RunStepMessage> runStepMessageList = new ArrayList<>();
            if (chatMessageDoArr != null && chatMessageDoArr.length > 0) {
                // Collects distinct run-step ids so all RunStep records are loaded in one call.
                Set<Long> runStepIdList = new HashSet<>(chatMessageDoArr.length);
                for (DynamicObject chatMessageDo : chatMessageDoArr) {
                    runStepIdList.add(chatMessageDo.getLong("runstepid"));
                }
                Map<Long, RunStep> idRunStepMap = RunService.getIdRunStepMap(runStepIdList);
                for (DynamicObject chatMessageDo : chatMessageDoArr) {
                    Long runStepId = chatMessageDo.getLong("runstepid");
                    RunStep runStep = idRunStepMap.get(runStepId);
                    // A step message whose RunStep record cannot be found produces no entry at
                    // all.
                    if (runStep != null) {

                        String stepDetailsTag = runStep.getStepDetailsTag();
                        String thought = null;
                        if (stepDetailsTag != null && stepDetailsTag.length() > 0) {
                            String text = null;
                            // If the step details contain a tool_call block, the search below runs
                            // only inside the first such block. Otherwise it runs over the whole
                            // details text.
                            String toolRegex = "<tool_call>(.*?)</tool_call>";
                            Pattern toolPattern = Pattern.compile(toolRegex, Pattern.DOTALL);
                            Matcher toolMatcher = toolPattern.matcher(stepDetailsTag);
                            if (toolMatcher.find()) {
                                text = toolMatcher.group(1);
                            } else {
                                text = stepDetailsTag;
                            }
                            // Takes the body of the first think block; DOTALL lets it span lines,
                            // and the lazy group stops at the first closing tag. Example:
                            // "<think>plan</think>rest" gives "plan".
                            String thoughtRegex = "<think>(.*?)</think>";
                            Pattern thoughtPattern = Pattern.compile(thoughtRegex, Pattern.DOTALL);
                            Matcher thoughtMatcher = thoughtPattern.matcher(text);
                            if (thoughtMatcher.find()) {
                                thought = thoughtMatcher.group(1);
                            }

                            // Captures the body of the first json code fence: ".*?\s+" skips the
                            // remainder of the fence line, and the group runs to the next triple
                            // backtick. Without a fence, the text falls back to the full step
                            // details rather than the tool_call body.
                            String regex = "```json.*?\\s+(.*?)```";
                            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
                            Matcher matcher = pattern.matcher(text);

                            if (matcher.find()) {
                                text = matcher.group(1);
                            } else {
                                text = stepDetailsTag;
                            }
                            // A thought from a think block takes priority. Otherwise a parsed JSON
                            // object supplies it from "thought", or failing that from "Thought".
                            // Example: {"Thought":"check stock"} gives "check stock".
                            if (isValidJson(text)) {
                                JSONObject json = JSONObject.parseObject(text);
                                if (thought == null) {
                                    thought = json.getString("thought");
                                    if (thought == null) {
                                        thought = json.getString("Thought");
                                    }
                                }

                            }
                        }

                        RunStepMessage runStepMessage = new RunStepMessage();
                        String message = chatMessageDo.getString("content_tag");
                        runStepMessage.setMessage(message);
                        runStepMessage.setStepStatus(runStep.getStepStatus());
                        runStepMessage.setMessageId(String.valueOf((Long) chatMessageDo.getPkValue()));
                        runStepMessage.setStream(Boolean.FALSE);
                        runStepMessage.setRunStepId(String.valueOf(runStepId));
                        runStepMessage.setStepType(runStep.getType());
                        runStepMessage.setStepTypeName(runStep.getType());
                        runStepMessage.setStepDetailName(runStep.getType());
                        //特殊处理分类
                        String[] typeNames = runStep.getType().split("\\|");
                        if (typeNames.length > 1) {
                            runStepMessage.setStepTypeName(typeNames[1]);
                        } else {
                            runStepMessage.setStepTypeName(runStep.getType());
                        }
                        runStepMessage.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(chatMessageDo.getDate("createtime")));
                        runStepMessage.setRunId(String.valueOf(chatMessageDo.getLong("runid")));
                        runStepMessage.setTaskId(runStepMessage.getRunId());
                        runStepMessage.setType(chatMessageDo.getLong("type"));
                        // A found thought becomes its own entry, added just before the step entry
                        // and sharing its message id. It gets a freshly generated run-step id so
                        // it does not share the real step's id, and its type name is a localized
                        // label from resource key ChatService_0.
                        if (thought != null) {
                            RunStepMessage stepMessage = new RunStepMessage();
                            stepMessage.setRunStepId(String.valueOf(ID.genLongId()));
                            stepMessage.setStepStatus(runStep.getStepStatus());
                            stepMessage.setMessageId(String.valueOf((Long) chatMessageDo.getPkValue()));
                            stepMessage.setStream(Boolean.FALSE);
                            stepMessage.setStepType(runStep.getType());
                            stepMessage.setMessage(thought);
                            stepMessage.setStepTypeName(ResManager.loadKDString("思考", "ChatService_0", "qmc-pqt-8dcore", new Object[0]));
                            stepMessage.setCreateTime(KDDateFormatUtils.getDateTimeFormat().format(chatMessageDo.getDate("createtime")));
                            stepMessage.setRunId(String.valueOf(chatMessageDo.getLong("runid")));
                            stepMessage.setTaskId(stepMessage.getRunId());
                            runStepMessageList.add(stepMessage);
                        }
                        runStepMessageList.add(runStepMessage);
                    }
                }
            }
            // Groups step entries by their run id text. Each run's list keeps the ascending order
            // in which the entries were added.
            Map<String, List<RunStepMessage>> runIdRunStepMessageListMap = runStepMessageList.stream().collect(Collectors.groupingBy(RunStepMessage::getRunId));

            for (ChatMessage chatMessageDTO : chatMessageDTOList) {
                // A message whose run has no step entries gets null rather than an empty list.
                // Messages that share a run share the same list object.
                List<RunStepMessage> list = runIdRunStepMessageListMap.get(chatMessageDTO.getRunId());
                chatMessageDTO.setRunStepMessageList(list);
            }
        }
        return chatMessageDTOList;
    }

    private static List<ChatMessage> fillSkillInfo(List<ChatMessage> chatMessageDTOList) {
        if (CollectionUtils.isNotEmpty(chatMessageDTOList)) {
            // Splits skill ids by type: PROCESS ids go to one list, and every other type is
            // treated as an agent id.
            List<Long> processIdList = new ArrayList<>(10);
            List<Long> agentIdList = new ArrayList<>(10);
            for (ChatMessage chatMessageDTO : chatMessageDTOList) {
                AssistantSkill assistantSkill = chatMessageDTO.getSkill();
                if (assistantSkill != null && assistantSkill.getType() != null) {
                    AssistantSkill.Type type = assistantSkill.getType();
                    if (StringUtils.equalsIgnoreCase(type.name(), AssistantSkill.Type.PROCESS.name())) {
                        processIdList.add(Long.parseLong(assistantSkill.getId()));
                    } else {
                        agentIdList.add(Long.parseLong(assistantSkill.getId()));
                    }
                }
            }
            // Keys take the form "id_TYPE", for example "123_PROCESS" or "77_AGENT". A message
            // skill of any type other than these two never finds a match and keeps its id-only
            // skill.
            Map<String, AssistantSkill> skillMap = new HashMap<>(10);
            String selectProperties;
            if (CollectionUtils.isNotEmpty(processIdList)) {
                selectProperties = "id,number,name";
                // One query loads all process skills at once, selecting only the columns needed
                // for id and name.
                DynamicObjectCollection processDC = QueryServiceHelper.query(GaiFormIdEnum.GAI_PROCESS.getId(), selectProperties, new QFilter("id", "in", processIdList).toArray());
                if (CollectionUtils.isNotEmpty(processDC)) {
                    for (DynamicObject processDo : processDC) {
                        AssistantSkill assistantSkill = new AssistantSkill();
                        assistantSkill.setId(processDo.getString("id"));
                        assistantSkill.setName(processDo.getString("name"));
                        assistantSkill.setType(AssistantSkill.Type.PROCESS);
                        skillMap.put(String.format("%s_%s", assistantSkill.getId(), assistantSkill.getType().name()), assistantSkill);
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(agentIdList)) {
                selectProperties = "id,number,name,picture";
                DynamicObjectCollection agentDoDC = QueryServiceHelper.query(GaiFormIdEnum.GAI_AGENT.getId(), selectProperties, new QFilter("id", "in", agentIdList).toArray());
                if (CollectionUtils.isNotEmpty(agentDoDC)) {
                    for (DynamicObject agentDo : agentDoDC) {
                        AssistantSkill assistantSkill = new AssistantSkill();
                        assistantSkill.setId(agentDo.getString("id"));
                        assistantSkill.setName(agentDo.getString("name"));
                        assistantSkill.setType(AssistantSkill.Type.AGENT);
                        // The stored picture value is turned into a web URL through AgentService.
                        assistantSkill.setPicture(AgentService.assemblyPictureWebUrl(agentDo.getString("picture")));
                        skillMap.put(String.format("%s_%s", assistantSkill.getId(), assistantSkill.getType().name()), assistantSkill);
                    }
                }
            }

            if (skillMap != null) {
                // Replaces each partial skill with the full one that has its name and picture.
                // When no full record is found, the partial skill stays as it is.
                for (ChatMessage chatMessageDTO : chatMessageDTOList) {
                    AssistantSkill assistantSkill = chatMessageDTO.getSkill();
                    if (assistantSkill != null) {
                        String skillId = assistantSkill.getId();
                        String skillType = "";
                        AssistantSkill.Type type = assistantSkill.getType();
                        if (type != null) {
                            skillType = type.name();
                        }
                        // A skill without a type builds a key ending in "_", which matches no
                        // entry in the map.
                        String key = String.format("%s_%s", skillId, skillType);
                        assistantSkill = skillMap.get(key);
                        if (assistantSkill != null) {
                            chatMessageDTO.setSkill(assistantSkill);
                        }
                    }
                }
            }
        }
        return chatMessageDTOList;


    }

    /**
     * Lists sessions for the user in the current RequestContext rather than a user given in the
     * query. Sessions come newest-first by last message time.
     */
    public static PageResult<ChatSession> getChatSessionPage(ChatSessionPageQuery pageQuery, long assistantId) {
        RequestContext rc = RequestContext.get();
        String searchKey = pageQuery.getSearchKey();
        int pageSize = pageQuery.getPageSize();
        Long lastSessionId = pageQuery.getLasId();
        List<String> tagList = pageQuery.getTagList();
        PageResult<ChatSession> pageResult = new PageResult<>();

        QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());

        // A non-positive assistantId lists sessions across all assistants.
        if (assistantId > 0L) {
            qFilter.and("assistantid", "=", assistantId);
        }
        qFilter.and("creator", "=", rc.getCurrUserId());
        //会话列表查询
        qFilter.and("lastmessagetime", "is not null", null);
        qFilter.and("name", "is not null", null);
        if (StringUtils.isNotEmpty(searchKey)) {
            qFilter.and("name", "like", "%" + searchKey + "%");
        }
        if (CollectionUtils.isNotEmpty(tagList)) {
            // When tags are given, only sessions whose tag is in the list are returned.
            qFilter.and("tag", "in", tagList);
        }
        // The cursor session is loaded by primary key. Only sessions whose last message time is
        // strictly earlier than the cursor's are returned, which continues the descending order.
        // A cursor id with no stored session is ignored, so the list starts from the newest.
        if (lastSessionId != null && lastSessionId > 0L) {
            DynamicObject lastSessionDo = BusinessDataServiceHelper.loadSingleFromCache(lastSessionId, GaiFormIdEnum.GAI_CHAT_SESSION.getId());
            if (lastSessionDo != null) {
                qFilter.and("lastmessagetime", "<", lastSessionDo.getDate("lastmessagetime"));
            }
        }

        // Uses the same rule as message paging: -1 passes through as the load limit, and any other
        // size loads one extra row to detect more.
        int loadPageSize = pageSize == -1 ? pageSize : pageSize + 1;

        DynamicObject[] chatSessionDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_CHAT_SESSION.getId(), "id,creator,assistantid,chatsessionid,name,createtime,modifytime,lastmessagetime,lastusermessage,clienttype,opusername,tag", qFilter.toArray(), String.format("%s desc", "lastmessagetime"), loadPageSize);
        // When no rows match, the result has no list but can still receive tag options below.
        if (chatSessionDoArr != null && chatSessionDoArr.length > 0) {
            List<ChatSession> chatSessionDTOList = new ArrayList<>(chatSessionDoArr.length);
            for (int i = 0; i < chatSessionDoArr.length; i++) {
                DynamicObject chatSessionDo = chatSessionDoArr[i];
                ChatSession chatSessionDTO = transChatSessionDTO(chatSessionDo);
                chatSessionDTOList.add(chatSessionDTO);
            }
            if (pageSize != -1 && chatSessionDTOList.size() > pageSize) {
                pageResult.setHasMore(true);
                // The extra row is the session with the oldest last message time; dropping it
                // leaves pageSize sessions and sets hasMore.
                chatSessionDTOList = chatSessionDTOList.subList(0, chatSessionDTOList.size() - 1);
            }
            pageResult.setList(chatSessionDTOList);
        }
        //加载标签
        if (assistantId > 0L) {
            pageResult.setOptions(AssistantService.getChatSessionTag(assistantId));
        }
        return pageResult;
    }


}
