/*
 * Holds string constants naming settings, kept as public static finals so every caller spells each
 * key the same way. The value, not the constant's name, is the key text. Changing a value makes
 * readers look under a different name, so a setting saved under the old value is no longer found.
 * The fourteen values are all distinct.
 */
package com.go772.floatingai.util;

public class SettingUtil {
    public static final String PREFER_TRAIN_HISTORY_COUNT = "trainning_history_count";
    public static final String PREFER_TRAIN_BOUNDARY_COUNT = "train_boundary_count";
    public static final String PREFER_MAX_APP_COUNT = "max_app_count";
    public static final String PREFER_TRAIN_APP_COUNT = "trainning_app_count";
    public static final String PREFER_RATE_OUR_APP = "rate_our_app";
    public static final String PREFER_USAGE_PERMISSION = "usage";
    public static final String PREFER_SCREEN_ON_POPUP = "screen_on_popup";
    public static final String PREFER_OUTSIDE_TOUCH_CLOSE = "outside_touch_close";
    public static final String PREFER_BAR_UI_COLOR = "bar_ui_color";
    public static final String PREFER_BAR_UI_SIZE = "bar_ui_size";
    public static final String PREFER_LAST_POS_X = "last_position_x";
    public static final String PREFER_FLOATING_BAR_ORIENT = "floating_bar_orient";

    public static final String PREFER_LAST_POS_Y = "last_position_y";

    public static final String PREPER_PURCHASED_PREMIUM = "premium_001";
}
