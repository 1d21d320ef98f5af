/*
 * Stand-in for the miuix build flags (outside code, not served): the same device properties as
 * miui.os.Build.
 */
package miuix.os;

public class Build extends android.os.Build {
    public static final boolean IS_INTERNATIONAL_BUILD = miui.os.Build.IS_INTERNATIONAL_BUILD;
    public static final boolean IS_TABLET = miui.os.Build.IS_TABLET;
}
