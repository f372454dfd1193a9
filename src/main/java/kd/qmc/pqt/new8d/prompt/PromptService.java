package kd.qmc.pqt.new8d.prompt;

/**
 * 提示词服务接口，用于获取和管理提示词
 */
public interface PromptService {
    
    /**
     * 根据提示词编码获取系统提示词
     * @param promptCode 提示词编码
     * @return 系统提示词
     */
    String getSystemPrompt(PromptCode promptCode);
    
    /**
     * 根据提示词编码获取用户提示词
     * @param promptCode 提示词编码
     * @return 用户提示词
     */
    String getUserPrompt(PromptCode promptCode);
}
