// Stand-in for the TV framework class mitv.os.Build (product kind of the device), which exists only
// on the device. The value comes from the Java system property "mitv.box".
package mitv.os;

public class Build {
    /** True on a set-top box, false on a TV set. */
    public static boolean isBoxProduct() {
        return Boolean.getBoolean("mitv.box");
    }
}
