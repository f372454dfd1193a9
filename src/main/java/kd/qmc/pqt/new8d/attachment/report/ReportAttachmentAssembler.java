/*
 * Collects a session's attachments that are marked for the report, completes their location data
 * from the pqt_new8d_file table, orders them by D-step and position, and numbers them as figures
 * with captions. The assemble methods chain the steps in a fixed order. They fetch through
 * MessageContentBuilder, fill the attachments in place from the database, sort a copy with the
 * private comparator, and then let assignFigureNumbers write a figure number, an order and a
 * caption into each attachment's ReportConfig. Filling must come before sorting, because the
 * comparator reads the D-step, type, sub-location and item number that the fill may supply.
 * Numbering must come after sorting, because figures follow list order. The grouping and index
 * helpers read the same Location and ReportConfig objects, so they show whatever the earlier steps
 * wrote.
 */
package kd.qmc.pqt.new8d.attachment.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.pqt.new8d.attachment.MessageContentBuilder;
import kd.qmc.pqt.new8d.attachment.location.LocationConfig;
import kd.qmc.pqt.new8d.attachment.model.AttachmentInfo;
import kd.qmc.pqt.new8d.attachment.model.DStep;
import kd.qmc.pqt.new8d.attachment.model.IntentType;
import kd.qmc.pqt.new8d.attachment.model.Location;
import kd.qmc.pqt.new8d.attachment.model.LocationType;
import kd.qmc.pqt.new8d.attachment.model.ReportConfig;

/**
 * Report Attachment Assembler component.
 * <p>
 * This class provides functionality to assemble attachments for report injection,
 * including retrieving REPORT_ONLY and BOTH intent attachments, sorting by
 * precise location hierarchy, and generating captions and figure numbers.
 * </p>
 * <p>
 * Usage example:
 * <pre>
 * // Get all report attachments for a session
 * List&lt;AttachmentInfo&gt; attachments = ReportAttachmentAssembler.getReportAttachments(sessionId);
 *
 * // Get report attachments for a specific D-step
 * List&lt;AttachmentInfo&gt; d4Attachments = ReportAttachmentAssembler.getReportAttachments(sessionId, DStep.D4);
 *
 * // Sort attachments by location
 * List&lt;AttachmentInfo&gt; sorted = ReportAttachmentAssembler.sortByLocation(attachments);
 *
 * // Generate captions and figure numbers
 * ReportAttachmentAssembler.assignFigureNumbers(attachments);
 * </pre>
 * </p>
 *
 * @see AttachmentInfo
 * @see Location
 * @see MessageContentBuilder
 */
public class ReportAttachmentAssembler {

    /**
     * Shared by all static methods. Each public step logs its result count at info level, and a
     * failed fill is logged at error level instead of being thrown.
     */
    private static final Log logger = LogFactory.getLog(ReportAttachmentAssembler.class);

    /**
     * Private constructor to prevent instantiation.
     * This is a utility class with only static methods.
     */
    private ReportAttachmentAssembler() {
    }

    // ========== 获取报告附件方法 ==========

    /**
     * Gets all attachments with REPORT_ONLY or BOTH intent for a session.
     * <p>
     * This method retrieves attachments from all D-steps for the given session,
     * filters them by REPORT_ONLY and BOTH intents, and returns the result sorted by
     * precise location hierarchy.
     * </p>
     *
     * @param sessionId the session ID
     * @return list of AttachmentInfo objects with REPORT_ONLY or BOTH intent,
     *         sorted by location hierarchy
     */
    public static List<AttachmentInfo> getReportAttachments(Long sessionId) {
        // Define target intents: REPORT_ONLY and BOTH
        List<IntentType> targetIntents = Arrays.asList(IntentType.REPORT_ONLY, IntentType.BOTH);

        // Load attachments of all steps (dStep=null) with REPORT_ONLY/BOTH intent
        List<AttachmentInfo> attachments = MessageContentBuilder.getAttachmentsByLocation(
                sessionId, null, targetIntents);

        // Fill in complete location information from pqt_new8d_file
        fillCompleteLocationInfo(attachments);

        // Sort by location hierarchy
        // The returned list is always a new list from sortByLocation, never null, but its elements
        // are the same objects that the fill step modified.
        return sortByLocation(attachments);
    }

