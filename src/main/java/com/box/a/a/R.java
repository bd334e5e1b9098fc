package com.box.a.a;

/**
 * Holds only int constants, grouped by resource type into the nested classes string, layout, id and drawable. It has no methods.
 */
public final class R {
    /**
     * Fields given a value where they are declared are compile-time constants. Other classes copy
     * those values in when they compile, so changing one means recompiling every class that uses
     * it.
     */
    public static final class string {
        public static final int abc_action_bar_home_description = 2131230720;
        public static final int abc_action_bar_home_description_format = 2131230721;
        public static final int abc_action_bar_home_subtitle_description_format = 2131230722;
        public static final int abc_action_bar_up_description = 2131230723;
        public static final int abc_action_menu_overflow_description = 2131230724;
        public static final int abc_action_mode_done = 2131230725;
        public static final int abc_activity_chooser_view_see_all = 2131230726;
        public static final int abc_activitychooserview_choose_application = 2131230727;
        public static final int abc_searchview_description_clear = 2131230731;
        public static final int abc_searchview_description_query = 2131230732;
        public static final int abc_searchview_description_search = 2131230733;
        public static final int abc_searchview_description_submit = 2131230734;
        public static final int abc_searchview_description_voice = 2131230735;
        public static final int abc_shareactionprovider_share_with = 2131230736;
        public static final int abc_shareactionprovider_share_with_application = 2131230737;
        public static final int abc_toolbar_collapse_description = 2131230738;
        /**
         * Blank final field, assigned in the static block below. It is not a compile-time
         * constant, so callers read it from string at run time, and the first such read
         * initializes string.
         */
        public static final int boxsdk_Authenticating;
        public static final int boxsdk_Authentication_cancelled = 2131230786;
        public static final int boxsdk_Authentication_fail;
        public static final int boxsdk_Authentication_fail_url_mismatch;
        public static final int boxsdk_Cancel = 2131230789;
        public static final int boxsdk_Continue;
        public static final int boxsdk_Create_folder = 2131230791;
        public static final int boxsdk_Go_back;
        public static final int boxsdk_Please_wait;
        public static final int boxsdk_Security_Warning;
        public static final int boxsdk_Select = 2131230795;
        public static final int boxsdk_Select_an_account_to_use = 2131230796;
        public static final int boxsdk_There_are_problems_with_the_security_certificate_for_this_site;
        public static final int boxsdk_Use_a_different_account = 2131230798;
        public static final int boxsdk_alert_dialog_cancel;
        public static final int boxsdk_alert_dialog_ok;
        public static final int boxsdk_alert_dialog_password = 2131230801;
        public static final int boxsdk_alert_dialog_text_entry;
        public static final int boxsdk_alert_dialog_username = 2131230803;
        public static final int boxsdk_box_app_signature;
        public static final int boxsdk_details;
        public static final int boxsdk_error_fatal_refresh;
        public static final int boxsdk_error_network_connection;
        public static final int boxsdk_error_terms_of_service;
        public static final int boxsdk_ssl_error_warning_DATE_INVALID;
        public static final int boxsdk_ssl_error_warning_EXPIRED;
        public static final int boxsdk_ssl_error_warning_ID_MISMATCH;
        public static final int boxsdk_ssl_error_warning_INVALID;
        public static final int boxsdk_ssl_error_warning_NOT_YET_VALID;
        public static final int boxsdk_ssl_error_warning_UNTRUSTED;
        public static final int boxsdk_ssl_should_not_proceed;
        public static final int boxsdk_title_activity_oauth = 2131230812;

        static {
            // Each blank final in string must be assigned here exactly once. A missing or repeated
            // assignment fails to compile.
            boxsdk_Authenticating = 2131230785;
            boxsdk_Authentication_fail = 2131230787;
            boxsdk_Authentication_fail_url_mismatch = 2131230788;
            boxsdk_Continue = 2131230790;
            boxsdk_Go_back = 2131230792;
            boxsdk_Please_wait = 2131230793;
            boxsdk_Security_Warning = 2131230794;
            boxsdk_There_are_problems_with_the_security_certificate_for_this_site = 2131230797;
            boxsdk_alert_dialog_cancel = 2131230799;
            boxsdk_alert_dialog_ok = 2131230800;
            boxsdk_alert_dialog_text_entry = 2131230802;
            // The four values from this line to boxsdk_error_terms_of_service lie apart from the
            // run used by the other boxsdk fields. No two fields in string share a value.
            boxsdk_box_app_signature = 2131230984;
            boxsdk_details = 2131230804;
            boxsdk_error_fatal_refresh = 2131230985;
            boxsdk_error_network_connection = 2131230986;
            boxsdk_error_terms_of_service = 2131230987;
            boxsdk_ssl_error_warning_DATE_INVALID = 2131230805;
            boxsdk_ssl_error_warning_EXPIRED = 2131230806;
            boxsdk_ssl_error_warning_ID_MISMATCH = 2131230807;
            boxsdk_ssl_error_warning_INVALID = 2131230808;
            boxsdk_ssl_error_warning_NOT_YET_VALID = 2131230809;
            boxsdk_ssl_error_warning_UNTRUSTED = 2131230810;
            boxsdk_ssl_should_not_proceed = 2131230811;
        }
    }

