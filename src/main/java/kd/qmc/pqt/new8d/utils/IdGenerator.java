/*
 * Static wrappers that delegate directly to kd.bos.id.ID to produce unique string or long
 * identifiers, holding no state of their own.
 */
package kd.qmc.pqt.new8d.utils;

import kd.bos.id.ID;

/**
 * ID 生成工具类
 * <p>
 * 封装 kd.bos.id.ID 的唯一标识符生成。
 * </p>
 */
public final class IdGenerator {

    // 私有构造函数，防止实例化
    private IdGenerator() {
    }

    /**
     * 生成唯一字符串 ID
     *
     * @return 唯一 ID
     */
    public static String genStringId() {
        return ID.genStringId();
    }

    /**
     * 生成唯一长整型 ID
     *
     * @return 唯一 ID
     */
    public static long genLongId() {
        return ID.genLongId();
    }
}
