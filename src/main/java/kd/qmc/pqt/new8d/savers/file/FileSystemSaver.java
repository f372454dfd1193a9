package kd.qmc.pqt.new8d.savers.file;

import kd.ai.nova.graph.checkpoint.savers.MemorySaver;

/**
 * 文件系统保存器
 */
@Deprecated
public class FileSystemSaver extends MemorySaver {
}