    /**
     * Gets attachments filtered by D-step, then filters by REPORT_ONLY and BOTH intents.
     * <p>
     * This method retrieves attachments for the specified D-step, filters them by
     * REPORT_ONLY and BOTH intents, and returns the result sorted by precise location
     * hierarchy.
     * </p>
     *
     * @param sessionId the session ID
     * @param dStep     the D-step to filter by (e.g., D4 for D4 problem analysis)
     * @return list of AttachmentInfo objects with REPORT_ONLY or BOTH intent,
     *         filtered by the specified D-step, sorted by location hierarchy
     */
    public static List<AttachmentInfo> getReportAttachments(Long sessionId, DStep dStep) {
        // Handle null parameters - return empty list
        if (sessionId == null || dStep == null) {
            // Unlike the all-steps overload, a missing session or step stops here before any query
            // runs. The fresh mutable list lets assembleReportAttachments still pass it through
            // numbering, which then does nothing.
            return new ArrayList<>();
        }

        // Define target intents: REPORT_ONLY and BOTH
        List<IntentType> targetIntents = Arrays.asList(IntentType.REPORT_ONLY, IntentType.BOTH);

        // Load attachments of the specified dStep with REPORT_ONLY/BOTH intent
        List<AttachmentInfo> attachments = MessageContentBuilder.getAttachmentsByLocation(
                sessionId, dStep, targetIntents);

        // Fill in complete location information from pqt_new8d_file
        fillCompleteLocationInfo(attachments);

        // Sort by location hierarchy
        return sortByLocation(attachments);
    }

    /**
     * Fill complete location information from pqt_new8d_file database.
     * <p>
     * For attachments obtained from message metadata, the location info may be incomplete
     * (e.g., missing d_step, detail_desc, item_display, report_caption, etc.).
     * This method queries pqt_new8d_file by attachment ID to fill in the complete info.
     * </p>
     *
     * @param attachments list of attachments to fill location info for
     */
    private static void fillCompleteLocationInfo(List<AttachmentInfo> attachments) {
        // The fill modifies the given attachments in place and returns nothing, so null or empty
        // input just leaves them untouched.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        // Collect all attachment IDs
        Set<Long> fileIds = new HashSet<>();
        // IDs are collected into a set, so repeated IDs give one query entry. Attachments without
        // an ID are never looked up and keep whatever location they arrived with.
        for (AttachmentInfo att : attachments) {
            if (att.getId() != null) {
                fileIds.add(att.getId());
            }
        }

        if (fileIds.isEmpty()) {
            return;
        }

        // Any failure in the query or the filling is caught and logged below. Callers still get
        // their attachments, perhaps with only some of them filled, and sorting then works on
        // whatever data is present.
        try {
            // Query pqt_new8d_file for complete location info
            QFilter filter = new QFilter("id", "in", fileIds);
            String fields = "id,d_step,sub_location,sub_location_name,item_number,item_display,"
                    + "location_type,detail_desc,report_caption";
            DynamicObjectCollection fileObjs = QueryServiceHelper.query(
                    "pqt_new8d_file", fields, new QFilter[]{filter});

            if (fileObjs == null || fileObjs.isEmpty()) {
                return;
            }

            // Build a map of file ID -> DynamicObject for quick lookup
            Map<Long, DynamicObject> fileMap = new HashMap<>();
            // If several rows shared an ID, the later row would replace the earlier one in the
            // map, so at most one row per ID is applied.
            for (DynamicObject fileObj : fileObjs) {
                Long fileId = fileObj.getLong("id");
                fileMap.put(fileId, fileObj);
            }

            // Fill in location info for each attachment
            for (AttachmentInfo att : attachments) {
                if (att.getId() == null) {
                    continue;
                }
                DynamicObject fileObj = fileMap.get(att.getId());
                if (fileObj == null) {
                    continue;
                }

                // Get or create Location
                Location location = att.getLocation();
                // An attachment with no Location gets a new one once a row matches it, so it is
                // then sorted by the filled step instead of being placed last as a location-less
                // attachment.
                if (location == null) {
                    location = new Location();
                    att.setLocation(location);
                }

                // Fill missing d_step, sub_location and item_number; always overwrite the display fields
                if (location.getDStep() == null) {
                    // A step already supplied by the message metadata is kept. Only a missing step
                    // is taken from the row's d_step code.
                    String dStepCode = fileObj.getString("d_step");
                    location.setDStep(DStep.fromCode(dStepCode));
                }
                if (location.getSubLocation() == null) {
                    location.setSubLocation(fileObj.getString("sub_location"));
                }
                location.setSubLocationName(fileObj.getString("sub_location_name"));
                if (location.getItemNumber() == null) {
                    location.setItemNumber(fileObj.getString("item_number"));
                }
                location.setItemDisplay(fileObj.getString("item_display"));

                // Parse location type
                String locationTypeStr = fileObj.getString("location_type");
                // The stored text is upper-cased before the enum lookup, so lower-case values
                // still match. A null or empty value leaves any existing type unchanged.
                if (locationTypeStr != null && !locationTypeStr.isEmpty()) {
                    try {
                        location.setLocationType(LocationType.valueOf(locationTypeStr.toUpperCase()));
                    } catch (IllegalArgumentException e) {
                        // An unrecognised value is only logged. The previous type stays in place,
                        // so sorting and captioning treat the attachment as they did before.
                        logger.warn("Unknown location type: {}", locationTypeStr);
                    }
                }

                // The detail description is replaced with the row's value without any check.
                // generateDetailCaption and groupBySubLocation fall back to it.
                location.setDetailDescription(fileObj.getString("detail_desc"));

                // Set report caption if available
                String reportCaption = fileObj.getString("report_caption");
                // A non-empty report_caption overwrites any caption already present. Because
                // assignFigureNumbers only generates a caption when none is set, this stored
                // caption takes precedence over a generated one.
                if (reportCaption != null && !reportCaption.isEmpty()) {
                    ReportConfig reportConfig = att.getReportConfig();
                    if (reportConfig == null) {
                        reportConfig = new ReportConfig();
                        att.setReportConfig(reportConfig);
                    }
                    reportConfig.setCaption(reportCaption);
                }
            }

            // The logged count is the size of the whole input list, including attachments that had
            // no ID or no matching row.
            logger.info("fillCompleteLocationInfo: filled location info for {} attachments",
                    attachments.size());

        } catch (Exception e) {
            logger.error("fillCompleteLocationInfo failed", e);
        }
    }

