/*
 * Holds drawable values; notificationIcon is the chat notification's small icon.
 */
package sg.com.m1.sunshine;

public abstract class DrawableRes {
    public static int primaryIcon = 2131230894;
    public static int secondaryIcon = 2131230896;
    public static int notificationIcon = 2131231040;
}