    /**
     * Same pattern as string: most fields are inline constants, and the blank finals get their values
     * in the static block.
     */
    public static final class layout {
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_expanded_menu_layout = 2130903052;
        public static final int abc_list_menu_item_checkbox = 2130903053;
        public static final int abc_list_menu_item_icon = 2130903054;
        public static final int abc_list_menu_item_layout = 2130903055;
        public static final int abc_list_menu_item_radio = 2130903056;
        public static final int abc_popup_menu_item_layout = 2130903058;
        public static final int abc_screen_content_include = 2130903059;
        public static final int abc_screen_simple = 2130903060;
        public static final int abc_screen_simple_overlay_action_mode = 2130903061;
        public static final int abc_screen_toolbar = 2130903062;
        public static final int abc_search_dropdown_item_icons_2line = 2130903063;
        public static final int abc_search_view = 2130903064;
        public static final int boxsdk_activity_oauth;
        public static final int boxsdk_alert_dialog_text_entry;
        public static final int boxsdk_choose_auth_activity;
        public static final int boxsdk_list_item_account;
        public static final int boxsdk_list_item_new_account;
        /**
         * Blank final like the boxsdk fields, set at the end of the static block.
         */
        public static final int support_simple_spinner_dropdown_item;

        static {
            // Every blank final declared in layout must be assigned once here. Adding a blank field
            // without an assignment fails to compile.
            boxsdk_activity_oauth = 2130903082;
            boxsdk_alert_dialog_text_entry = 2130903083;
            boxsdk_choose_auth_activity = 2130903084;
            boxsdk_list_item_account = 2130903085;
            boxsdk_list_item_new_account = 2130903086;
            support_simple_spinner_dropdown_item = 2130903186;
        }
    }

    /**
     * Same pattern as string. Inline values are copied into callers at compile time, while the blank
     * finals assigned in the static block are read from id at run time.
     */
    public static final class id {
        public static final int action_bar = 2131689579;
        public static final int action_bar_activity_content = 2131689472;
        public static final int action_bar_container = 2131689578;
        public static final int action_bar_root = 2131689574;
        public static final int action_bar_spinner = 2131689473;
        public static final int action_bar_subtitle = 2131689547;
        public static final int action_bar_title = 2131689546;
        public static final int action_context_bar = 2131689580;
        public static final int action_menu_divider = 2131689474;
        public static final int action_menu_presenter = 2131689475;
        public static final int action_mode_bar = 2131689576;
        public static final int action_mode_bar_stub = 2131689575;
        public static final int action_mode_close_button = 2131689548;
        public static final int activity_chooser_view_content = 2131689549;
        public static final int always = 2131689539;
        public static final int beginning = 2131689532;
        /**
         * Blank final, assigned in the static block below along with the other box and boxsdk
         * fields and oauth_container, oauthview, password_edit and username_edit.
         */
        public static final int box_account_description;
        public static final int box_account_initials;
        public static final int box_account_title;
        public static final int boxsdk_accounts_list;
        public static final int checkbox = 2131689570;
        public static final int collapseActionView = 2131689540;
        public static final int decor_content_parent = 2131689577;
        public static final int default_activity_button = 2131689552;
        public static final int disableHome = 2131689494;
        public static final int edit_query = 2131689581;
        public static final int end = 2131689518;
        public static final int expand_activities_button = 2131689550;
        public static final int expanded_menu = 2131689569;
        public static final int home = 2131689476;
        public static final int homeAsUp = 2131689495;
        public static final int icon = 2131689554;
        public static final int ifRoom = 2131689541;
        public static final int image = 2131689551;
        public static final int listMode = 2131689491;
        public static final int list_item = 2131689553;
        public static final int middle = 2131689533;
        public static final int never = 2131689542;
        public static final int none = 2131689496;
        public static final int normal = 2131689492;
        public static final int oauth_container;
        public static final int oauthview;
        public static final int password_edit;
        public static final int password_view = 2131689647;
        public static final int progress_circular = 2131689478;
        public static final int progress_horizontal = 2131689479;
        public static final int radio = 2131689572;
        public static final int search_badge = 2131689583;
        public static final int search_bar = 2131689582;
        public static final int search_button = 2131689584;
        public static final int search_close_btn = 2131689589;
        public static final int search_edit_frame = 2131689585;
        public static final int search_go_btn = 2131689591;
        public static final int search_mag_icon = 2131689586;
        public static final int search_plate = 2131689587;
        public static final int search_src_text = 2131689588;
        public static final int search_voice_btn = 2131689592;
        public static final int shortcut = 2131689571;
        public static final int showCustom = 2131689497;
        public static final int showHome = 2131689498;
        public static final int showTitle = 2131689499;
        public static final int split_action_bar = 2131689484;
        public static final int submit_area = 2131689590;
        public static final int tabMode = 2131689493;
        public static final int title = 2131689555;
        public static final int up = 2131689489;
        public static final int useLogo = 2131689500;
        public static final int username_edit;
        public static final int username_view = 2131689645;
        public static final int withText = 2131689543;
        public static final int wrap_content = 2131689512;