    // ========== 排序方法 ==========

    /**
     * Sorts a list of attachments by precise location hierarchy.
     * <p>
     * The sorting order is:
     * <ul>
     *   <li>D Step order: D1-D8</li>
     *   <li>Within each D-step: PREDEFINED (sub-location) first, then DETAIL (item numbers)</li>
     *   <li>Within PREDEFINED: by subLocation code</li>
     *   <li>Within DETAIL: by itemNumber</li>
     * </ul>
     * </p>
     *
     * @param attachments the list of attachments to sort
     * @return a sorted list of AttachmentInfo objects (new list, original unchanged)
     */
    public static List<AttachmentInfo> sortByLocation(List<AttachmentInfo> attachments) {
        // Null and empty input both give a fresh empty list instead of the argument itself.
        if (attachments == null || attachments.isEmpty()) {
            return new ArrayList<>();
        }

        // Sorting a copy leaves the caller's list in its original order. List.sort is stable, so
        // attachments the comparator treats as equal keep their input order.
        List<AttachmentInfo> result = new ArrayList<>(attachments);
        result.sort(new AttachmentLocationComparator());

        logger.info("sortByLocation: sorted {} attachments", result.size());
        return result;
    }

    /**
     * Comparator for sorting attachments by location hierarchy.
     */
    private static class AttachmentLocationComparator implements Comparator<AttachmentInfo> {

