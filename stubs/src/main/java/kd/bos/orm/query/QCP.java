// Stand-in for the host platform's kd.bos.orm.query.QCP: comparison-operator constants.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";

    private QCP() {
    }
}
