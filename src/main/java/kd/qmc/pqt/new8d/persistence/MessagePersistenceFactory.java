/*
 * Provides one shared MessagePersistence. It creates the database implementation lazily on the
 * first getInstance call unless another instance was installed with setInstance.
 * createDatabasePersistence returns a separate instance that does not touch the shared one.
 */
package kd.qmc.pqt.new8d.persistence;

/**
 * 消息持久化工厂
 * 提供消息持久化实例的创建和管理
 */
public class MessagePersistenceFactory {

    /**
     * volatile makes the double-checked creation below publish a fully built instance to other
     * threads.
     */
    private static volatile MessagePersistence instance;

    private MessagePersistenceFactory() {
        // 私有构造函数
    }

    /**
     * 获取消息持久化实例（默认数据库实现）
     *
     * @return MessagePersistence实例
     */
    public static MessagePersistence getInstance() {
        if (instance == null) {
            synchronized (MessagePersistenceFactory.class) {
                // The second check inside the lock stops two racing callers from both creating an
                // instance.
                if (instance == null) {
                    instance = new DatabaseMessagePersistence();
                }
            }
        }
        return instance;
    }

    /**
     * 设置自定义的消息持久化实现
     *
     * @param persistence MessagePersistence实例
     */
    public static void setInstance(MessagePersistence persistence) {
        // Replaces the shared instance for all later callers. Passing null makes the next
        // getInstance create the database implementation again.
        instance = persistence;
    }

    /**
     * 创建数据库持久化实例
     *
     * @return DatabaseMessagePersistence实例
     */
    public static MessagePersistence createDatabasePersistence() {
        // Each call returns a new object, independent of the shared instance.
        return new DatabaseMessagePersistence();
    }

}
