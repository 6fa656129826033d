/*
 * Holds fourteen named int values as public static fields that other code reads directly; there
 * are no methods or instances, and no two fields share a value.
 */
package com.news.graytv;

public final class DrawableIds {
    /**
     * None of these fields is final, so any code can reassign one at runtime and change what later
     * reads see.
     */
    public static int background = 2131230844;
    public static int ic_back_arrow = 2131230966;
    public static int ic_exit_fullscreen = 2131230977;
    public static int ic_fullscreen = 2131230978;
    public static int ic_launcher = 2131230980;
    public static int ic_notification_icon_white = 2131230988;
    public static int ic_stat_onesignal_default = 2131230994;
    public static int ic_volume_mute = 2131230995;
    public static int ic_volume_on = 2131230996;
    public static int launch_background = 2131230998;
    public static int pip = 2131231174;
    public static int splash_screen = 2131231177;
    public static int splash_screen_land = 2131231178;
    public static int subtitle = 2131231179;
}
