/*
 * Maps event names to their EventHandler instances in one static map that is filled lazily on
 * first use. Each public lookup first calls init, which registers the fixed set of handlers once,
 * using double-checked locking on a volatile flag. Registration order matters only when two
 * handlers report the same event name, because the later one replaces the earlier and a warning is
 * logged.
 */
package kd.qmc.pqt.new8d.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.pqt.core.enums.RequestActionType;

/**
 * 事件处理器注册表
 * 
 * 管理所有事件处理器的注册和查找
 * 使用策略模式分发事件
 */
public class EventHandlerRegistry {
    
    private static final Log log = LogFactory.getLog(EventHandlerRegistry.class);
    
    /**
     * Filled only inside the synchronized block in init and only read afterwards.
     */
    private static final Map<String, EventHandler> HANDLERS = new HashMap<>();
    
    /**
     * The flag is set only after every handler is registered, and it is volatile, so a thread that
     * sees true outside the lock also sees the filled map.
     */
    private static volatile boolean initialized = false;
    
    /**
     * The private constructor blocks instances; everything is accessed through static methods.
     */
    private EventHandlerRegistry() {
    }
    
    /**
     * 初始化所有处理器
     */
    private static void init() {
        // This fast path avoids taking the lock once registration is done.
        if (initialized) {
            return;
        }
        
        synchronized (EventHandlerRegistry.class) {
            // Checked again under the lock so that a second thread waiting here does not register
            // everything twice.
            if (initialized) {
                return;
            }
            
            // 注册所有处理器
            registerHandler(new ListHistorysHandler());
            registerHandler(new GetHistoryHandler());
            registerHandler(new NewChatHandler());
            registerHandler(new UploadAttachmentHandler());
            registerHandler(new ProxyUploadFileHandler());
            registerHandler(new GetAttachmentHandler());
            registerHandler(new GetAttachmentsHandler());
            registerHandler(new GetLicenseInfoHandler());
            registerHandler(new GetCsrfTicketHandler());
            registerHandler(new DeleteAttachmentHandler());
            registerHandler(new GetSkillListHandler());
            registerHandler(new GetKnowledgeStatusHandler());
            registerHandler(new GetConfigHandler());
            registerHandler(new GetReportDownloadUrlHandler());
            // These seven registrations use one class with different action types. Each is keyed
            // by what its getEventName returns for that type, and two equal names would leave only
            // the later one.
            registerHandler(new KnowledgeBaseHandler(RequestActionType.knowledge_query));
            registerHandler(new KnowledgeBaseHandler(RequestActionType.knowledge_list_documents));
            registerHandler(new KnowledgeBaseHandler(RequestActionType.knowledge_create_by_text));
            registerHandler(new KnowledgeBaseHandler(RequestActionType.knowledge_create_by_file));
            registerHandler(new KnowledgeBaseHandler(RequestActionType.knowledge_delete_document));
            registerHandler(new KnowledgeBaseHandler(RequestActionType.knowledge_indexing_status));
            registerHandler(new KnowledgeBaseHandler(RequestActionType.knowledge_stats));
            
            initialized = true;
            log.info("EventHandlerRegistry initialized with {} handlers", HANDLERS.size());
        }
    }
    
    /**
     * 注册事件处理器
     * 
     * @param handler 处理器
     */
    private static void registerHandler(EventHandler handler) {
        // The handler's own event name is the key, so callers must send exactly that string.
        String eventName = handler.getEventName();
        // A duplicate is not rejected; it is logged and overwritten, so the last registration
        // wins.
        if (HANDLERS.containsKey(eventName)) {
            log.warn("EventHandler already exists for event: {}, will be replaced", eventName);
        }
        HANDLERS.put(eventName, handler);
    }
    
    /**
     * 获取事件处理器
     * 
     * @param eventName 事件名称
     * @return 处理器，如果不存在则返回 null
     */
    public static EventHandler getHandler(String eventName) {
        init();
        // Returns null for an unknown event name, so callers must check for it or use hasHandler
        // first.
        return HANDLERS.get(eventName);
    }
    
    /**
     * 检查事件是否已注册
     * 
     * @param eventName 事件名称
     * @return true 表示已注册，false 表示未注册
     */
    public static boolean hasHandler(String eventName) {
        init();
        return HANDLERS.containsKey(eventName);
    }
    
    /**
     * 获取所有已注册的事件名称
     * 
     * @return 事件名称集合
     */
    public static Set<String> getRegisteredEvents() {
        init();
        // Returns the HashMap's key-set view of the registered event names.
        return HANDLERS.keySet();
    }
}