        @Override
        public int compare(AttachmentInfo a1, AttachmentInfo a2) {
            // Example: a D2 detail item, a D4 predefined attachment and an attachment with no
            // location sort as D2 first, then D4, then the location-less one.
            Location loc1 = a1.getLocation();
            Location loc2 = a2.getLocation();

            // Handle null locations
            if (loc1 == null && loc2 == null) {
                return 0;
            }
            if (loc1 == null) {
                return 1; // null locations go last
            }
            if (loc2 == null) {
                return -1;
            }

            // Compare by D-step order (D1-D8)
            int dStepCompare = compareDStep(loc1.getDStep(), loc2.getDStep());
            if (dStepCompare != 0) {
                return dStepCompare;
            }

            // Compare by location type (PREDEFINED first)
            int typeCompare = compareLocationType(loc1.getLocationType(), loc2.getLocationType());
            // Location types other than PREDEFINED all compare equal here, including a null type,
            // so such pairs go on to the sub-location or item-number comparison.
            if (typeCompare != 0) {
                return typeCompare;
            }

            // Within PREDEFINED: sort by subLocation code
            if (loc1.isPredefinedLocation()) {
                // At this point both types are equal or neither is PREDEFINED. The choice of
                // branch is made from loc1 alone.
                return compareSubLocation(loc1.getSubLocation(), loc2.getSubLocation());
            }

            // Otherwise: sort by itemNumber
            return compareItemNumber(loc1.getItemNumber(), loc2.getItemNumber());
        }

        /**
         * Steps are mapped to fixed weights 1 to 8 instead of being compared by enum position. A
         * null or unlisted step therefore gets 99 and sorts after D8.
         */
        private int compareDStep(DStep d1, DStep d2) {
            int w1 = getDStepWeight(d1);
            int w2 = getDStepWeight(d2);
            return Integer.compare(w1, w2);
        }

        private int getDStepWeight(DStep dStep) {
            if (dStep == null) {
                // The weight 99 only has to be larger than 8. Two steps without a listed weight
                // tie and fall through to the type comparison.
                return 99;
            }
            switch (dStep) {
                case D1: return 1;
                case D2: return 2;
                case D3: return 3;
                case D4: return 4;
                case D5: return 5;
                case D6: return 6;
                case D7: return 7;
                case D8: return 8;
                default: return 99;
            }
        }

        private int compareLocationType(LocationType t1, LocationType t2) {
            // Identity comparison is enough for enum constants, and it also makes two null types
            // equal.
            if (t1 == t2) {
                return 0;
            }
            // PREDEFINED comes before any other type
            if (t1 == LocationType.PREDEFINED) {
                return -1;
            }
            if (t2 == LocationType.PREDEFINED) {
                return 1;
            }
            // Returning 0 for two different non-PREDEFINED types means that, for example, a null
            // type and a detail type are not ordered against each other by type.
            return 0;
        }

        /**
         * Codes are compared character by character, so "D4.10" sorts before "D4.2". A null code
         * sorts after any present code, and two nulls tie.
         */
        private int compareSubLocation(String s1, String s2) {
            if (s1 == null && s2 == null) {
                return 0;
            }
            if (s1 == null) {
                return 1;
            }
            if (s2 == null) {
                return -1;
            }
            // Lexicographic comparison
            return s1.compareTo(s2);
        }

        /**
         * Item numbers are also ordered as text, not as numbers: "10" comes before "2" because '1'
         * precedes '2'. Missing numbers go last.
         */
        private int compareItemNumber(String n1, String n2) {
            if (n1 == null && n2 == null) {
                return 0;
            }
            if (n1 == null) {
                return 1;
            }
            if (n2 == null) {
                return -1;
            }
            // Lexicographic comparison
            return n1.compareTo(n2);
        }
    }

    // ========== Caption生成方法 ==========

    /**
     * Generates a caption for a single attachment based on its location.
     * <p>
     * Caption generation rules:
     * <ul>
     *   <li>PREDEFINED locations: subLocation + " " + subLocationName</li>
     *   <li>DETAIL locations: itemDisplay + D-step itemType, or detailDesc fallback,
     *       or the filename without extension as ultimate fallback</li>
     * </ul>
     * </p>
     *
     * @param attachment the attachment to generate caption for
     * @return the generated caption, never null
     */
    public static String generateCaption(AttachmentInfo attachment) {
        // A null attachment yields an empty caption instead of an exception.
        if (attachment == null) {
            return "";
        }

        Location location = attachment.getLocation();
        if (location == null) {
            // No location info - use fallback (filename)
            return getFallbackCaption(attachment);
        }

        // Rule 1: PREDEFINED locations use sub_location + sub_location_name
        if (location.isPredefinedLocation()) {
            return generatePredefinedCaption(location);
        }

        // Rule 2: DETAIL locations use item display or detail_desc based caption
        if (location.isDetailLocation()) {
            // A location that is neither predefined nor detail falls past both branches to the
            // file-name caption below.
            return generateDetailCaption(location, attachment);
        }

        // Fallback: use filename
        return getFallbackCaption(attachment);
    }

