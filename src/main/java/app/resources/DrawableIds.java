/*
 * Holds a table of int identifiers for drawables, one public static final field each, with names
 * grouped by prefix. Values rise strictly in declaration order from 2131230776 to 2131231647 but
 * are not contiguous: runs of consecutive numbers are broken by jumps, so there are far fewer
 * fields than numbers in that span. Most fields are compile-time constants. Fourteen are blank
 * finals filled in by the static initializer, and each value fits its place in the ascending
 * order.
 */
package app.resources;

/**
 * As with the other table, the implicit public constructor exists, but every member is static.
 */
public final class DrawableIds {
  /**
   * The abc_ entries form one unbroken run of 79 values, 2131230776 through 2131230854, counting
   * the two blank finals whose values the static block supplies in between.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230776;

  public static final int abc_action_bar_item_background_material = 2131230777;

  public static final int abc_btn_borderless_material = 2131230778;

  /**
   * Blank final assigned 2131230779 in the static block, between abc_btn_borderless_material
   * (2131230778) and abc_btn_check_to_on_mtrl_000 (2131230781), with abc_btn_check_material_anim
   * taking 2131230780.
   */
  public static final int abc_btn_check_material;

  public static final int abc_btn_check_material_anim;

  public static final int abc_btn_check_to_on_mtrl_000 = 2131230781;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131230782;

  public static final int abc_btn_colored_material = 2131230783;

  public static final int abc_btn_default_mtrl_shape = 2131230784;

  public static final int abc_btn_radio_material = 2131230785;

  public static final int abc_btn_radio_material_anim = 2131230786;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230787;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230788;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230789;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230790;

  public static final int abc_cab_background_internal_bg = 2131230791;

  public static final int abc_cab_background_top_material = 2131230792;

  public static final int abc_cab_background_top_mtrl_alpha = 2131230793;

  public static final int abc_control_background_material = 2131230794;

  public static final int abc_dialog_material_background = 2131230795;

  public static final int abc_edit_text_material = 2131230796;

  public static final int abc_ic_ab_back_material = 2131230797;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230798;

  public static final int abc_ic_clear_material = 2131230799;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230800;

  public static final int abc_ic_go_search_api_material = 2131230801;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230802;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230803;

  public static final int abc_ic_menu_overflow_material = 2131230804;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230805;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230806;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131230807;

  public static final int abc_ic_search_api_material = 2131230808;

  public static final int abc_ic_voice_search_api_material = 2131230809;

  public static final int abc_item_background_holo_dark = 2131230810;

  public static final int abc_item_background_holo_light = 2131230811;

  public static final int abc_list_divider_material = 2131230812;

  public static final int abc_list_divider_mtrl_alpha = 2131230813;

  public static final int abc_list_focused_holo = 2131230814;

  public static final int abc_list_longpressed_holo = 2131230815;

  public static final int abc_list_pressed_holo_dark = 2131230816;

  public static final int abc_list_pressed_holo_light = 2131230817;

  public static final int abc_list_selector_background_transition_holo_dark = 2131230818;

  public static final int abc_list_selector_background_transition_holo_light = 2131230819;

  public static final int abc_list_selector_disabled_holo_dark = 2131230820;

  public static final int abc_list_selector_disabled_holo_light = 2131230821;

  public static final int abc_list_selector_holo_dark = 2131230822;

  public static final int abc_list_selector_holo_light = 2131230823;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230824;

  public static final int abc_popup_background_mtrl_mult = 2131230825;

  public static final int abc_ratingbar_indicator_material = 2131230826;

  public static final int abc_ratingbar_material = 2131230827;

  public static final int abc_ratingbar_small_material = 2131230828;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230829;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230830;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230831;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131230832;

  public static final int abc_scrubber_track_mtrl_alpha = 2131230833;

  public static final int abc_seekbar_thumb_material = 2131230834;

  public static final int abc_seekbar_tick_mark_material = 2131230835;

  public static final int abc_seekbar_track_material = 2131230836;

  public static final int abc_spinner_mtrl_am_alpha = 2131230837;

  public static final int abc_spinner_textfield_background_material = 2131230838;

  public static final int abc_star_black_48dp = 2131230839;

  public static final int abc_star_half_black_48dp = 2131230840;

  public static final int abc_switch_thumb_material = 2131230841;

  public static final int abc_switch_track_mtrl_alpha = 2131230842;

  public static final int abc_tab_indicator_material = 2131230843;

  public static final int abc_tab_indicator_mtrl_alpha = 2131230844;

  public static final int abc_text_cursor_material = 2131230845;

  public static final int abc_text_select_handle_left_mtrl = 2131230846;

