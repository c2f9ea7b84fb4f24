/*
 * Holds the value passed to Context.getColor for the chat notification's accent color.
 */
package sg.com.m1.sunshine;

public abstract class ColorRes {
    public static int notificationColor = 2131099753;
}
