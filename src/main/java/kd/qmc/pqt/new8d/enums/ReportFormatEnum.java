/*
 * Enumerates the two report output formats, each pairing a file extension, a localized display
 * name and its Office Open XML MIME type, with a lookup from an extension back to a format.
 */
package kd.qmc.pqt.new8d.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 报告格式枚举
 */
public enum ReportFormatEnum {

    PPT("pptx", new MultiLangEnumBridge("PPT报告", "ReportFormatEnum_0", "qmc-pqt-8dcore"), "application/vnd.openxmlformats-officedocument.presentationml.presentation"),

    WORD("docx", new MultiLangEnumBridge("Word报告", "ReportFormatEnum_1", "qmc-pqt-8dcore"), "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

    private final String extension;
    private final MultiLangEnumBridge displayName;
    private final String mimeType;

    ReportFormatEnum(String extension, MultiLangEnumBridge displayName, String mimeType) {
        this.extension = extension;
        this.displayName = displayName;
        this.mimeType = mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getDisplayName() {
        return displayName.toString();
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * 按扩展名查找格式，未匹配时默认返回 PPT
     */
    public static ReportFormatEnum fromExtension(String extension) {
        for (ReportFormatEnum format : values()) {
            // Case is ignored, so "DOCX" and "docx" both give WORD; a null argument matches
            // nothing because equalsIgnoreCase returns false for null.
            if (format.extension.equalsIgnoreCase(extension)) {
                return format;
            }
        }
        // An unrecognised or null extension, such as "pdf", falls back to PPT instead of failing.
        return PPT;
    }

    public String getFileSuffix() {
        // Prefixes a dot, so WORD yields ".docx", ready to append to a file name.
        return "." + extension;
    }
}
