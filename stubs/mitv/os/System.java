// Stand-in for the TV framework class mitv.os.System (device identity of the TV), which exists only
// on the device. Values come from Java system properties, so a test or run can set them.
package mitv.os;

import java.util.UUID;

public class System {
    private static String sDeviceId;

    /** The TV's 32-character device id: property "mitv.device.id", else one random id per process. */
    public static synchronized String getDeviceID() {
        if (sDeviceId == null) {
            sDeviceId = java.lang.System.getProperty("mitv.device.id",
                    UUID.randomUUID().toString().replace("-", ""));
        }
        return sDeviceId;
    }

    /** The platform number of the TV model: property "mitv.platform", default 0. */
    public static int getPlatform() {
        return Integer.getInteger("mitv.platform", 0);
    }

    /** The operator (content licence holder) of the TV: property "mitv.operator.id", default 0. */
    public static int getOperatorId() {
        return Integer.getInteger("mitv.operator.id", 0);
    }
}