  public static final int abc_text_select_handle_middle_mtrl = 2131230847;

  public static final int abc_text_select_handle_right_mtrl = 2131230848;

  public static final int abc_textfield_activated_mtrl_alpha = 2131230849;

  public static final int abc_textfield_default_mtrl_alpha = 2131230850;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230851;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131230852;

  public static final int abc_textfield_search_material = 2131230853;

  public static final int abc_vector_test = 2131230854;

  /**
   * After abc_vector_test at 2131230854 the numbers jump by 131 to 2131230985. The avd_ pair is
   * then followed by a step of two to 2131230988, so no value here can be worked out from a
   * neighbour's value.
   */
  public static final int avd_hide_password = 2131230985;

  public static final int avd_show_password = 2131230986;

  /**
   * The btn_ entries are consecutive, 2131230988 through 2131230995, checkbox states first and
   * radio states after.
   */
  public static final int btn_checkbox_checked_mtrl = 2131230988;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230989;

  public static final int btn_checkbox_unchecked_mtrl = 2131230990;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230991;

  public static final int btn_radio_off_mtrl = 2131230992;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131230993;

  public static final int btn_radio_on_mtrl = 2131230994;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131230995;

  /**
   * Jumps to 2131231044. The design_ entries then run 2131231044 to 2131231048, with
   * design_password_eye's 2131231047 coming from the static block.
   */
  public static final int design_fab_background = 2131231044;

  public static final int design_ic_visibility = 2131231045;

  public static final int design_ic_visibility_off = 2131231046;

  public static final int design_password_eye;

  public static final int design_snackbar_background = 2131231048;

  /**
   * Blank final set to 2131231120 in the static block; ic_search_black_24 below is likewise set
   * there, to 2131231421. The ic_ entries are not contiguous: for example ic_clear_black_24 is
   * 2131231152 and ic_clock_black_24dp is 2131231154.
   */
  public static final int ic_arrow_back_black_24;

  public static final int ic_clear_black_24 = 2131231152;

  public static final int ic_clock_black_24dp = 2131231154;

  public static final int ic_keyboard_black_24dp = 2131231272;

  public static final int ic_m3_chip_check = 2131231301;

  public static final int ic_m3_chip_checked_circle = 2131231302;

  public static final int ic_m3_chip_close = 2131231303;

  public static final int ic_mtrl_checked_circle = 2131231317;

  public static final int ic_mtrl_chip_checked_black = 2131231318;

  public static final int ic_mtrl_chip_checked_circle = 2131231319;

  public static final int ic_mtrl_chip_close_circle = 2131231320;

  public static final int ic_search_black_24;

  /**
   * From here through mtrl_tabs_default_indicator the values form one unbroken run, 2131231497 to
   * 2131231554, once the static block fills the blank finals in between.
   */
  public static final int m3_avd_hide_password = 2131231497;

  public static final int m3_avd_show_password = 2131231498;

  public static final int m3_bottom_sheet_drag_handle = 2131231499;

  public static final int m3_password_eye = 2131231500;

  public static final int m3_popupmenu_background_overlay = 2131231501;

  public static final int m3_radiobutton_ripple = 2131231502;

  public static final int m3_selection_control_ripple = 2131231503;

  public static final int m3_tabs_background = 2131231504;

  public static final int m3_tabs_line_indicator = 2131231505;

  public static final int m3_tabs_rounded_line_indicator = 2131231506;

  public static final int m3_tabs_transparent_background = 2131231507;

  public static final int material_cursor_drawable = 2131231508;

  /**
   * Blank final set to 2131231509 in the static block, which keeps the run unbroken between
   * material_cursor_drawable (2131231508) and material_ic_clear_black_24dp (2131231510).
   * material_ic_edit_black_24dp likewise takes 2131231511.
   */
  public static final int material_ic_calendar_black_24dp;

  public static final int material_ic_clear_black_24dp = 2131231510;

  public static final int material_ic_edit_black_24dp;

  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231512;

  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231513;

  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231514;

  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231515;

  public static final int material_ic_menu_arrow_down_black_24dp = 2131231516;

  public static final int material_ic_menu_arrow_up_black_24dp = 2131231517;

  public static final int mtrl_bottomsheet_drag_handle = 2131231518;

  /**
   * The first three mtrl_checkbox_button fields take 2131231519, 2131231520 and 2131231521 from
   * the static block, directly before the initialized 2131231522.
   */
  public static final int mtrl_checkbox_button;

  public static final int mtrl_checkbox_button_checked_unchecked;

  public static final int mtrl_checkbox_button_icon;

  public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131231522;

  public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131231523;

