// Stand-in for the host platform's kd.bos.servicehelper.inte.InteServiceHelper: users' date-format preferences, of which there are none here.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    /** The user's date pattern: null, no user has one. */
    public static String getDateFormat(long userId) {
        return null;
    }
}