        static {
            // Each of the eight blank finals in id is assigned here exactly once. No two fields in
            // id share a value.
            box_account_description = 2131689652;
            box_account_initials = 2131689650;
            box_account_title = 2131689651;
            boxsdk_accounts_list = 2131689649;
            oauth_container = 2131689643;
            oauthview = 2131689644;
            password_edit = 2131689648;
            username_edit = 2131689646;
        }
    }

    /**
     * Same pattern as string. Only boxsdk_dialog_warning and boxsdk_thumb_background are blank finals
     * set at run time.
     */
    public static final class drawable {
        public static final int abc_btn_check_material = 2130837507;
        public static final int abc_btn_check_to_on_mtrl_000 = 2130837508;
        public static final int abc_btn_check_to_on_mtrl_015 = 2130837509;
        public static final int abc_btn_radio_material = 2130837512;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2130837513;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2130837514;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2130837515;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2130837516;
        public static final int abc_cab_background_internal_bg = 2130837517;
        public static final int abc_cab_background_top_material = 2130837518;
        public static final int abc_cab_background_top_mtrl_alpha = 2130837519;
        public static final int abc_edit_text_material = 2130837522;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2130837526;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2130837528;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2130837529;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2130837531;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2130837532;
        public static final int abc_ic_menu_share_mtrl_alpha = 2130837533;
        public static final int abc_item_background_holo_dark = 2130837542;
        public static final int abc_item_background_holo_light = 2130837543;
        public static final int abc_list_divider_mtrl_alpha = 2130837544;
        public static final int abc_list_focused_holo = 2130837545;
        public static final int abc_list_longpressed_holo = 2130837546;
        public static final int abc_list_pressed_holo_dark = 2130837547;
        public static final int abc_list_pressed_holo_light = 2130837548;
        public static final int abc_list_selector_background_transition_holo_dark = 2130837549;
        public static final int abc_list_selector_background_transition_holo_light = 2130837550;
        public static final int abc_list_selector_disabled_holo_dark = 2130837551;
        public static final int abc_list_selector_disabled_holo_light = 2130837552;
        public static final int abc_list_selector_holo_dark = 2130837553;
        public static final int abc_list_selector_holo_light = 2130837554;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2130837555;
        public static final int abc_popup_background_mtrl_mult = 2130837556;
        public static final int abc_spinner_mtrl_am_alpha = 2130837568;
        public static final int abc_switch_thumb_material = 2130837570;
        public static final int abc_switch_track_mtrl_alpha = 2130837571;
        public static final int abc_tab_indicator_material = 2130837572;
        public static final int abc_tab_indicator_mtrl_alpha = 2130837573;
        public static final int abc_textfield_activated_mtrl_alpha = 2130837578;
        public static final int abc_textfield_default_mtrl_alpha = 2130837579;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2130837580;
        public static final int abc_textfield_search_default_mtrl_alpha = 2130837581;
        public static final int abc_textfield_search_material = 2130837582;
        public static final int boxlogo_white = 2130837602;
        /**
         * Blank final, assigned in the static block below. Unlike the neighbouring inline
         * constants, its value is not copied into callers.
         */
        public static final int boxsdk_dialog_warning;
        public static final int boxsdk_thumb_background;
        public static final int ic_box_contentsdk_add_grey_24dp = 2130837678;

        static {
            // Both blank finals in drawable must be assigned here exactly once.
            boxsdk_dialog_warning = 2130837603;
            boxsdk_thumb_background = 2130837604;
        }
    }
}
