// Stand-in for the host platform's kd.bos.bundle.util.MultiLangEnumBridge: holds an enum's default (Chinese) text.
package kd.bos.bundle.util;

public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /** The stand-in has no translations, so the localized text is the description, unformatted. */
    public String loadKDString() {
        return description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return systemType + ":" + resourceId + "=" + description;
    }
}