    /**
     * Generates caption for PREDEFINED locations.
     * Format: "subLocation" + " " + "subLocationName"
     */
    private static String generatePredefinedCaption(Location location) {
        // Example: sub-location "D4.1" with the name "Root cause" gives "D4.1 Root cause". With a
        // null or empty name it gives "D4.1". With a null sub-location the result is empty, even
        // if a name is present.
        String subLocation = location.getSubLocation();
        String subLocationName = location.getSubLocationName();

        if (subLocation != null && subLocationName != null && !subLocationName.isEmpty()) {
            return subLocation + " " + subLocationName;
        }

        // Fallback: use subLocation only
        if (subLocation != null) {
            return subLocation;
        }

        return "";
    }

    /**
     * Generates caption for DETAIL locations.
     * Format: itemDisplay + D-step itemType
     * Fallback: itemDisplay alone, detailDesc, then the filename-based caption
     */
    private static String generateDetailCaption(Location location, AttachmentInfo attachment) {
        // The first non-empty source wins: the item display (with the step's item type appended),
        // then the detail description, then the file name.
        String itemDisplay = location.getItemDisplay();
        String detailDescription = location.getDetailDescription();

        // Try to get item-type from D-step config
        String itemType = getItemType(location.getDStep());

        // Rule 1: itemDisplay + itemType
        if (itemDisplay != null && !itemDisplay.isEmpty()) {
            if (itemType != null && !itemType.isEmpty()) {
                // The two parts are joined with no separator, so any spacing must already be part
                // of the display text or the item type.
                return itemDisplay + itemType;
            }
            return itemDisplay;
        }

        // Rule 2: detailDescription fallback
        if (detailDescription != null && !detailDescription.isEmpty()) {
            return detailDescription;
        }

        // Rule 3: Ultimate fallback - filename without extension (via getFallbackCaption)
        return getFallbackCaption(attachment);
    }

    /**
     * Gets the item type for a D-step from LocationConfig.
     *
     * @param dStep the D-step to get item type for
     * @return the item type, or null if not found
     */
    private static String getItemType(DStep dStep) {
        // Without a step no LocationConfig lookup is made, so the caller uses the item display on
        // its own.
        if (dStep == null) {
            return null;
        }
        LocationConfig.DStepConfig config = LocationConfig.getConfig(dStep);
        if (config != null) {
            return config.getItemType();
        }
        return null;
    }

