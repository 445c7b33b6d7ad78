/*
 * Declares named int ids for drawable resources as public static final fields, one per drawable
 * name, for code that passes a drawable id. Every field except two has a literal initializer, so
 * it is a compile-time constant that the Java compiler copies into each class that reads it. The
 * two exceptions, uc_ic_arrow_back and uc_ic_close, are set in the static initializer at the end
 * and are read from this class at run time. There are no methods and no mutable state. The values
 * are distinct and rise in the same order as the names sort, with gaps between some groups.
 */
package app.resource;

/**
 * Being final, the class cannot be subclassed. Callers read the fields through the class name, as
 * in DrawableIds.abc_vector_test, and never need an instance.
 */
public final class DrawableIds {
        /**
         * This value begins an unbroken run that ends at abc_vector_test: 0x7f080086 − 0x7f080038
         * = 0x4e = 78, plus one gives the 79 fields that follow in order. Each literal is below
         * 0x7fffffff, so it fits in a positive int without overflow.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080038;
        public static final int abc_action_bar_item_background_material = 0x7f080039;
        public static final int abc_btn_borderless_material = 0x7f08003a;
        public static final int abc_btn_check_material = 0x7f08003b;
        /**
         * Because these fields are constant expressions, callers compiled against them keep the
         * old number if a value here changes. Those callers must be recompiled before they see the
         * new value, while a renamed field breaks them at compile time instead.
         */
        public static final int abc_btn_check_material_anim = 0x7f08003c;
        public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08003d;
        public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08003e;
        public static final int abc_btn_colored_material = 0x7f08003f;
        public static final int abc_btn_default_mtrl_shape = 0x7f080040;
        public static final int abc_btn_radio_material = 0x7f080041;
        public static final int abc_btn_radio_material_anim = 0x7f080042;
        public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080043;
        public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080044;
        /**
         * The numeric suffixes are only part of the names. The ids stay one apart, so 0x7f080045
         * and 0x7f080046 are consecutive like their neighbours.
         */
        public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080045;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080046;
        public static final int abc_cab_background_internal_bg = 0x7f080047;
        public static final int abc_cab_background_top_material = 0x7f080048;
        public static final int abc_cab_background_top_mtrl_alpha = 0x7f080049;
        public static final int abc_control_background_material = 0x7f08004a;
        public static final int abc_dialog_material_background = 0x7f08004b;
        public static final int abc_edit_text_material = 0x7f08004c;
        public static final int abc_ic_ab_back_material = 0x7f08004d;
        public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08004e;
        public static final int abc_ic_clear_material = 0x7f08004f;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080050;
        public static final int abc_ic_go_search_api_material = 0x7f080051;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080052;
        public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080053;
        public static final int abc_ic_menu_overflow_material = 0x7f080054;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080055;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080056;
        public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080057;
        public static final int abc_ic_search_api_material = 0x7f080058;
        public static final int abc_ic_voice_search_api_material = 0x7f080059;
        /**
         * Light and dark variants of the same name get adjacent ids, the dark one first because it
         * sorts first. For example, 0x7f08005a is followed by 0x7f08005b.
         */
        public static final int abc_item_background_holo_dark = 0x7f08005a;
        public static final int abc_item_background_holo_light = 0x7f08005b;
        public static final int abc_list_divider_material = 0x7f08005c;
        public static final int abc_list_divider_mtrl_alpha = 0x7f08005d;
        public static final int abc_list_focused_holo = 0x7f08005e;
        public static final int abc_list_longpressed_holo = 0x7f08005f;
        public static final int abc_list_pressed_holo_dark = 0x7f080060;
        public static final int abc_list_pressed_holo_light = 0x7f080061;
        public static final int abc_list_selector_background_transition_holo_dark = 0x7f080062;
        public static final int abc_list_selector_background_transition_holo_light = 0x7f080063;
        public static final int abc_list_selector_disabled_holo_dark = 0x7f080064;
        public static final int abc_list_selector_disabled_holo_light = 0x7f080065;
        public static final int abc_list_selector_holo_dark = 0x7f080066;
        public static final int abc_list_selector_holo_light = 0x7f080067;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080068;
        public static final int abc_popup_background_mtrl_mult = 0x7f080069;
        /**
         * The three ratingbar names run 0x7f08006a to 0x7f08006c in sorted order, not in any order
         * of size.
         */
        public static final int abc_ratingbar_indicator_material = 0x7f08006a;
        public static final int abc_ratingbar_material = 0x7f08006b;
        public static final int abc_ratingbar_small_material = 0x7f08006c;
        public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08006d;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f08006e;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f08006f;
        public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080070;
        public static final int abc_scrubber_track_mtrl_alpha = 0x7f080071;
        public static final int abc_seekbar_thumb_material = 0x7f080072;
        public static final int abc_seekbar_tick_mark_material = 0x7f080073;
        public static final int abc_seekbar_track_material = 0x7f080074;
        public static final int abc_spinner_mtrl_am_alpha = 0x7f080075;
        public static final int abc_spinner_textfield_background_material = 0x7f080076;
        public static final int abc_star_black_48dp = 0x7f080077;
        public static final int abc_star_half_black_48dp = 0x7f080078;
        public static final int abc_switch_thumb_material = 0x7f080079;
        public static final int abc_switch_track_mtrl_alpha = 0x7f08007a;
        public static final int abc_tab_indicator_material = 0x7f08007b;
        public static final int abc_tab_indicator_mtrl_alpha = 0x7f08007c;
        public static final int abc_text_cursor_material = 0x7f08007d;
        public static final int abc_text_select_handle_left_mtrl = 0x7f08007e;
        public static final int abc_text_select_handle_middle_mtrl = 0x7f08007f;
        public static final int abc_text_select_handle_right_mtrl = 0x7f080080;
        public static final int abc_textfield_activated_mtrl_alpha = 0x7f080081;
        public static final int abc_textfield_default_mtrl_alpha = 0x7f080082;
        public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080083;
        public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080084;
        public static final int abc_textfield_search_material = 0x7f080085;
        /**
         * This ends the first run. The next field jumps from 0x7f080086 to 0x7f0800da, which
         * leaves 0xda − 0x86 − 1 = 83 values in between with no field in this class.
         */
        public static final int abc_vector_test = 0x7f080086;
        /**
         * The applovin_ group starts a second run here. Code that maps an id back to a name must
         * not assume that every value between two fields has a field of its own.
         */
        public static final int applovin_ic_check_mark_bordered = 0x7f0800da;
        public static final int applovin_ic_check_mark_borderless = 0x7f0800db;
        public static final int applovin_ic_disclosure_arrow = 0x7f0800dc;
        public static final int applovin_ic_mediation_adcolony = 0x7f0800dd;
        public static final int applovin_ic_mediation_admob = 0x7f0800de;
        public static final int applovin_ic_mediation_amazon_marketplace = 0x7f0800df;
        public static final int applovin_ic_mediation_applovin = 0x7f0800e0;
        public static final int applovin_ic_mediation_bidmachine = 0x7f0800e1;
        public static final int applovin_ic_mediation_chartboost = 0x7f0800e2;
        public static final int applovin_ic_mediation_criteo = 0x7f0800e3;
        public static final int applovin_ic_mediation_facebook = 0x7f0800e4;
        public static final int applovin_ic_mediation_fyber = 0x7f0800e5;
        public static final int applovin_ic_mediation_google_ad_manager = 0x7f0800e6;
        public static final int applovin_ic_mediation_hyprmx = 0x7f0800e7;
        public static final int applovin_ic_mediation_inmobi = 0x7f0800e8;
        public static final int applovin_ic_mediation_ironsource = 0x7f0800e9;
        public static final int applovin_ic_mediation_line = 0x7f0800ea;
        public static final int applovin_ic_mediation_maio = 0x7f0800eb;
        /**
         * No field here holds 0x7f0800ed. The value after mintegral's 0x7f0800ec is mytarget's
         * 0x7f0800ee, so this group is split into two runs.
         */
        public static final int applovin_ic_mediation_mintegral = 0x7f0800ec;
        public static final int applovin_ic_mediation_mytarget = 0x7f0800ee;
        public static final int applovin_ic_mediation_nend = 0x7f0800ef;
        public static final int applovin_ic_mediation_ogury_presage = 0x7f0800f0;
        public static final int applovin_ic_mediation_pangle = 0x7f0800f1;
        public static final int applovin_ic_mediation_placeholder = 0x7f0800f2;
        public static final int applovin_ic_mediation_smaato = 0x7f0800f3;
        public static final int applovin_ic_mediation_tiktok = 0x7f0800f4;
        public static final int applovin_ic_mediation_unity = 0x7f0800f5;
        public static final int applovin_ic_mediation_verve = 0x7f0800f6;
        public static final int applovin_ic_mediation_vungle = 0x7f0800f7;
        public static final int applovin_ic_mediation_yandex = 0x7f0800f8;
        /**
         * The ids jump again, from 0x7f0800f8 to 0x7f080102, while the names still follow in
         * sorted order.
         */
        public static final int applovin_ic_white_small = 0x7f080102;
        public static final int applovin_ic_x_mark = 0x7f080103;
        /**
         * The two avd_ fields are adjacent, hide first and show second, because that is their
         * sorted name order.
         */
        public static final int avd_hide_password = 0x7f080109;
        public static final int avd_show_password = 0x7f08010a;
        /**
         * Each checked, unchecked, on and off state and each transition between them has its own
         * id. A caller picks the field it needs by name, because nothing here links one state to
         * another.
         */
        public static final int btn_checkbox_checked_mtrl = 0x7f08010c;
        public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08010d;
        public static final int btn_checkbox_unchecked_mtrl = 0x7f08010e;
        public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08010f;
        public static final int btn_radio_off_mtrl = 0x7f080110;
        public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080111;
        public static final int btn_radio_on_mtrl = 0x7f080112;
        public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080113;
        /**
         * The common_ fields run without a break from 0x7f08012f to 0x7f080141, which gives 0x141
         * − 0x12f + 1 = 19 ids, one per name.
         */
        public static final int common_full_open_on_phone = 0x7f08012f;
        public static final int common_google_signin_btn_icon_dark = 0x7f080130;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f080131;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f080132;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f080133;
        public static final int common_google_signin_btn_icon_disabled = 0x7f080134;
        public static final int common_google_signin_btn_icon_light = 0x7f080135;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f080136;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f080137;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f080138;
        public static final int common_google_signin_btn_text_dark = 0x7f080139;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f08013a;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f08013b;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f08013c;
        public static final int common_google_signin_btn_text_disabled = 0x7f08013d;
        public static final int common_google_signin_btn_text_light = 0x7f08013e;
        public static final int common_google_signin_btn_text_light_focused = 0x7f08013f;
        public static final int common_google_signin_btn_text_light_normal = 0x7f080140;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f080141;
        /**
         * The design_ fields sit between 0x7f080144 and 0x7f080148. The next group starts only at
         * 0x7f08016f.
         */
        public static final int design_fab_background = 0x7f080144;
        public static final int design_ic_visibility = 0x7f080145;
        public static final int design_ic_visibility_off = 0x7f080146;
        public static final int design_password_eye = 0x7f080147;
        public static final int design_snackbar_background = 0x7f080148;
        public static final int googleg_disabled_color_18 = 0x7f08016f;
        public static final int googleg_standard_color_18 = 0x7f080170;
        /**
         * The single ic_ fields are far apart: 0x7f0801b2, then 0x7f080228. The values here only
         * keep the names in sorted order and do not track a count of icons.
         */
        public static final int ic_clock_black_24dp = 0x7f0801b2;
        public static final int ic_keyboard_black_24dp = 0x7f080228;
        public static final int ic_m3_chip_check = 0x7f080245;
        public static final int ic_m3_chip_checked_circle = 0x7f080246;
        public static final int ic_m3_chip_close = 0x7f080247;
        public static final int ic_mtrl_checked_circle = 0x7f080255;
        public static final int ic_mtrl_chip_checked_black = 0x7f080256;
        public static final int ic_mtrl_chip_checked_circle = 0x7f080257;
        public static final int ic_mtrl_chip_close_circle = 0x7f080258;
        public static final int ic_outline_open_in_new = 0x7f080273;
        /**
         * The m3_ and material_ fields together form one unbroken run from 0x7f08030d to
         * 0x7f08031d.
         */
        public static final int m3_popupmenu_background_overlay = 0x7f08030d;
        public static final int m3_radiobutton_ripple = 0x7f08030e;
        public static final int m3_selection_control_ripple = 0x7f08030f;
        public static final int m3_tabs_background = 0x7f080310;
        public static final int m3_tabs_line_indicator = 0x7f080311;
        public static final int m3_tabs_rounded_line_indicator = 0x7f080312;
        public static final int m3_tabs_transparent_background = 0x7f080313;
        public static final int material_cursor_drawable = 0x7f080314;
        public static final int material_ic_calendar_black_24dp = 0x7f080315;
        public static final int material_ic_clear_black_24dp = 0x7f080316;
        public static final int material_ic_edit_black_24dp = 0x7f080317;
        public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f080318;
        public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f080319;
        public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f08031a;
        public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f08031b;
        public static final int material_ic_menu_arrow_down_black_24dp = 0x7f08031c;
        public static final int material_ic_menu_arrow_up_black_24dp = 0x7f08031d;
        public static final int mtrl_dialog_background = 0x7f080329;
        public static final int mtrl_dropdown_arrow = 0x7f08032a;
        public static final int mtrl_ic_arrow_drop_down = 0x7f08032b;
        public static final int mtrl_ic_arrow_drop_up = 0x7f08032c;
        /**
         * After mtrl_ic_cancel at 0x7f08032d, the next field is 0x7f080331, so three values in
         * between have no field here.
         */
        public static final int mtrl_ic_cancel = 0x7f08032d;
        public static final int mtrl_ic_error = 0x7f080331;
        public static final int mtrl_navigation_bar_item_background = 0x7f080333;
        public static final int mtrl_popupmenu_background = 0x7f080334;
        public static final int mtrl_popupmenu_background_overlay = 0x7f080335;
        public static final int mtrl_tabs_default_indicator = 0x7f080342;
        public static final int navigation_empty_icon = 0x7f080346;
        /**
         * The notification_ and notify_ fields run without a break from 0x7f080348 to 0x7f080353,
         * which gives 12 ids.
         */
        public static final int notification_action_background = 0x7f080348;
        public static final int notification_bg = 0x7f080349;
        public static final int notification_bg_low = 0x7f08034a;
        public static final int notification_bg_low_normal = 0x7f08034b;
        public static final int notification_bg_low_pressed = 0x7f08034c;
        public static final int notification_bg_normal = 0x7f08034d;
        public static final int notification_bg_normal_pressed = 0x7f08034e;
        public static final int notification_icon_background = 0x7f08034f;
        public static final int notification_template_icon_bg = 0x7f080350;
        public static final int notification_template_icon_low_bg = 0x7f080351;
        public static final int notification_tile_bg = 0x7f080352;
        public static final int notify_panel_notification_icon_bg = 0x7f080353;
        /**
         * This field is a plain constant like its neighbours. Nothing in this class treats it any
         * differently.
         */
        public static final int test_level_drawable = 0x7f080398;
        public static final int tooltip_frame_dark = 0x7f08039e;
        public static final int tooltip_frame_light = 0x7f08039f;
        /**
         * As a blank final with no initializer, this field must be assigned exactly once in the
         * static block below, or compilation fails. It is not a constant expression, so it cannot
         * be a switch case label or an annotation element value.
         */
        public static final int uc_ic_arrow_back;
        public static final int uc_ic_check_circle_outline = 0x7f0803a2;
        /**
         * The same blank-final rule applies here. The value set below, 0x7f0803a3, lies between
         * 0x7f0803a2 and 0x7f0803a4, so the uc_ fields form one unbroken run of nine ids,
         * 0x7f0803a1 through 0x7f0803a9.
         */
        public static final int uc_ic_close;
        public static final int uc_ic_copy = 0x7f0803a4;
        public static final int uc_ic_expand = 0x7f0803a5;
        public static final int uc_ic_info = 0x7f0803a6;
        public static final int uc_ic_language = 0x7f0803a7;
        public static final int uc_ic_no = 0x7f0803a8;
        /**
         * This is the last literal constant, and the highest id in the class is 0x7f0803a9. Every
         * field after this is assigned in the static block, not here.
         */
        public static final int uc_ic_yes = 0x7f0803a9;

        // Assigned at class initialization, so these two are not compile-time constants.
        static {
                // Reading this field from another class first triggers initialization of
                // DrawableIds, which runs this block. Reading one of the literal constants does
                // not, because the compiler has already copied the value into the caller.
                uc_ic_arrow_back = 0x7f0803a1;
                // Neither assignment reads the other field, so swapping their order changes
                // nothing. Assigning either field a second time, or assigning it outside this
                // static block, is a compile error.
                uc_ic_close = 0x7f0803a3;
        }
}
