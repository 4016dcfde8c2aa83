package androidx.fragment;

public final class R {

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131296261;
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
        public static int ttcIndex = 2130903330;
    }

    public static final class id {
        public static int fragment_container_view_tag = 2131230814;
        public static int special_effects_controller_view_tag = 2131230874;
        public static int visible_removing_fragment_view_tag = 2131230914;
    }

    public static final class layout {
        public static int custom_dialog = 2131427358;
        public static int notification_action = 2131427361;
        public static int notification_action_tombstone = 2131427362;
        public static int notification_template_custom_big = 2131427363;
        public static int notification_template_icon_group = 2131427364;
        public static int notification_template_part_chronometer = 2131427365;
        public static int notification_template_part_time = 2131427366;
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131624010;
    }

    public static final class drawable {
        public static int notification_action_background = 2131165299;
        public static int notification_bg = 2131165300;
        public static int notification_bg_low = 2131165301;
        public static int notification_bg_low_normal = 2131165302;
        public static int notification_bg_low_pressed = 2131165303;
        public static int notification_bg_normal = 2131165304;
        public static int notification_bg_normal_pressed = 2131165305;
        public static int notification_icon_background = 2131165306;
        public static int notification_template_icon_bg = 2131165308;
        public static int notification_template_icon_low_bg = 2131165309;
        public static int notification_tile_bg = 2131165310;
        public static int notify_panel_notification_icon_bg = 2131165311;
    }

    public static final class style {
        public static int Widget_Compat_NotificationActionContainer = 2131689826;
        public static int Widget_Compat_NotificationActionText = 2131689827;
        public static int TextAppearance_Compat_Notification = 2131689714;
        public static int TextAppearance_Compat_Notification_Info = 2131689715;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689716;
        public static int TextAppearance_Compat_Notification_Time = 2131689717;
        public static int TextAppearance_Compat_Notification_Title = 2131689718;
    }

    public static final class animator {
        public static int fragment_close_enter = 2130837504;
        public static int fragment_close_exit = 2130837505;
        public static int fragment_open_enter = 2130837508;
        public static int fragment_open_exit = 2130837509;
        public static int fragment_fade_enter = 2130837506;
        public static int fragment_fade_exit = 2130837507;
    }

    public static final class anim {
        public static int fragment_fast_out_extra_slow_in = 2130771992;
    }

    public static final class styleable {
        public static int[] Fragment = com.jalberel.app.R.styleable.Fragment;
        public static int Fragment_android_id = 1;
        public static int Fragment_android_name = 0;
        public static int Fragment_android_tag = 2;
        public static int[] FragmentContainerView = com.jalberel.app.R.styleable.FragmentContainerView;
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 1;
    }
}
