/*
 * Holds the update stamp read from JSON, where a missing or unparsable value counts as 0.
 */
package melnonix;

public class UpdateTimeStamp {
    public String last_update;

    public int getTimeStamp() {
        try {
            return Integer.parseInt(last_update);
        } catch (Exception ignore) {
        }
        return 0;
    }
}
