/*
 * Enumerates the action names a request can carry, covering chat, session, agent, skill,
 * attachment, report and knowledge base operations. The names are in lower camel case and some use
 * underscores. Code that turns an incoming action string into a constant with valueOf must match
 * the text exactly, because Enum.valueOf is case sensitive and throws IllegalArgumentException for
 * an unknown name.
 */
package kd.qmc.pqt.core.enums;

public enum RequestActionType {
    initial,
    getProcessList,
    getSkillList,
    chat,
    openWorkFlow,
    playgroundChat,
    getChatInfo, stopStream, newChat,
    forward,
    showBillForm,
    statusChanged,
    showAgreement, showTenantAgreement, showAboutCosmic, saveFile, getChatInfoList, getChatItemList,
    getAgentList, renameChat, deleteChat, saveMsgFeedback, initAgentPlayground,
    queryTraceLogs, agentCancel, showForm, showNotification, doAddAgent, doAddProcess,
    preSaveSkillList, doSaveSkillList, doNotSaveSkillList, getTempSkillList, saveTempSkillList,
    preview, openTraceData, confirm, cancel, keepAlive, openAudio, error, toolTagSelect,
    getFileProcess, confirmCard, listReports, getReport, newId,uploadAttachment, proxyUploadFile, getAttachment, getAttachments,
    deleteAttachment, knowledge_query, knowledge_list_documents, knowledge_create_by_text, knowledge_create_by_file,
    knowledge_delete_document, knowledge_indexing_status, knowledge_stats, getKnowledgeStatus, getConfig
}