  public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131231524;

  public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231525;

  public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131231526;

  public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231527;

  public static final int mtrl_checkbox_button_unchecked_checked = 2131231528;

  public static final int mtrl_dialog_background = 2131231529;

  /**
   * mtrl_dropdown_arrow, mtrl_ic_arrow_drop_down and mtrl_ic_cancel get 2131231530, 2131231531 and
   * 2131231533 in the static block, interleaved with mtrl_ic_arrow_drop_up at 2131231532.
   */
  public static final int mtrl_dropdown_arrow;

  public static final int mtrl_ic_arrow_drop_down;

  public static final int mtrl_ic_arrow_drop_up = 2131231532;

  public static final int mtrl_ic_cancel;

  public static final int mtrl_ic_check_mark = 2131231534;

  public static final int mtrl_ic_checkbox_checked = 2131231535;

  public static final int mtrl_ic_checkbox_unchecked = 2131231536;

  public static final int mtrl_ic_error = 2131231537;

  public static final int mtrl_ic_indeterminate = 2131231538;

  public static final int mtrl_navigation_bar_item_background = 2131231539;

  public static final int mtrl_popupmenu_background = 2131231540;

  public static final int mtrl_popupmenu_background_overlay = 2131231541;

  public static final int mtrl_switch_thumb = 2131231542;

  public static final int mtrl_switch_thumb_checked = 2131231543;

  public static final int mtrl_switch_thumb_checked_pressed = 2131231544;

  public static final int mtrl_switch_thumb_checked_unchecked = 2131231545;

  public static final int mtrl_switch_thumb_pressed = 2131231546;

  public static final int mtrl_switch_thumb_pressed_checked = 2131231547;

  public static final int mtrl_switch_thumb_pressed_unchecked = 2131231548;

  public static final int mtrl_switch_thumb_unchecked = 2131231549;

  public static final int mtrl_switch_thumb_unchecked_checked = 2131231550;

  public static final int mtrl_switch_thumb_unchecked_pressed = 2131231551;

  public static final int mtrl_switch_track = 2131231552;

  public static final int mtrl_switch_track_decoration = 2131231553;

  public static final int mtrl_tabs_default_indicator = 2131231554;

  /**
   * Its static-block value 2131231558 skips three numbers past mtrl_tabs_default_indicator
   * (2131231554). The notification entries that follow resume at 2131231560.
   */
  public static final int navigation_empty_icon;

  /**
   * The twelve notification entries run consecutively from 2131231560 to 2131231571.
   */
  public static final int notification_action_background = 2131231560;

  public static final int notification_bg = 2131231561;

  public static final int notification_bg_low = 2131231562;

  public static final int notification_bg_low_normal = 2131231563;

  public static final int notification_bg_low_pressed = 2131231564;

  public static final int notification_bg_normal = 2131231565;

  public static final int notification_bg_normal_pressed = 2131231566;

  public static final int notification_icon_background = 2131231567;

  public static final int notification_template_icon_bg = 2131231568;

  public static final int notification_template_icon_low_bg = 2131231569;

  public static final int notification_tile_bg = 2131231570;

  public static final int notify_panel_notification_icon_bg = 2131231571;

  /**
   * The last three entries stand apart: test_level_drawable at 2131231640, then tooltip_frame_dark
   * and tooltip_frame_light as a consecutive pair at 2131231646 and 2131231647, the highest value
   * in the table.
   */
  public static final int test_level_drawable = 2131231640;

  public static final int tooltip_frame_dark = 2131231646;

  public static final int tooltip_frame_light = 2131231647;

  static {
    // Runs once, when the class is first initialized, so outside code reading one of these fields
    // always sees the assigned value. Each assignment must appear here exactly once, since leaving
    // a blank final unassigned or assigning it twice is a compile error. These fields are not
    // compile-time constants, so other classes load them at run time rather than inlining them,
    // and cannot use them as case labels.
    abc_btn_check_material = 2131230779;
    abc_btn_check_material_anim = 2131230780;
    design_password_eye = 2131231047;
    ic_arrow_back_black_24 = 2131231120;
    ic_search_black_24 = 2131231421;
    material_ic_calendar_black_24dp = 2131231509;
    material_ic_edit_black_24dp = 2131231511;
    mtrl_checkbox_button = 2131231519;
    mtrl_checkbox_button_checked_unchecked = 2131231520;
    mtrl_checkbox_button_icon = 2131231521;
    mtrl_dropdown_arrow = 2131231530;
    mtrl_ic_arrow_drop_down = 2131231531;
    mtrl_ic_cancel = 2131231533;
    navigation_empty_icon = 2131231558;
  }
}
