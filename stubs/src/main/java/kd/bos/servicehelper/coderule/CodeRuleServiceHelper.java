// Stand-in for the host platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: document numbers from a counter.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject obj, String org) {
        return new CodeRuleInfo();
    }

    /** A unique number such as "PQT_NEW8D_FILE-20250101-000001" (entity id, date, sequence), rule or not. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject obj) {
        String entity = obj == null || obj.getDataEntityType() == null ? "NO" : obj.getDataEntityType().getName();
        return entity.toUpperCase(Locale.ROOT) + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date())
                + "-" + String.format("%06d", SEQUENCE.incrementAndGet());
    }
}
