package kd.qmc.pqt.new8d.capability;

/**
 * 能力处理器接口
 * 定义能力分发和执行的标准契约
 * 不同能力通过实现此接口来处理不同的业务逻辑
 *
 */
public interface CapabilityHandler {

    /**
     * 处理能力执行
     * 执行具体的业务逻辑
     *
     * @param context 能力上下文，包含所有必要的执行信息
     * @throws Exception 执行异常
     */
    void execute(CapabilityContext context) throws Exception;

    /**
     * 判断该处理器是否支持指定的能力
     * 注册中心将使用此方法确定应使用哪个处理器
     *
     * @param capabilityId 能力标识
     * @param capabilityType 能力类型
     * @return true 如果该处理器支持此能力，false 否则
     */
    boolean matches(String capabilityId, String capabilityType);

    /**
     * 获取处理器的名称或标识
     * 用于日志和调试
     *
     * @return 处理器名称
     */
    String getHandlerName();
}
