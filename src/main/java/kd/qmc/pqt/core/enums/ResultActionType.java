/*
 * Enumerates the action names a response can carry back, such as stream start and done markers,
 * waiting states, chat results, errors and knowledge base results. Many names mirror
 * RequestActionType one for one, for example getChatInfo and knowledge_query. Others, such as
 * streamStart or waitingDone, exist only on the result side. The two enums are separate types, so
 * a value of one is never equal to a value of the other.
 */
package kd.qmc.pqt.core.enums;

public enum ResultActionType {
    initial,
    simpleChatInitial,
    generateHtmlChatInitial,
    processList,
    think_chat,
    chat,
    openWorkFlow,
    multiMsg,
    error,
    fakeOk,
    ok,
    streamStart,
    streamDone,
    stopStream,
    confirmCard,
    forward,
    injectInfo,
    getChatInfo,
    waiting,
    waitingDone,
    chatBottom,
    endOutput, changeConfig, selectProcess, userAgree,saveFileResult,newChat,getChatInfoList,getChatItemList,
    userChat, runStepChat,initAgentPlayground,getAgentList,renameChat,deleteChat, saveMsgFeedback, queryTraceLogs,
     agentEdit, identifySkill, preSaveSkillList, recommendQuestion, historyInit,
    openAudio, vision, fileParse, refreshFLowConfig, updateChatSessionTag, listReports, getReport,
    uploadAttachment, proxyUploadFile, getAttachment, getAttachments,
    deleteAttachment, listHistorys, getHistory, getLicenseInfo, getCsrfTicket, knowledge_query,
    knowledge_list_documents, knowledge_create_by_text, knowledge_create_by_file, knowledge_delete_document,
    knowledge_indexing_status, knowledge_stats, getKnowledgeStatus, getSkillList, getConfig, getReportDownloadUrl
}
