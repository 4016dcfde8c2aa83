package androidx.legacy.coreutils;

public final class R {

    public static final class drawable {
        public static int notification_action_background = 2131165300;
        public static int notification_bg = 2131165301;
        public static int notification_bg_low = 2131165302;
        public static int notification_bg_low_normal = 2131165303;
        public static int notification_bg_low_pressed = 2131165304;
        public static int notification_bg_normal = 2131165305;
        public static int notification_bg_normal_pressed = 2131165306;
        public static int notification_icon_background = 2131165307;
        public static int notification_template_icon_bg = 2131165309;
        public static int notification_template_icon_low_bg = 2131165310;
        public static int notification_tile_bg = 2131165311;
        public static int notify_panel_notification_icon_bg = 2131165312;
    }

    public static final class layout {
        public static int notification_action = 2131427361;
        public static int notification_action_tombstone = 2131427362;
        public static int notification_template_custom_big = 2131427363;
        public static int notification_template_icon_group = 2131427364;
        public static int notification_template_part_chronometer = 2131427365;
        public static int notification_template_part_time = 2131427366;
    }

    public static final class attr {
        public static int alpha = 2130903081;
        public static int font = 2130903180;
        public static int fontProviderAuthority = 2130903182;
        public static int fontProviderCerts = 2130903183;
        public static int fontProviderFetchStrategy = 2130903184;
        public static int fontProviderFetchTimeout = 2130903185;
        public static int fontProviderPackage = 2130903186;
        public static int fontProviderQuery = 2130903187;
        public static int fontStyle = 2130903189;
        public static int fontVariationSettings = 2130903190;
        public static int fontWeight = 2130903191;
        public static int ttcIndex = 2130903331;
    }

    public static final class id {
        public static int action_container = 2131230766;
        public static int action_divider = 2131230768;
        public static int action_image = 2131230769;
        public static int action_text = 2131230775;
        public static int actions = 2131230776;
        public static int async = 2131230783;
        public static int blocking = 2131230786;
        public static int chronometer = 2131230797;
        public static int forever = 2131230813;
        public static int icon = 2131230819;
        public static int icon_group = 2131230820;
        public static int info = 2131230824;
        public static int italic = 2131230825;
        public static int line1 = 2131230827;
        public static int line3 = 2131230828;
        public static int normal = 2131230836;
        public static int notification_background = 2131230837;
        public static int notification_main_column = 2131230838;
        public static int notification_main_column_container = 2131230839;
        public static int right_icon = 2131230852;
        public static int right_side = 2131230853;
        public static int tag_transition_group = 2131230892;
        public static int tag_unhandled_key_event_manager = 2131230893;
        public static int tag_unhandled_key_listeners = 2131230894;
        public static int text = 2131230896;
        public static int text2 = 2131230897;
        public static int time = 2131230900;
        public static int title = 2131230901;
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131296261;
    }

    public static final class styleable {
        public static int[] ColorStateListItem = com.jalberel.app.R.styleable.ColorStateListItem;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_alpha = 3;

        public static int[] FontFamily = com.jalberel.app.R.styleable.FontFamily;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;

        public static int[] FontFamilyFont = com.jalberel.app.R.styleable.FontFamilyFont;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;

        public static int[] GradientColor = com.jalberel.app.R.styleable.GradientColor;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;

        public static int[] GradientColorItem = com.jalberel.app.R.styleable.GradientColorItem;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131099734;
        public static int compat_button_inset_vertical_material = 2131099735;
        public static int compat_button_padding_horizontal_material = 2131099736;
        public static int compat_button_padding_vertical_material = 2131099737;
        public static int compat_control_corner_material = 2131099738;
        public static int compat_notification_large_icon_max_height = 2131099739;
        public static int compat_notification_large_icon_max_width = 2131099740;
        public static int notification_action_icon_size = 2131099750;
        public static int notification_action_text_size = 2131099751;
        public static int notification_big_circle_margin = 2131099752;
        public static int notification_content_margin_start = 2131099753;
        public static int notification_large_icon_height = 2131099754;
        public static int notification_large_icon_width = 2131099755;
        public static int notification_main_column_padding_top = 2131099756;
        public static int notification_media_narrow_margin = 2131099757;
        public static int notification_right_icon_size = 2131099758;
        public static int notification_right_side_padding_top = 2131099759;
        public static int notification_small_icon_background_padding = 2131099760;
        public static int notification_small_icon_size_as_large = 2131099761;
        public static int notification_subtext_size = 2131099762;
        public static int notification_top_pad = 2131099763;
        public static int notification_top_pad_large_text = 2131099764;
    }

    public static final class color {
        public static int notification_action_color_filter = 2131034198;
        public static int notification_icon_bg_color = 2131034199;
        public static int ripple_material_light = 2131034209;
        public static int secondary_text_default_material_light = 2131034211;
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131624010;
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131689714;
        public static int TextAppearance_Compat_Notification_Info = 2131689715;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689716;
        public static int TextAppearance_Compat_Notification_Time = 2131689717;
        public static int TextAppearance_Compat_Notification_Title = 2131689718;
        public static int Widget_Compat_NotificationActionContainer = 2131689826;
        public static int Widget_Compat_NotificationActionText = 2131689827;
    }
}
