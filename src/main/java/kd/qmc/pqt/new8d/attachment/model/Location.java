/*
 * Describes where a file sits in the 8D structure: a DStep, an optional second-level location, a
 * LocationType and a description. The second-level location is given by a code, a name, an item
 * number and a label. Every field is set on its own through a setter, and nothing checks that
 * locationType agrees with the step's isDetailType or isPredefinedType. getFullDescription builds
 * the text shown to the AI and the user from the step name and the best available second-level
 * label.
 */
package kd.qmc.pqt.new8d.attachment.model;

import java.io.Serializable;

/**
 * 文件位置信息
 * 定义文件在8D模型中的存放位置
 * 
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * D步骤
     */
    private DStep dStep;
    
    /**
     * 二级位置编码
     */
    private String subLocation;
    
    /**
     * 二级位置名称（显示用）
     * 例如："ECN#005变更措施"、"RCA分析"
     */
    private String subLocationName;
    
    /**
     * 在条目列表中的序号（1, 2, 3...）
     */
    private String itemNumber;
    
    /**
     * 条目展示标签（显示用）
     * 例如："[1] ECN#005变更措施"、"[2] 8D-2401001"
     */
    private String itemDisplay;
    
    /**
     * 位置类型
     * 明细类型 或 预设类型（D3/D4）
     */
    private LocationType locationType;
    
    /**
     * 详细描述（给AI/用户看的完整描述）
     * 例如："D5永久纠正措施 - ECN#005变更措施"
     * 例如："D4根因分析 - RCA分析"
     */
    private String detailDescription;
    
    // ==================== Getter和Setter方法 ====================
    
    public DStep getDStep() {
        return dStep;
    }
    
    public void setDStep(DStep dStep) {
        this.dStep = dStep;
    }
    
    public String getSubLocation() {
        return subLocation;
    }
    
    public void setSubLocation(String subLocation) {
        this.subLocation = subLocation;
    }
    
    public String getSubLocationName() {
        return subLocationName;
    }
    
    public void setSubLocationName(String subLocationName) {
        this.subLocationName = subLocationName;
    }
    
    public String getItemNumber() {
        return itemNumber;
    }
    
    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }
    
    public String getItemDisplay() {
        return itemDisplay;
    }
    
    public void setItemDisplay(String itemDisplay) {
        this.itemDisplay = itemDisplay;
    }
    
    public LocationType getLocationType() {
        return locationType;
    }
    
    public void setLocationType(LocationType locationType) {
        this.locationType = locationType;
    }
    
    public String getDetailDescription() {
        return detailDescription;
    }

    public void setDetailDescription(String detailDescription) {
        this.detailDescription = detailDescription;
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 获取完整的位置描述
     * <p>
     * 用于展示给AI和用户
     * 
     * @return 完整描述，例如："D5永久纠正措施 - ECN#005变更措施"
     */
    public String getFullDescription() {
        StringBuilder sb = new StringBuilder();
        
        // D步骤
        if (dStep != null) {
            // The step part comes from DStep.getDisplayName, so its wording is whatever that
            // step's bridge loads.
            sb.append(dStep.getDisplayName());
        }
        
        // 二级位置
        if (subLocationName != null && !subLocationName.isEmpty()) {
            // The name wins over the item label, and itemDisplay is used only when the name is
            // null or empty. Example: step D4 with no name and itemDisplay "[2] X" gives the D4
            // display name followed by " - [2] X".
            sb.append(" - ").append(subLocationName);
        } else if (itemDisplay != null && !itemDisplay.isEmpty()) {
            sb.append(" - ").append(itemDisplay);
        }
        
        // With no step but a name "A" the result is " - A", and with nothing set it is the empty
        // string.
        return sb.toString();
    }
    
    /**
     * 判断是否为预设位置
     * @return true-预设位置
     */
    public boolean isPredefinedLocation() {
        // A null locationType makes both this method and isDetailLocation return false.
        return locationType == LocationType.PREDEFINED;
    }
    
    /**
     * 判断是否为明细位置
     * @return true-明细位置
     */
    public boolean isDetailLocation() {
        return locationType == LocationType.DETAIL;
    }
    
    @Override
    public String toString() {
        // The sub-location name, the item display and the detail description are not printed.
        return "Location{" +
               "dStep=" + dStep +
               ", subLocation='" + subLocation + '\'' +
               ", itemNumber='" + itemNumber + '\'' +
               ", locationType=" + locationType +
               '}';
    }
}
