package kd.qmc.pqt.new8d.persistence;

import java.util.List;

import kd.qmc.pqt.new8d.model.MessageRecord;

/**
 * 消息持久化接口
 * 提供消息的保存、查询和状态更新操作
 */
public interface MessagePersistence {

    /**
     * 保存单条消息
     *
     * @param message 消息记录
     * @return 保存后的消息记录（带ID）
     */
    MessageRecord save(MessageRecord message);

    /**
     * 批量保存消息
     *
     * @param messages 消息列表
     */
    void saveAll(List<MessageRecord> messages);

    /**
     * 根据ID查询消息
     *
     * @param id 消息ID
     * @return 消息记录
     */
    MessageRecord findById(Long id);

    /**
     * 根据chatTraceId查询消息
     *
     * @param chatTraceId 追踪ID
     * @return 消息记录
     */
    MessageRecord findByChatTraceId(String chatTraceId);

    /**
     * 根据sessionId查询消息列表
     *
     * @param sessionId 会话ID
     * @return 消息列表
     */
    List<MessageRecord> findMessageList(Long sessionId);

    /**
     * 根据sessionId查询消息列表
     *
     * @param sessionId 会话ID
     * @return 消息列表
     */
    List<MessageRecord> findBySessionId(Long sessionId);

    /**
     * 根据sessionId分页查询消息列表
     *
     * @param sessionId 会话ID
     * @param page      页码（从0开始）
     * @param size      每页大小
     * @return 消息列表
     */
    List<MessageRecord> findBySessionId(Long sessionId, int page, int size);

    /**
     * 获取sessionId下的消息总数
     *
     * @param sessionId 会话ID
     * @return 消息总数
     */
    long countBySessionId(Long sessionId);

    /**
     * 更新消息状态
     *
     * @param chatTraceId 追踪ID
     * @param status      状态值
     */
    void updateStatus(String chatTraceId, String status);

    /**
     * 根据sessionId查询最后一条助手消息的内容
     * 优先返回 content_tag 字段内容，若为空则返回 content 字段内容
     *
     * @param sessionId 会话ID
     * @return 助手消息内容，若不存在则返回null
     */
    String findLastAssistantContent(Long sessionId);

    /**
     * 根据sessionId查询最后一条目标区域为recommendQuestion的消息内容
     * 优先返回 content_tag 字段内容，若为空则返回 content 字段内容
     *
     * @param sessionId 会话ID
     * @return 推荐问题内容，若不存在则返回null
     */
    String findLastRecommendQuestion(Long sessionId);
}