    /**
     * Gets fallback caption (typically filename without extension).
     */
    private static String getFallbackCaption(AttachmentInfo attachment) {
        // Example: "report.final.png" becomes "report.final", because only the last dot counts.
        // ".hidden" keeps its full name, since a dot at index 0 is not treated as an extension,
        // and "photo" is returned unchanged.
        String name = attachment.getName();
        if (name != null && !name.isEmpty()) {
            // Remove file extension
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex > 0) {
                return name.substring(0, dotIndex);
            }
            return name;
        }
        // With no usable name, the caption is a localized resource text formatted with the
        // attachment ID as its only argument.
        return ResManager.loadKDString("附件{0}", "ReportAttachmentAssembler_0",
            "qmc-pqt-8dcore", attachment.getId());
    }

    // ========== 编号分配方法 ==========

    /**
     * Assigns figure numbers to a list of attachments sequentially.
     * <p>
     * Figure numbers start from 图1 and increment sequentially:
     * 图1, 图2, 图3, ...
     * </p>
     *
     * @param attachments the attachments to assign figure numbers to
     * @return the same list with figure numbers assigned, or a new empty list for null or empty input
     */
    public static List<AttachmentInfo> assignFigureNumbers(List<AttachmentInfo> attachments) {
        // Null or empty input returns a new list, not the argument. Otherwise the given list
        // itself is modified and returned.
        if (attachments == null || attachments.isEmpty()) {
            return new ArrayList<>();
        }

        // Numbering always restarts at 1 and follows list order, so the list must already be
        // sorted. The per-step assemble method therefore numbers that step's attachments from
        // figure 1 again.
        int figureIndex = 1;
        for (AttachmentInfo attachment : attachments) {
            ReportConfig reportConfig = attachment.getReportConfig();
            // An attachment without a ReportConfig gets a new one attached, so every element
            // carries one after this loop.
            if (reportConfig == null) {
                reportConfig = new ReportConfig();
                attachment.setReportConfig(reportConfig);
            }

            // Assign figure number: 图1, 图2, 图3, ...
            reportConfig.setFigureNumber(ResManager.loadKDString("图{0}",
                "ReportAttachmentAssembler_1", "qmc-pqt-8dcore",
                String.valueOf(figureIndex)));
            // Ensure caption exists (only if not already set)
            if (!reportConfig.hasCaption()) {
                // Because a caption is only generated when none exists, one loaded by
                // fillCompleteLocationInfo or set earlier is kept. The figure number and the
                // order, in contrast, are overwritten on every call.
                reportConfig.setCaption(generateCaption(attachment));
            }
            // Also set the order to match figure number
            reportConfig.setOrder(figureIndex);
            // Example: three sorted attachments receive figure numbers 1, 2 and 3 and orders 1, 2
            // and 3, each equal to its list position plus one.
            figureIndex++;
        }

        logger.info("assignFigureNumbers: assigned {} figure numbers", attachments.size());
        return attachments;
    }

    // ========== 报告插入位置构建 ==========

    /**
     * Groups attachments by D-step.
     * <p>
     * Attachments without location or D-step are left out.
     * </p>
     *
     * @param attachments the attachments to group
     * @return map of D-step to attachments in that D-step
     */
    public static Map<DStep, List<AttachmentInfo>> groupByDStep(List<AttachmentInfo> attachments) {
        // An EnumMap iterates its keys in DStep declaration order, whatever order the attachments
        // arrive in. Each group keeps the input order of its members.
        Map<DStep, List<AttachmentInfo>> result = new EnumMap<>(DStep.class);

        if (attachments == null || attachments.isEmpty()) {
            return result;
        }

        for (AttachmentInfo attachment : attachments) {
            Location location = attachment.getLocation();
            if (location != null && location.getDStep() != null) {
                DStep dStep = location.getDStep();
                result.computeIfAbsent(dStep, k -> new ArrayList<>()).add(attachment);
            }
        }

        logger.info("groupByDStep: grouped into {} D-steps", result.size());
        return result;
    }

    /**
     * Groups attachments by sub-location.
     * <p>
     * Groups by subLocation code when present, otherwise by detailDescription;
     * attachments with neither are grouped under a null key.
     * </p>
     *
     * @param attachments the attachments to group
     * @return map of sub-location key to attachments
     */
    public static Map<String, List<AttachmentInfo>> groupBySubLocation(List<AttachmentInfo> attachments) {
        // A LinkedHashMap keeps groups in the order their first attachment appears. Unlike an
        // EnumMap, it accepts the null key used for attachments that have neither value.
        Map<String, List<AttachmentInfo>> result = new LinkedHashMap<>();

        if (attachments == null || attachments.isEmpty()) {
            return result;
        }

        for (AttachmentInfo attachment : attachments) {
            Location location = attachment.getLocation();
            String subLoc = null;

            if (location != null) {
                // Sub-location codes and detail descriptions share one key space, so a description
                // that equals some code ends up in that code's group.
                if (location.getSubLocation() != null && !location.getSubLocation().isEmpty()) {
                    subLoc = location.getSubLocation();
                } else if (location.getDetailDescription() != null &&
                           !location.getDetailDescription().isEmpty()) {
                    subLoc = location.getDetailDescription();
                }
            }

            result.computeIfAbsent(subLoc, k -> new ArrayList<>()).add(attachment);
        }

        logger.info("groupBySubLocation: grouped into {} sub-locations", result.size());
        return result;
    }

    /**
     * Generates a formatted attachment index string.
     * <p>
     * Format: "T1 caption - 图1"
     * </p>
     *
     * @param attachments the attachments to generate index for
     * @return formatted index string, one attachment per line
     */
    public static String generateAttachmentIndex(List<AttachmentInfo> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (AttachmentInfo attachment : attachments) {
            String indexLine = generateIndexLine(attachment);
            // Attachments whose line comes out empty are skipped entirely. Newlines are added only
            // between lines, so there is no trailing newline.
            if (indexLine != null && !indexLine.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(indexLine);
            }
        }

        return sb.toString();
    }

    /**
     * Generates a single index line for an attachment.
     * Format: "位置 描述 - 编号"
     */
    private static String generateIndexLine(AttachmentInfo attachment) {
        Location location = attachment.getLocation();
        ReportConfig reportConfig = attachment.getReportConfig();

        StringBuilder sb = new StringBuilder();

        // Add location prefix
        if (location != null) {
            // Predefined attachments are prefixed with their sub-location code, and detail
            // attachments with the step code, a hyphen and the item number. With no step the
            // prefix starts with the hyphen, and a location of neither kind gets no prefix.
            if (location.isPredefinedLocation() && location.getSubLocation() != null) {
                sb.append(location.getSubLocation());
            } else if (location.isDetailLocation() && location.getItemNumber() != null) {
                sb.append(location.getDStep() != null ? location.getDStep().getCode() : "");
                sb.append("-").append(location.getItemNumber());
            }
        }

        // Add caption
        String caption = reportConfig != null ? reportConfig.getCaption() : generateCaption(attachment);
        // When a ReportConfig exists, its caption is used as it is, even if null, and nothing is
        // generated. Only attachments without a ReportConfig get a generated caption.
        if (caption != null && !caption.isEmpty()) {
            // Separators are added only when something comes before them, so a line that holds
            // only a caption has no leading space.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(caption);
        }

        // Add figure number
        String figureNumber = reportConfig != null ? reportConfig.getFigureNumber() : null;
        // The figure number comes only from ReportConfig, so attachments that are not yet numbered
        // show none. Example: prefix "D4.1", caption "Root cause" and figure 图1 give "D4.1 Root
        // cause - 图1".
        if (figureNumber != null && !figureNumber.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(figureNumber);
        }

        return sb.toString();
    }

    // ========== 组合方法 ==========

    /**
     * Assembles report attachments for a session.
     * <p>
     * This is a convenience method that combines getReportAttachments and
     * assignFigureNumbers into a single call.
     * </p>
     *
     * @param sessionId the session ID
     * @return sorted list of attachments with figure numbers assigned
     */
    public static List<AttachmentInfo> assembleReportAttachments(Long sessionId) {
        // 1. Get report attachments (already sorted by getReportAttachments)
        List<AttachmentInfo> attachments = getReportAttachments(sessionId);

        // 2. Generate figure numbers (图1, 图2, ...) for all attachments
        // Note: assignFigureNumbers also calls generateCaption to set the caption
        assignFigureNumbers(attachments);

        // getReportAttachments always returns a list, so the count is defined even when there are
        // no attachments. assignFigureNumbers numbers this same list in place, so its return value
        // is not needed.
        logger.info("assembleReportAttachments: sessionId={}, attachmentCount={}",
                sessionId, attachments.size());

        return attachments;
    }

    /**
     * Assembles report attachments for a specific D-step.
     * <p>
     * This is a convenience method that combines getReportAttachments and
     * assignFigureNumbers for a specific D-step.
     * </p>
     *
     * @param sessionId the session ID
     * @param dStep     the D-step to filter by
     * @return sorted list of attachments with figure numbers assigned
     */
    public static List<AttachmentInfo> assembleReportAttachments(Long sessionId, DStep dStep) {
        // 1. Get report attachments for specific dStep (already sorted by getReportAttachments)
        List<AttachmentInfo> attachments = getReportAttachments(sessionId, dStep);

        // 2. Generate figure numbers (图1, 图2, ...) for all attachments
        assignFigureNumbers(attachments);

        // For a null session or step, the list is empty and the logged count is zero.
        logger.info("assembleReportAttachments: sessionId={}, dStep={}, attachmentCount={}",
                sessionId, dStep, attachments.size());

        return attachments;
    }
}
