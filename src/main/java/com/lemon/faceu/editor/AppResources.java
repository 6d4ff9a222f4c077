/*
 * Maps names to fixed int identifiers, grouped into three nested holders: IdRes, StringRes and
 * LayoutRes. No methods are declared, so callers read the fields directly. Most fields are
 * constant variables, which the Java compiler copies into every class that reads them. The rest
 * are blank finals that each holder's static initializer assigns, so reading one of those
 * initializes that holder and gives a value known only at run time. Within one holder every value
 * shares the same upper sixteen bits (0x7f09, 0x7f0e or 0x7f0b). Where checked, the alphabetical
 * order of names follows the numeric order of values, and the statically assigned fields fit into
 * the same sequence.
 */
package com.lemon.faceu.editor;

/**
 * Declares no instance state and no methods, only three static nested holders. Because no
 * constructor is written, Java supplies a public no-argument one, so the class can be instantiated
 * even though an instance has nothing to hold. Initializing any nested holder does not initialize
 * this outer class, and initializing one holder does not initialize the others, so each holder's
 * static block runs only when that holder is first used in a way that triggers initialization.
 */
public final class AppResources {

    /**
     * Every value here starts with 0x7f09, so the upper sixteen bits are the same for the whole
     * holder and only the low sixteen bits tell entries apart. The smallest value, 0x7f090000, is
     * 2131296256 in decimal, which helps when matching against logs that print these ids in
     * decimal. Every value is below 0x80000000, so each fits in a signed int as a positive number
     * and compares the same whether treated as signed or unsigned.
     */
    public static final class IdRes {

        /**
         * A blank final with no initializer here; the static block below gives it 0x7f090355,
         * which is 2131296256 + 853 = 2131297109. Because it is not a constant variable, it cannot
         * be used as a case label in a switch or as an annotation value. Reading it from another
         * class runs IdRes's static initializer first. That number sits between
         * tag_transition_group (0x7f090354) and tagview1 (0x7f090356), so the name-to-value order
         * still holds for it.
         */
        public static final int tagview;

        /**
         * A constant variable: the compiler writes 0x7f090000 (2131296256) directly into any class
         * that reads IdRes.ALT. If this number changes, every such class must be recompiled, or it
         * keeps the old number. Reading a constant like this does not initialize IdRes, unlike
         * reading the blank finals assigned in the static block.
         */
        public static final int ALT = 0x7f090000;

        public static final int CTRL = 0x7f090001;

        /**
         * Java names are case-sensitive, so FILL (0x7f090002) and the lowercase fill further down
         * (0x7f0900f1) are two separate fields with different values. Typing the wrong case still
         * compiles but yields a different id.
         */
        public static final int FILL = 0x7f090002;

        public static final int FUNCTION = 0x7f090003;

        public static final int META = 0x7f090004;

        /**
         * The uppercase names ALT through SYM take the consecutive values 0x7f090000 to
         * 0x7f090007. They come before every lowercase name because uppercase letters sort before
         * lowercase ones in character order.
         */
        public static final int SHIFT = 0x7f090005;

        /**
         * STROKE (0x7f090006) and the lowercase stroke (0x7f090345) are distinct fields. The two
         * values are 0x33f apart, so mixing up the case selects an unrelated entry and does not
         * fail to compile.
         */
        public static final int STROKE = 0x7f090006;

        public static final int SYM = 0x7f090007;

        /**
         * The value jumps from SYM at 0x7f090007 to 0x7f090009 here, so the values are not
         * contiguous. An entry's number cannot be computed from its position in this list; it has
         * to be read from its own initializer.
         */
        public static final int action0 = 0x7f090009;

        public static final int action_bar = 0x7f09000a;

        public static final int action_bar_activity_content = 0x7f09000b;

        public static final int action_bar_container = 0x7f09000c;

        public static final int action_bar_root = 0x7f09000d;

        public static final int action_bar_spinner = 0x7f09000e;

        public static final int action_bar_subtitle = 0x7f09000f;

        public static final int action_bar_title = 0x7f090010;

        public static final int action_container = 0x7f090011;

        public static final int action_context_bar = 0x7f090012;

        public static final int action_divider = 0x7f090013;

        public static final int action_image = 0x7f090014;

        public static final int action_menu_divider = 0x7f090015;

        public static final int action_menu_presenter = 0x7f090016;

        public static final int action_mode_bar = 0x7f090017;

        public static final int action_mode_bar_stub = 0x7f090018;

        public static final int action_mode_close_button = 0x7f090019;

        public static final int action_text = 0x7f09001a;

        public static final int actions = 0x7f09001b;

        public static final int activity_chooser_view_content = 0x7f09001c;

        /**
         * Another skip in numbering: activity_chooser_view_content is 0x7f09001c and add is
         * 0x7f09001f. Code that iterates over a numeric range of ids would hit values that no
         * field here names.
         */
        public static final int add = 0x7f09001f;

        public static final int addfriends = 0x7f090020;

        public static final int alertTitle = 0x7f090022;

        public static final int all = 0x7f090023;

        public static final int always = 0x7f090024;

        public static final int app_line_bar = 0x7f090025;

        public static final int async = 0x7f090026;

        public static final int auto = 0x7f090028;

        public static final int back = 0x7f09002a;

        public static final int beginning = 0x7f09002e;

        public static final int bevel = 0x7f09002f;

        public static final int blocking = 0x7f090033;

        public static final int bottom = 0x7f090034;

        public static final int btnCancel = 0x7f090035;

        public static final int btnSubmit = 0x7f090036;

        public static final int btn_apply_msg_clear = 0x7f090037;

        /**
         * Numbering moves from btn_apply_msg_clear at 0x7f090037 to 0x7f090042 here. Names that
         * sort between those two, if any exist elsewhere, do not appear as fields in this holder.
         */
        public static final int btn_checkedittext_clear = 0x7f090042;

        public static final int btn_choose_item = 0x7f090043;

        public static final int btn_choose_publish_type_camera = 0x7f090044;

        public static final int btn_choose_publish_type_gallery = 0x7f090045;

        public static final int btn_comment_keyboard_sure = 0x7f090046;

        public static final int btn_comment_status_retry = 0x7f090047;

        public static final int btn_confirm_dialog_cancel = 0x7f090049;

        public static final int btn_confirm_dialog_ok = 0x7f09004a;

        public static final int btn_flow_manager_cancel = 0x7f09004f;

        public static final int btn_flow_manager_ok = 0x7f090050;

        public static final int btn_inform_dialog_ok = 0x7f090066;

        public static final int btn_longclick_menu_cancel = 0x7f090067;

        public static final int btn_menu_dialog_cancel = 0x7f090068;

        public static final int btn_negative = 0x7f09006c;

        public static final int btn_play = 0x7f090073;

        public static final int btn_positive = 0x7f090074;

        public static final int btn_reset_pwd_clear = 0x7f090075;

        public static final int btn_sns_publish = 0x7f09007a;

        public static final int butt = 0x7f090081;

        public static final int buttonPanel = 0x7f090082;

        public static final int camera_type_view = 0x7f090086;

        public static final int cancel_action = 0x7f090088;

        public static final int center = 0x7f090091;

        public static final int cet_change_phone_account = 0x7f090094;

        public static final int chat_session_window_icon = 0x7f090097;

        /**
         * checkbox is 0x7f090098. The statically assigned cb_ fields (0x7f09008c to 0x7f09008f)
         * sort before cancel_action's neighbour center (0x7f090091) because "cb" orders before
         * "ce", which is why their values are below this one.
         */
        public static final int checkbox = 0x7f090098;

        public static final int chronometer = 0x7f090099;

        public static final int close = 0x7f09009e;

        public static final int collapseActionView = 0x7f09009f;

        public static final int container = 0x7f0900a1;

        public static final int contentPanel = 0x7f0900a3;

        public static final int content_container = 0x7f0900a5;

        public static final int coordinator = 0x7f0900a6;

        public static final int custom = 0x7f0900a7;

        public static final int customPanel = 0x7f0900a8;

        public static final int day = 0x7f0900aa;

        public static final int decor_content_parent = 0x7f0900ae;

        public static final int default_activity_button = 0x7f0900af;

        public static final int design_bottom_sheet = 0x7f0900b0;

        public static final int design_menu_item_action_area = 0x7f0900b1;

        public static final int design_menu_item_action_area_stub = 0x7f0900b2;

        public static final int design_menu_item_text = 0x7f0900b3;

        public static final int design_navigation_view = 0x7f0900b4;

        public static final int disableHome = 0x7f0900b7;

        public static final int edit_query = 0x7f0900ba;

        public static final int end = 0x7f0900bd;

        public static final int end_padder = 0x7f0900be;

        public static final int et_apply_message = 0x7f0900c3;

        public static final int et_checkedittext_text = 0x7f0900c5;

        public static final int et_code = 0x7f0900c6;

        public static final int et_comment_keyboard_input = 0x7f0900c7;

        /**
         * et_phone is a constant at 0x7f0900dc. The statically assigned fields et_old_section_name
         * (0x7f0900db) and et_poirtX (0x7f0900dd) sit on either side of it, so the constants and
         * blank finals with the et_ prefix form one run of names in alphabetical order.
         */
        public static final int et_phone = 0x7f0900dc;

        public static final int expand_activities_button = 0x7f0900ed;

        public static final int expanded_menu = 0x7f0900ee;

        /**
         * Lowercase fill is 0x7f0900f1, separate from FILL at 0x7f090002. Only the case of the
         * name distinguishes them in source.
         */
        public static final int fill = 0x7f0900f1;

        public static final int fixed = 0x7f0900fb;

        public static final int fl_child_pull_down_fragment_ctn = 0x7f0900fc;

        public static final int fl_content_container = 0x7f0900fd;

        public static final int fl_fragment_content_container = 0x7f090104;

        public static final int fl_popup_fragment_ctn = 0x7f090107;

        public static final int fl_popup_tips_container = 0x7f090108;

        public static final int fl_popup_windows_container = 0x7f090109;

        public static final int fl_prompt_content = 0x7f09010a;

        public static final int forever = 0x7f090114;

        public static final int ghost_view = 0x7f090125;

        public static final int home = 0x7f09012b;

        public static final int homeAsUp = 0x7f09012c;

        public static final int hour = 0x7f09012e;

        public static final int i_contacts_five_color_divider = 0x7f090131;

        public static final int icet_edit_text = 0x7f090133;

        public static final int icon = 0x7f090134;

        public static final int icon_group = 0x7f090135;

        public static final int icv_reset_pwd_vcode = 0x7f090136;

        public static final int ifRoom = 0x7f090138;

        public static final int image = 0x7f09013e;

        public static final int info = 0x7f090140;

        public static final int invisible = 0x7f090141;

        public static final int italic = 0x7f090142;

        public static final int item_touch_helper_previous_elevation = 0x7f09014a;

        public static final int iv_avatar_tip = 0x7f09014c;

        public static final int iv_bg_shadow = 0x7f090150;

        public static final int iv_common_user_avatar = 0x7f09015e;

        public static final int iv_common_user_avatar_gender_tag = 0x7f09015f;

        public static final int iv_divider = 0x7f090164;

        public static final int iv_divider_line = 0x7f090165;

        public static final int iv_effect_icon = 0x7f090166;

        public static final int iv_effect_icon_bg = 0x7f090167;

        public static final int iv_feed_publish = 0x7f09016b;

        public static final int iv_info = 0x7f09018b;

        public static final int iv_item_arrow = 0x7f09018c;

        public static final int iv_layout_entrance_item_arrow = 0x7f09018e;

        public static final int iv_layout_entrance_item_icon = 0x7f09018f;

        public static final int iv_level_circle = 0x7f090190;

        public static final int iv_menu = 0x7f090191;

        public static final int iv_next = 0x7f090199;

        public static final int iv_publish_cover = 0x7f09019e;

        public static final int iv_queue_top_tips_view = 0x7f09019f;

        /**
         * iv_refreshing (0x7f0901a0) is a constant. The statically assigned iv_regen_filter_data
         * (0x7f0901a1) and iv_reload (0x7f0901a2) follow it directly in value, matching the name
         * order "refr" < "rege" < "relo".
         */
        public static final int iv_refreshing = 0x7f0901a0;

        public static final int iv_share_more = 0x7f0901a8;

        public static final int iv_share_to_circle = 0x7f0901a9;

        public static final int iv_share_to_qq = 0x7f0901ad;

        public static final int iv_share_to_qzone = 0x7f0901ae;

        public static final int iv_share_to_sina = 0x7f0901af;

        public static final int iv_share_to_wechat = 0x7f0901b0;

        public static final int iv_sns_publish_result_content = 0x7f0901b2;

        public static final int iv_sns_publish_result_tag = 0x7f0901b3;

        public static final int iv_tip = 0x7f0901b6;

        public static final int iv_underline = 0x7f0901b8;

        public static final int iv_update_ver_content = 0x7f0901b9;

        public static final int largeLabel = 0x7f0901bf;

        public static final int left = 0x7f0901c4;

        public static final int line1 = 0x7f0901c5;

        public static final int line3 = 0x7f0901c6;

        public static final int linearlayout_longclick_menu_delete = 0x7f0901c7;

        public static final int listMode = 0x7f0901c8;

        public static final int list_item = 0x7f0901c9;

        public static final int ll_back = 0x7f0901cb;

        public static final int ll_child_pull_down_button_ctn = 0x7f0901ce;

        public static final int ll_comment_status_loading = 0x7f0901d0;

        public static final int ll_comment_status_retry = 0x7f0901d1;

        public static final int ll_flow_manager_confirm_ctn = 0x7f0901d3;

        public static final int ll_init_section = 0x7f0901d9;

        public static final int ll_negative_and_positive = 0x7f0901db;

        public static final int ll_prompt_fragment_content = 0x7f0901dc;

        public static final int load_end = 0x7f0901e1;

        public static final int load_error = 0x7f0901e2;

        public static final int load_progress = 0x7f0901e3;

        public static final int lottie_layer_name = 0x7f0901e5;

        public static final int lv_menu_fargment = 0x7f0901e7;

        public static final int masked = 0x7f0901ed;

        public static final int media_actions = 0x7f0901ee;

        public static final int message = 0x7f090201;

        public static final int middle = 0x7f090202;

        public static final int min = 0x7f090203;

        public static final int mini = 0x7f090204;

        public static final int miter = 0x7f090206;

        public static final int month = 0x7f090207;

        public static final int more = 0x7f090208;

        public static final int multiply = 0x7f09020a;

        public static final int navigation_header_container = 0x7f09020b;

        public static final int never = 0x7f09020c;

        public static final int none = 0x7f09020e;

        public static final int normal = 0x7f09020f;

        public static final int notification_background = 0x7f090210;

        public static final int notification_main_column = 0x7f090211;

        public static final int notification_main_column_container = 0x7f090212;

        public static final int options1 = 0x7f090218;

        public static final int options2 = 0x7f090219;

        public static final int options3 = 0x7f09021a;

        public static final int optionspicker = 0x7f09021b;

        public static final int outmost_container = 0x7f09021c;

        public static final int parallax = 0x7f09021e;

        public static final int parentPanel = 0x7f090220;

        public static final int parent_matrix = 0x7f090221;

        public static final int pb_circle_share = 0x7f090223;

        public static final int pb_load_more_loading = 0x7f09022a;

        public static final int pb_loading = 0x7f09022b;

        public static final int pb_more_share = 0x7f09022c;

        public static final int pb_processing = 0x7f090230;

        public static final int pb_progressing = 0x7f090231;

        public static final int pb_qq_share = 0x7f090232;

        public static final int pb_qzone_share = 0x7f090233;

        public static final int pb_refresh_header_loading = 0x7f090234;

        public static final int pb_refreshing = 0x7f090235;

        public static final int pb_sina_share = 0x7f090238;

        public static final int pb_wechat_share = 0x7f090239;

        public static final int pin = 0x7f09023e;

        public static final int pop_item_line = 0x7f090240;

        public static final int progress_circular = 0x7f090241;

        public static final int progress_horizontal = 0x7f090242;

        public static final int progressbar = 0x7f090243;

        public static final int pull_down_fake_status_bar = 0x7f090244;

        /**
         * radio is 0x7f090247. The next value among the constants, refresh_loading_bar, is
         * 0x7f09026b. The gap from 0x7f09024a to 0x7f090262 is filled exactly by the 25 statically
         * assigned rb_ fields, taken in alphabetical order.
         */
        public static final int radio = 0x7f090247;

        public static final int refresh_loading_bar = 0x7f09026b;

        public static final int refresh_loading_title = 0x7f09026c;

        /**
         * req_code is 0x7f090270 and right is 0x7f090280. The thirteen statically assigned rg_
         * fields take 0x7f090273 to 0x7f09027f in alphabetical order of their names.
         */
        public static final int req_code = 0x7f090270;

        public static final int right = 0x7f090280;

        public static final int right_icon = 0x7f090281;

        public static final int right_side = 0x7f090282;

        public static final int right_submit = 0x7f090283;

        /**
         * rl_activity_root is 0x7f090285. The statically assigned rl_add_filter comes next at
         * 0x7f090286 because "rl_ac" sorts before "rl_ad".
         */
        public static final int rl_activity_root = 0x7f090285;

        /**
         * A blank final set in the static block to 0x7f090286 (2131296256 + 646 = 2131296902).
         * Like every field without an initializer here, it cannot appear in a switch case label,
         * and reading it initializes IdRes.
         */
        public static final int rl_add_filter;

        public static final int rl_change_phone_content = 0x7f09028a;

        public static final int rl_checkedittext_text = 0x7f09028c;

        public static final int rl_child_pull_down_fragment_title_ctn = 0x7f09028d;

        public static final int rl_comment_keyboard = 0x7f090296;

        public static final int rl_comment_keyboard_input = 0x7f090297;

        public static final int rl_common_menu_content = 0x7f090298;

        /**
         * rl_common_user_avatar is a constant at 0x7f090299. The statically assigned
         * rl_data_container takes the next value, 0x7f09029a, consistent with "rl_co" sorting
         * before "rl_da".
         */
        public static final int rl_common_user_avatar = 0x7f090299;

        public static final int rl_flow_manager_content = 0x7f0902a3;

        public static final int rl_flow_manager_root_ctn = 0x7f0902a4;

        /**
         * A blank final that the static block sets to 0x7f0902c1 (2131296256 + 705 = 2131296961).
         * That value falls between rl_flow_manager_root_ctn (0x7f0902a4) and
         * rl_menu_dialog_content (0x7f0902c7), matching where the name sorts.
         */
        public static final int rl_generate_params;

        public static final int rl_menu_dialog_content = 0x7f0902c7;

        public static final int rl_menu_dialog_content_second = 0x7f0902c8;

        public static final int rl_menu_dialog_title = 0x7f0902c9;

        public static final int rl_mini_dialog_title_ctn = 0x7f0902ca;

        public static final int rl_multi_section_title = 0x7f0902cd;

        public static final int rl_popup_fragment_content = 0x7f0902d7;

        public static final int rl_popup_fragment_ctn = 0x7f0902d8;

        public static final int rl_popup_fragment_title_ctn = 0x7f0902d9;

        public static final int rl_prompt_dialog_title_ctn = 0x7f0902dc;

        public static final int rl_prompt_fragment_ctn = 0x7f0902dd;

        public static final int rl_prompt_ok_container = 0x7f0902de;

        public static final int rl_refreshing = 0x7f0902df;

        public static final int rl_reset_pwd_vcode_content = 0x7f0902e0;

        public static final int rl_right = 0x7f0902e1;

        public static final int rl_share_circle = 0x7f0902e5;

        public static final int rl_share_more = 0x7f0902e8;

        public static final int rl_share_qq = 0x7f0902e9;

        public static final int rl_share_qzone = 0x7f0902ea;

        public static final int rl_share_sina = 0x7f0902eb;

        public static final int rl_share_wechat = 0x7f0902ec;

        public static final int rl_sns_publish_result = 0x7f0902ed;

        public static final int round = 0x7f0902fa;

        /**
         * rv_common_menu is 0x7f0902fb. The statically assigned rv_filter_list (0x7f0902fc) and
         * rv_multi_section_list (0x7f090300) come after it, and rv_topbar (0x7f090303) follows
         * them, so all four rv_ names keep name and value order together.
         */
        public static final int rv_common_menu = 0x7f0902fb;

        public static final int rv_topbar = 0x7f090303;

        public static final int save_image_matrix = 0x7f090304;

        public static final int save_non_transition_alpha = 0x7f090305;

        public static final int save_scale_type = 0x7f090306;

        public static final int screen = 0x7f09030a;

        public static final int scrollIndicatorDown = 0x7f09030f;

        public static final int scrollIndicatorUp = 0x7f090310;

        public static final int scrollView = 0x7f090311;

        public static final int scrollable = 0x7f090312;

        public static final int search_badge = 0x7f090313;

        public static final int search_bar = 0x7f090314;

        public static final int search_button = 0x7f090315;

        public static final int search_close_btn = 0x7f090316;

        public static final int search_edit_frame = 0x7f090317;

        public static final int search_go_btn = 0x7f090318;

        public static final int search_mag_icon = 0x7f090319;

        public static final int search_plate = 0x7f09031a;

        public static final int search_src_text = 0x7f09031b;

        public static final int search_voice_btn = 0x7f09031c;

        public static final int second = 0x7f09031d;

        public static final int select_dialog_listview = 0x7f09031f;

        public static final int setting = 0x7f090326;

        public static final int shortcut = 0x7f09032b;

        public static final int showCustom = 0x7f09032c;

        public static final int showHome = 0x7f09032d;

        public static final int showTitle = 0x7f09032e;

        public static final int smallLabel = 0x7f090335;

        public static final int snackbar_action = 0x7f090336;

        public static final int snackbar_text = 0x7f090337;

        public static final int spacer = 0x7f090339;

        public static final int split_action_bar = 0x7f09033a;

        public static final int square = 0x7f09033e;

        public static final int src_atop = 0x7f09033f;

        public static final int src_in = 0x7f090340;

        public static final int src_over = 0x7f090341;

        public static final int start = 0x7f090343;

        public static final int status_bar_latest_event_content = 0x7f090344;

        /**
         * Lowercase stroke, 0x7f090345, is distinct from STROKE at 0x7f090006.
         */
        public static final int stroke = 0x7f090345;

        public static final int strong = 0x7f090346;

        public static final int submenuarrow = 0x7f090349;

        public static final int submit = 0x7f09034a;

        public static final int submit_area = 0x7f09034b;

        public static final int switch_btn = 0x7f09034c;

        public static final int switch_pre_iv_tip = 0x7f09034f;

        public static final int tabMode = 0x7f090351;

        /**
         * tag_transition_group (0x7f090354) comes just before the statically assigned tagview
         * (0x7f090355) because '_' has a lower character code than 'v'. tagview1 and tagview2 then
         * take 0x7f090356 and 0x7f090357, and text follows at 0x7f090358.
         */
        public static final int tag_transition_group = 0x7f090354;

        public static final int text = 0x7f090358;

        public static final int text2 = 0x7f090359;

        public static final int textSpacerNoButtons = 0x7f09035a;

        public static final int textSpacerNoTitle = 0x7f09035b;

        public static final int text_input_password_toggle = 0x7f09035d;

        public static final int text_tip = 0x7f09035e;

        public static final int textinput_counter = 0x7f09035f;

        public static final int textinput_error = 0x7f090360;

        public static final int textview_confirm_dialog_content = 0x7f090361;

        public static final int textview_confirm_dialog_title = 0x7f090362;

        public static final int textview_rolledtext_subtitle = 0x7f090363;

        public static final int textview_rolledtext_title = 0x7f090364;

        public static final int time = 0x7f090368;

        public static final int timepicker = 0x7f090369;

        public static final int title = 0x7f09036c;

        public static final int titleDividerNoCustom = 0x7f09036d;

        public static final int title_bar = 0x7f09036e;

        public static final int title_container = 0x7f09036f;

        public static final int title_list = 0x7f090370;

        public static final int title_template = 0x7f090371;

        public static final int toggle_btn_switch = 0x7f090372;

        public static final int top = 0x7f090374;

        public static final int topPanel = 0x7f090375;

        public static final int touch_outside = 0x7f090376;

        public static final int transition_current_scene = 0x7f090377;

        public static final int transition_layout_save = 0x7f090378;

        public static final int transition_position = 0x7f090379;

        public static final int transition_scene_layoutid_cache = 0x7f09037a;

        public static final int transition_transform = 0x7f09037b;

        public static final int tvTitle = 0x7f09037c;

        public static final int tv_checkedittext_tips = 0x7f09038d;

        public static final int tv_child_pull_down_fragment_title = 0x7f09038e;

        public static final int tv_comment_status_empty = 0x7f090391;

        public static final int tv_common_center_tip = 0x7f090392;

        public static final int tv_common_menu_cancel = 0x7f090393;

        public static final int tv_common_menu_item = 0x7f090394;

        public static final int tv_confirm_fragment_content = 0x7f090398;

        public static final int tv_count = 0x7f09039a;

        public static final int tv_count_item_subtitle = 0x7f09039b;

        public static final int tv_count_item_title = 0x7f09039c;

        public static final int tv_dialog_delete = 0x7f09039e;

        public static final int tv_flow_manager_content = 0x7f0903aa;

        public static final int tv_header = 0x7f0903b4;

        public static final int tv_inform_dialog_contact_content = 0x7f0903b6;

        public static final int tv_inform_dialog_main_content = 0x7f0903b7;

        public static final int tv_item_subtitle = 0x7f0903b8;

        public static final int tv_item_title = 0x7f0903b9;

        public static final int tv_layout_entrance_item_sub_tip = 0x7f0903ba;

        public static final int tv_layout_entrance_item_sub_title = 0x7f0903bb;

        public static final int tv_layout_entrance_item_tip = 0x7f0903bc;

        public static final int tv_layout_entrance_item_title = 0x7f0903bd;

        public static final int tv_level_value = 0x7f0903be;

        public static final int tv_menu_dialog_content = 0x7f0903c1;

        public static final int tv_menu_dialog_content_second = 0x7f0903c2;

        public static final int tv_menu_dialog_subtitle = 0x7f0903c3;

        public static final int tv_menu_dialog_title = 0x7f0903c4;

        public static final int tv_menu_fragment_item = 0x7f0903c5;

        public static final int tv_mini_dialog_content = 0x7f0903c6;

        public static final int tv_mini_dialog_title = 0x7f0903c7;

        /**
         * tv_no_more is a constant at 0x7f0903ce. It sits between the statically assigned
         * tv_new_state (0x7f0903cd) and tv_old_state (0x7f0903cf), following "ne" < "no" < "ol".
         */
        public static final int tv_no_more = 0x7f0903ce;

        public static final int tv_popup_fragment_title = 0x7f0903d5;

        public static final int tv_prompt_dialog_subtitle = 0x7f0903d9;

        public static final int tv_prompt_dialog_title = 0x7f0903da;

        public static final int tv_queue_top_tips_view = 0x7f0903db;

        public static final int tv_refreshing = 0x7f0903dc;

        public static final int tv_reset_pwd_vcode_tips = 0x7f0903de;

        public static final int tv_share_title = 0x7f0903e6;

        public static final int tv_sns_publish_result = 0x7f0903e8;

        public static final int tv_submit = 0x7f0903eb;

        public static final int tv_tips = 0x7f0903f0;

        public static final int tv_title = 0x7f0903f1;

        public static final int tv_update_ver_failed = 0x7f0903f6;

        public static final int txt_title = 0x7f090403;

        public static final int uniform = 0x7f090404;

        public static final int up = 0x7f090405;

        public static final int useLogo = 0x7f090408;

        public static final int v_anim_background = 0x7f090409;

        public static final int v_divider = 0x7f09040a;

        public static final int v_prompt_divider = 0x7f09040b;

        public static final int view_common_menu_divider = 0x7f090415;

        public static final int view_common_menu_empty = 0x7f090416;

        public static final int view_feed_progress = 0x7f09041a;

        public static final int view_feed_tip_off = 0x7f09041b;

        public static final int view_layout_entrance_item_divider = 0x7f09041e;

        /**
         * view_offset_helper is 0x7f090420. The two statically assigned fields viewposition and
         * viewtype take 0x7f090421 and 0x7f090422, and visible resumes the constants at
         * 0x7f090423.
         */
        public static final int view_offset_helper = 0x7f090420;

        /**
         * A blank final set in the static block to 0x7f090421, which is 2131296256 + 1057 =
         * 2131297313. It is read at run time, not copied into callers at compile time.
         */
        public static final int viewposition;

        /**
         * A blank final set to 0x7f090422 (2131297314), one above viewposition. The names differ
         * at "po" versus "ty", which matches the values.
         */
        public static final int viewtype;

        public static final int visible = 0x7f090423;

        public static final int vs_activity_common_center_tip = 0x7f090425;

        public static final int vs_feed_tip_off = 0x7f090427;

        public static final int vs_sns_publish_result = 0x7f09042d;

        public static final int vw_color_bar = 0x7f09042f;

        public static final int weak = 0x7f090431;

        public static final int withText = 0x7f090433;

        public static final int wrap_content = 0x7f090436;

        /**
         * year is the highest constant in this holder at 0x7f090439 (2131296256 + 1081 =
         * 2131297337). None of the statically assigned values shown goes above it.
         */
        public static final int year = 0x7f090439;

        /**
         * From here on, fields are declared without values and listed in an order that is neither
         * alphabetical nor numeric. Each must be assigned exactly once in the static block below;
         * the compiler rejects the class if any blank final is left unassigned or assigned twice.
         * Adding a new field here therefore also requires adding its assignment there.
         */
        public static final int cb_hide_f169;
        /**
         * Declared after cb_hide_f169, but its value 0x7f09008d is lower than cb_hide_f169's
         * 0x7f09008e. The values follow character-by-character comparison of the names: "f11" <
         * "f169" < "f43", because the third characters '1' and '4' are compared rather than the
         * numbers 11, 169 and 43.
         */
        public static final int cb_hide_f11;
        public static final int cb_hide_f43;
        public static final int cb_edit_filter_mark;
        /**
         * Assigned 0x7f0900d8 in the static block, between et_init_section (0x7f0900d7) and
         * et_name (0x7f0900d9). The declaration order here does not determine its value.
         */
        public static final int et_max_face_count;
        public static final int et_tips_duration;
        public static final int et_time_out_duration;
        public static final int et_section_name;
        /**
         * Set to 0x7f0900d7. The constant ll_init_section uses a different prefix and value,
         * 0x7f0901d9, so the two fields are unrelated numbers despite their similar endings.
         */
        public static final int et_init_section;
        public static final int et_section_tips;
        public static final int et_new_section_name;
        public static final int et_old_section_name;
        public static final int et_name;
        public static final int tv_section_name;
        public static final int tv_section_tips;
        public static final int et_trigger_tips;
        /**
         * The six rb_trigger_type_ fields receive 0x7f09025d through 0x7f090262 in the
         * alphabetical order blink, face_appear, kiss, open_mouth, raise_brow, timeout. These are
         * the last six of the 25-entry rb_ run.
         */
        public static final int rb_trigger_type_blink;
        public static final int rb_trigger_type_face_appear;
        public static final int rb_trigger_type_kiss;
        public static final int rb_trigger_type_open_mouth;
        public static final int rb_trigger_type_raise_brow;
        public static final int rb_trigger_type_timeout;
        /**
         * tv_downward is set to 0x7f0903a2 and tv_upward to 0x7f0903f8. They are far apart in
         * value because many other tv_ names sort between "d" and "u".
         */
        public static final int tv_downward;
        public static final int tv_upward;
        public static final int et_frame_duration;
        public static final int et_framecnt;
        public static final int et_audio_name;
        public static final int rg_audio_align;
        /**
         * The true/false pairs get adjacent values with false first, because "false" sorts before
         * "true": for example rb_audio_align_false is 0x7f09024a and rb_audio_align_true is
         * 0x7f09024b.
         */
        public static final int rb_audio_align_true;
        public static final int rb_audio_align_false;
        public static final int rg_audio_looping;
        public static final int rb_audio_looping_true;
        public static final int rb_audio_looping_false;
        /**
         * Assigned 0x7f09019c. The constant iv_publish_cover follows at 0x7f09019e, so this blank
         * final sits inside the iv_ run in name order.
         */
        public static final int iv_option_menu;
        public static final int iv_regen_filter_data;
        public static final int iv_reload;
        public static final int rg_reload;
        public static final int rb_reload_false;
        public static final int rb_reload_true;
        public static final int rl_data_container;
        /**
         * rg_trigger_type is set to 0x7f09027f, the highest of the rg_ values, directly below the
         * constant right at 0x7f090280.
         */
        public static final int rg_trigger_type;
        public static final int tv_trigger_type;
        public static final int rg_lvjing;
        public static final int rv_filter_list;
        public static final int et_index_list;
        public static final int tv_filter_name;
        public static final int tv_filter_item_name;
        public static final int tv_filter_type;
        public static final int tv_divider_name;
        /**
         * Declared before tagview1, but assigned 0x7f090357, one above tagview1's 0x7f090356. The
         * number is fixed in the static block and does not depend on declaration order.
         */
        public static final int tagview2;
        public static final int tv_tag_item_contain;
        public static final int tagview1;
        public static final int tv_effect_name;
        public static final int et_height;
        public static final int et_width;
        public static final int et_hori_offset;
        public static final int et_verit_offset;
        public static final int rg_screen_pos;
        public static final int rg_screen_pos_hori;
        /**
         * The eight rb_screen_ fields are assigned 0x7f090253 (bottom) to 0x7f09025a
         * (veri_stretch) in name order: bottom, center, hori_stretch, left, middle, right, top,
         * veri_stretch. Their declaration order, grouped by horizontal and vertical position,
         * differs from that.
         */
        public static final int rb_screen_left;
        public static final int rb_screen_center;
        public static final int rb_screen_right;
        public static final int rg_screen_pos_verti;
        public static final int rb_screen_top;
        public static final int rb_screen_middle;
        public static final int rb_screen_bottom;
        public static final int rg_show_util_finish;
        public static final int rb_show_util_finish_true;
        public static final int rb_show_util_finish_false;
        /**
         * rg_res_load_type is assigned 0x7f090277. Its three rb_res_load_ options get 0x7f090250
         * (async_on_use), 0x7f090251 (on_init) and 0x7f090252 (sync_on_use), again in name order
         * rather than declaration order.
         */
        public static final int rg_res_load_type;
        public static final int rb_res_load_on_init;
        public static final int rb_res_load_async_on_use;
        public static final int rb_res_load_sync_on_use;
        public static final int rg_scale_ref;
        public static final int rg_scale_ref_width;
        public static final int rb_screen_hori_stretch;
        public static final int rg_scale_ref_height;
        public static final int rb_screen_veri_stretch;
        /**
         * The et_scale_ fields take 0x7f0900e0 (left_index), 0x7f0900e1 (ratio), 0x7f0900e2
         * (right_index) and 0x7f0900e3 (width). ratio comes before right_index because "ra" <
         * "ri", even though it is declared after it.
         */
        public static final int et_scale_left_index;
        public static final int et_scale_right_index;
        public static final int et_scale_ratio;
        public static final int et_scale_width;
        public static final int et_align_x;
        public static final int et_align_y;
        public static final int et_res_list;
        public static final int et_eight_param;
        public static final int rv_multi_section_list;
        public static final int tv_new_state;
        public static final int tv_old_state;
        public static final int et_section_filter_list;
        /**
         * The five et_face_point_list_ fields get consecutive values 0x7f0900c9 to 0x7f0900cd, in
         * the same order as their digit suffixes. Single digits compare the same as characters and
         * as numbers.
         */
        public static final int et_face_point_list_1;
        public static final int et_face_point_list_2;
        public static final int et_face_point_list_3;
        public static final int et_face_point_list_4;
        public static final int et_face_point_list_5;
        /**
         * Set to 0x7f0900dd, one above the constant et_phone (0x7f0900dc). et_poirtY follows at
         * 0x7f0900de.
         */
        public static final int et_poirtX;
        public static final int et_poirtY;
        /**
         * The last blank final in IdRes, set to 0x7f0900ce, directly after et_face_point_list_5
         * (0x7f0900cd). The static block must assign it, like every other field without an
         * initializer.
         */
        public static final int et_folder_name;

        // Set at class initialization, so these are not compile-time constants.
        static {
            // Assignments run in declaration order. Since each target is a distinct final field
            // with a literal value, reordering these lines does not change any result. Removing
            // one makes the class fail to compile, because that final would be left unassigned.
            tagview = 0x7f090355;
            rl_add_filter = 0x7f090286;
            rl_generate_params = 0x7f0902c1;
            viewposition = 0x7f090421;
            viewtype = 0x7f090422;
            // The three cb_hide_ values 0x7f09008e, 0x7f09008d and 0x7f09008f are assigned here
            // out of numeric order. The field each one lands in is what counts, not the order of
            // assignment.
            cb_hide_f169 = 0x7f09008e;
            cb_hide_f11 = 0x7f09008d;
            cb_hide_f43 = 0x7f09008f;
            cb_edit_filter_mark = 0x7f09008c;
            et_max_face_count = 0x7f0900d8;
            et_tips_duration = 0x7f0900e8;
            et_time_out_duration = 0x7f0900e7;
            et_section_name = 0x7f0900e5;
            et_init_section = 0x7f0900d7;
            et_section_tips = 0x7f0900e6;
            et_new_section_name = 0x7f0900da;
            et_old_section_name = 0x7f0900db;
            et_name = 0x7f0900d9;
            tv_section_name = 0x7f0903e2;
            tv_section_tips = 0x7f0903e3;
            et_trigger_tips = 0x7f0900e9;
            // The six trigger-type radio ids are assigned consecutive values starting at
            // 0x7f09025d. Each increases by one, in the same order as the declarations above.
            rb_trigger_type_blink = 0x7f09025d;
            rb_trigger_type_face_appear = 0x7f09025e;
            rb_trigger_type_kiss = 0x7f09025f;
            rb_trigger_type_open_mouth = 0x7f090260;
            rb_trigger_type_raise_brow = 0x7f090261;
            rb_trigger_type_timeout = 0x7f090262;
            tv_downward = 0x7f0903a2;
            tv_upward = 0x7f0903f8;
            et_frame_duration = 0x7f0900d1;
            et_framecnt = 0x7f0900d2;
            et_audio_name = 0x7f0900c4;
            // rg_audio_align (0x7f090273) and rg_audio_looping (0x7f090274) are consecutive, and
            // each rb_ pair under them takes its own slot in the separate rb_ range starting at
            // 0x7f09024a.
            rg_audio_align = 0x7f090273;
            rb_audio_align_true = 0x7f09024b;
            rb_audio_align_false = 0x7f09024a;
            rg_audio_looping = 0x7f090274;
            rb_audio_looping_true = 0x7f09024d;
            rb_audio_looping_false = 0x7f09024c;
            iv_option_menu = 0x7f09019c;
            iv_regen_filter_data = 0x7f0901a1;
            iv_reload = 0x7f0901a2;
            rg_reload = 0x7f090276;
            rb_reload_false = 0x7f09024e;
            rb_reload_true = 0x7f09024f;
            rl_data_container = 0x7f09029a;
            rg_trigger_type = 0x7f09027f;
            tv_trigger_type = 0x7f0903f3;
            rg_lvjing = 0x7f090275;
            rv_filter_list = 0x7f0902fc;
            et_index_list = 0x7f0900d6;
            tv_filter_name = 0x7f0903a7;
            tv_filter_item_name = 0x7f0903a6;
            tv_filter_type = 0x7f0903a8;
            tv_divider_name = 0x7f0903a0;
            tagview2 = 0x7f090357;
            tv_tag_item_contain = 0x7f0903ee;
            tagview1 = 0x7f090356;
            tv_effect_name = 0x7f0903a3;
            et_height = 0x7f0900d4;
            et_width = 0x7f0900eb;
            et_hori_offset = 0x7f0900d5;
            et_verit_offset = 0x7f0900ea;
            rg_screen_pos = 0x7f09027b;
            rg_screen_pos_hori = 0x7f09027c;
            rb_screen_left = 0x7f090256;
            rb_screen_center = 0x7f090254;
            rb_screen_right = 0x7f090258;
            rg_screen_pos_verti = 0x7f09027d;
            rb_screen_top = 0x7f090259;
            rb_screen_middle = 0x7f090257;
            rb_screen_bottom = 0x7f090253;
            rg_show_util_finish = 0x7f09027e;
            rb_show_util_finish_true = 0x7f09025c;
            rb_show_util_finish_false = 0x7f09025b;
            rg_res_load_type = 0x7f090277;
            rb_res_load_on_init = 0x7f090251;
            rb_res_load_async_on_use = 0x7f090250;
            rb_res_load_sync_on_use = 0x7f090252;
            rg_scale_ref = 0x7f090278;
            rg_scale_ref_width = 0x7f09027a;
            rb_screen_hori_stretch = 0x7f090255;
            rg_scale_ref_height = 0x7f090279;
            rb_screen_veri_stretch = 0x7f09025a;
            et_scale_left_index = 0x7f0900e0;
            et_scale_right_index = 0x7f0900e2;
            et_scale_ratio = 0x7f0900e1;
            et_scale_width = 0x7f0900e3;
            et_align_x = 0x7f0900c1;
            et_align_y = 0x7f0900c2;
            et_res_list = 0x7f0900df;
            et_eight_param = 0x7f0900c8;
            rv_multi_section_list = 0x7f090300;
            tv_new_state = 0x7f0903cd;
            tv_old_state = 0x7f0903cf;
            et_section_filter_list = 0x7f0900e4;
            // Five consecutive values, 0x7f0900c9 to 0x7f0900cd, one per face point list field.
            et_face_point_list_1 = 0x7f0900c9;
            et_face_point_list_2 = 0x7f0900ca;
            et_face_point_list_3 = 0x7f0900cb;
            et_face_point_list_4 = 0x7f0900cc;
            et_face_point_list_5 = 0x7f0900cd;
            et_poirtX = 0x7f0900dd;
            et_poirtY = 0x7f0900de;
            // Final assignment in IdRes's static initializer. After it runs, every blank final in
            // IdRes holds its value, and later reads return the same numbers.
            et_folder_name = 0x7f0900ce;
        }
    }
    /**
     * Every value here starts with 0x7f0e. The smallest, 0x7f0e0000, is 2130706432 + 917504 =
     * 2131623936 in decimal. Two fields, str_cancel and str_ok, are blank finals assigned in this
     * holder's static block; every other field is a constant variable.
     */
    public static final class StringRes {

        /**
         * The first entry at 0x7f0e0000. Names beginning with an uppercase letter sort ahead of
         * all lowercase names, which is why it takes the lowest value.
         */
        public static final int WeChat_not_install = 0x7f0e0000;

        public static final int abc_action_bar_home_description = 0x7f0e0001;

        public static final int abc_action_bar_up_description = 0x7f0e0002;

        public static final int abc_action_menu_overflow_description = 0x7f0e0003;

        public static final int abc_action_mode_done = 0x7f0e0004;

        public static final int abc_activity_chooser_view_see_all = 0x7f0e0005;

        public static final int abc_activitychooserview_choose_application = 0x7f0e0006;

        public static final int abc_capital_off = 0x7f0e0007;

        public static final int abc_capital_on = 0x7f0e0008;

        public static final int abc_font_family_body_1_material = 0x7f0e0009;

        public static final int abc_font_family_body_2_material = 0x7f0e000a;

        public static final int abc_font_family_button_material = 0x7f0e000b;

        public static final int abc_font_family_caption_material = 0x7f0e000c;

        public static final int abc_font_family_display_1_material = 0x7f0e000d;

        public static final int abc_font_family_display_2_material = 0x7f0e000e;

        public static final int abc_font_family_display_3_material = 0x7f0e000f;

        public static final int abc_font_family_display_4_material = 0x7f0e0010;

        public static final int abc_font_family_headline_material = 0x7f0e0011;

        public static final int abc_font_family_menu_material = 0x7f0e0012;

        public static final int abc_font_family_subhead_material = 0x7f0e0013;

        public static final int abc_font_family_title_material = 0x7f0e0014;

        public static final int abc_search_hint = 0x7f0e0015;

        public static final int abc_searchview_description_clear = 0x7f0e0016;

        public static final int abc_searchview_description_query = 0x7f0e0017;

        public static final int abc_searchview_description_search = 0x7f0e0018;

        public static final int abc_searchview_description_submit = 0x7f0e0019;

        public static final int abc_searchview_description_voice = 0x7f0e001a;

        public static final int abc_shareactionprovider_share_with = 0x7f0e001b;

        public static final int abc_shareactionprovider_share_with_application = 0x7f0e001c;

        public static final int abc_toolbar_collapse_description = 0x7f0e001d;

        public static final int about_app = 0x7f0e001e;

        public static final int about_faceu = 0x7f0e001f;

        public static final int account_setting_sub_title_unbind = 0x7f0e0020;

        public static final int app_name = 0x7f0e0021;

        public static final int app_send = 0x7f0e0022;

        public static final int appbar_scrolling_view_behavior = 0x7f0e0023;

        /**
         * Values skip from appbar_scrolling_view_behavior at 0x7f0e0023 to 0x7f0e0035 here, and
         * then again to 0x7f0e0042 for bottom_sheet_behavior. Positions in this list do not map to
         * consecutive numbers.
         */
        public static final int basis_platform_meng_dou = 0x7f0e0035;

        public static final int bottom_sheet_behavior = 0x7f0e0042;

        public static final int character_counter_pattern = 0x7f0e0043;

        public static final int cloudpush_app_name = 0x7f0e0045;

        public static final int cloudpush_version_value = 0x7f0e0046;

        public static final int fans_notification = 0x7f0e0047;

        public static final int follow_user_notification = 0x7f0e0048;

        public static final int friend_notification = 0x7f0e0049;

        public static final int gallery_all_pic = 0x7f0e004a;

        public static final int gallery_all_pic_and_video = 0x7f0e004b;

        public static final int gallery_all_video = 0x7f0e004c;

        public static final int gallery_delete_one_pic = 0x7f0e004d;

        public static final int gallery_delete_one_video = 0x7f0e004e;

        public static final int gallery_format_limit = 0x7f0e004f;

        public static final int gallery_pic_or_video_selected = 0x7f0e0050;

        public static final int gallery_pic_selected = 0x7f0e0051;

        public static final int gallery_video_duration_limit = 0x7f0e0052;

        public static final int gallery_video_frame_limit = 0x7f0e0053;

        public static final int gallery_video_selected = 0x7f0e0054;

        public static final int gallery_video_time_limit = 0x7f0e0055;

        public static final int hint_phone_code = 0x7f0e0056;

        public static final int hint_phone_input = 0x7f0e0057;

        public static final int hours_ago = 0x7f0e0058;

        public static final int hwpush_cancel = 0x7f0e0059;

        public static final int hwpush_collect = 0x7f0e005a;

        public static final int hwpush_collect_tip = 0x7f0e005b;

        public static final int hwpush_collect_tip_known = 0x7f0e005c;

        public static final int hwpush_delete = 0x7f0e005d;

        public static final int hwpush_deltitle = 0x7f0e005e;

        public static final int hwpush_dialog_limit_message = 0x7f0e005f;

        public static final int hwpush_dialog_limit_ok = 0x7f0e0060;

        public static final int hwpush_dialog_limit_title = 0x7f0e0061;

        public static final int hwpush_forward = 0x7f0e0062;

        public static final int hwpush_goback = 0x7f0e0063;

        public static final int hwpush_loading_title = 0x7f0e0064;

        public static final int hwpush_msg_collect = 0x7f0e0065;

        public static final int hwpush_msg_favorites = 0x7f0e0066;

        public static final int hwpush_no_collection = 0x7f0e0067;

        public static final int hwpush_refresh = 0x7f0e0068;

        public static final int hwpush_request_provider_permission = 0x7f0e0069;

        public static final int hwpush_richmedia = 0x7f0e006a;

        public static final int hwpush_selectall = 0x7f0e006b;

        public static final int hwpush_unselectall = 0x7f0e006c;

        public static final int ignore = 0x7f0e006d;

        public static final int image_share = 0x7f0e006e;

        public static final int just_now = 0x7f0e006f;

        public static final int live_notification = 0x7f0e0070;

        public static final int main_setting_line = 0x7f0e0071;

        public static final int minutes_ago = 0x7f0e0072;

        public static final int night_notifycation = 0x7f0e0073;

        public static final int night_setting_tips = 0x7f0e0074;

        public static final int notify_setting_title = 0x7f0e0075;

        public static final int ok = 0x7f0e0076;

        public static final int over_x_years = 0x7f0e0077;

        public static final int password_toggle_content_description = 0x7f0e0078;

        public static final int path_password_eye = 0x7f0e0079;

        public static final int path_password_eye_mask_strike_through = 0x7f0e007a;

        public static final int path_password_eye_mask_visible = 0x7f0e007b;

        public static final int path_password_strike_through = 0x7f0e007c;

        public static final int phone_code_left_time = 0x7f0e007d;

        public static final int pickerview_cancel = 0x7f0e007e;

        public static final int pickerview_day = 0x7f0e007f;

        public static final int pickerview_hours = 0x7f0e0080;

        public static final int pickerview_minutes = 0x7f0e0081;

        public static final int pickerview_month = 0x7f0e0082;

        public static final int pickerview_seconds = 0x7f0e0083;

        public static final int pickerview_submit = 0x7f0e0084;

        public static final int pickerview_year = 0x7f0e0085;

        public static final int refresh_load_complete_title = 0x7f0e0086;

        public static final int refresh_load_end_title = 0x7f0e0087;

        public static final int refresh_load_error_title = 0x7f0e0088;

        public static final int refresh_load_loading_title = 0x7f0e0089;

        public static final int refresh_load_pull_down_title = 0x7f0e008a;

        public static final int refresh_load_release_title = 0x7f0e008b;

        public static final int refund_text = 0x7f0e008c;

        public static final int refund_text_author = 0x7f0e008d;

        public static final int refund_text_date = 0x7f0e008e;

        public static final int refund_title = 0x7f0e008f;

        public static final int resend_phone_code = 0x7f0e0090;

        public static final int save_path = 0x7f0e0091;

        public static final int score_guide_dialog_cancel = 0x7f0e0092;

        public static final int score_guide_dialog_content = 0x7f0e0093;

        public static final int score_guide_dialog_to_store = 0x7f0e0094;

        public static final int search_menu_title = 0x7f0e0095;

        public static final int send_phone_code = 0x7f0e0096;

        public static final int session_banner_dialog_content = 0x7f0e0097;

        public static final int shake_notification = 0x7f0e0098;

        public static final int share_cancel = 0x7f0e0099;

        public static final int share_failure = 0x7f0e009a;

        public static final int share_success = 0x7f0e009b;

        public static final int share_tip_no_enough_media = 0x7f0e009c;

        public static final int share_tip_too_many_media = 0x7f0e009d;

        public static final int share_to_hotsoon = 0x7f0e009e;

        public static final int share_to_meipai = 0x7f0e009f;

        public static final int share_to_moment = 0x7f0e00a0;

        public static final int share_to_more = 0x7f0e00a1;

        public static final int share_to_qq = 0x7f0e00a2;

        public static final int share_to_qzone = 0x7f0e00a3;

        public static final int share_to_sina = 0x7f0e00a4;

        public static final int share_to_wechat = 0x7f0e00a5;

        public static final int share_video_subtitle = 0x7f0e00a6;

        public static final int share_video_title = 0x7f0e00a7;

        public static final int share_video_to_wechat = 0x7f0e00a8;

        public static final int sns_publish_forbidden_tips = 0x7f0e00a9;

        public static final int sound_notification = 0x7f0e00aa;

        public static final int stats_style_local_one = 0x7f0e00ab;

        public static final int stats_style_local_two = 0x7f0e00ac;

        public static final int stats_style_origin = 0x7f0e00ad;

        public static final int status_bar_notification_info_overflow = 0x7f0e00ae;

        public static final int strNetworkTipsCancelBtn = 0x7f0e00af;

        public static final int strNetworkTipsConfirmBtn = 0x7f0e00b0;

        public static final int strNetworkTipsMessage = 0x7f0e00b1;

        public static final int strNetworkTipsTitle = 0x7f0e00b2;

        public static final int strNotificationClickToContinue = 0x7f0e00b3;

        public static final int strNotificationClickToInstall = 0x7f0e00b4;

        public static final int strNotificationClickToRetry = 0x7f0e00b5;

        public static final int strNotificationClickToView = 0x7f0e00b6;

        public static final int strNotificationDownloadError = 0x7f0e00b7;

        public static final int strNotificationDownloadSucc = 0x7f0e00b8;

        public static final int strNotificationDownloading = 0x7f0e00b9;

        public static final int strNotificationHaveNewVersion = 0x7f0e00ba;

        public static final int strToastCheckUpgradeError = 0x7f0e00bb;

        public static final int strToastCheckingUpgrade = 0x7f0e00bc;

        public static final int strToastYourAreTheLatestVersion = 0x7f0e00bd;

        public static final int strUpgradeDialogCancelBtn = 0x7f0e00be;

        public static final int strUpgradeDialogContinueBtn = 0x7f0e00bf;

        public static final int strUpgradeDialogFeatureLabel = 0x7f0e00c0;

        public static final int strUpgradeDialogFileSizeLabel = 0x7f0e00c1;

        public static final int strUpgradeDialogInstallBtn = 0x7f0e00c2;

        public static final int strUpgradeDialogRetryBtn = 0x7f0e00c3;

        public static final int strUpgradeDialogUpdateTimeLabel = 0x7f0e00c4;

        public static final int strUpgradeDialogUpgradeBtn = 0x7f0e00c5;

        public static final int strUpgradeDialogVersionLabel = 0x7f0e00c6;

        public static final int str_abort_edit = 0x7f0e00c7;

        public static final int str_abort_edit_title = 0x7f0e00c8;

        public static final int str_abort_tips = 0x7f0e00c9;

        public static final int str_account_kickoff = 0x7f0e00ca;

        public static final int str_add_user_plan_subtitle = 0x7f0e00cb;

        public static final int str_agree = 0x7f0e00cc;

        public static final int str_api_low = 0x7f0e00cd;

        public static final int str_apply_friend = 0x7f0e00ce;

        public static final int str_audio_complete = 0x7f0e00cf;

        public static final int str_audio_permission_guide_tips = 0x7f0e00d0;

        public static final int str_audio_permission_tips = 0x7f0e00d1;

        public static final int str_audio_title = 0x7f0e00d2;

        public static final int str_back = 0x7f0e00d3;

        public static final int str_beauty = 0x7f0e00d4;

        public static final int str_beauty_retry = 0x7f0e00d5;

        public static final int str_big_eye = 0x7f0e00d6;

        public static final int str_burnchat_recvsucc = 0x7f0e00d7;

        public static final int str_camera = 0x7f0e00d8;

        public static final int str_camera_open_fail = 0x7f0e00d9;

        public static final int str_camera_permission_closed = 0x7f0e00da;

        public static final int str_camera_permission_guide_tips = 0x7f0e00db;

        public static final int str_camera_permission_tips = 0x7f0e00dc;

        public static final int str_camera_set_title = 0x7f0e00dd;

        public static final int str_camera_settings = 0x7f0e00de;

        /**
         * A blank final set in the static block to 0x7f0e00df (2131623936 + 223 = 2131624159). It
         * fits between str_camera_settings (0x7f0e00de) and str_cancel_record (0x7f0e00e0), and
         * because it is not a constant it cannot serve as a switch case label.
         */
        public static final int str_cancel;

        /**
         * str_cancel_record is a constant at 0x7f0e00e0. "str_cancel" sorts before
         * "str_cancel_record" because a shorter prefix comes first, which is why the statically
         * assigned str_cancel has the lower value 0x7f0e00df.
         */
        public static final int str_cancel_record = 0x7f0e00e0;

        public static final int str_canthus = 0x7f0e00e1;

        public static final int str_change_phone_success = 0x7f0e00e2;

        public static final int str_change_save_path = 0x7f0e00e3;

        public static final int str_clear_cache = 0x7f0e00e4;

        public static final int str_click_add_txt = 0x7f0e00e5;

        public static final int str_click_retry = 0x7f0e00e6;

        public static final int str_click_to_reshape_face = 0x7f0e00e7;

        public static final int str_compose_fail = 0x7f0e00e8;

        public static final int str_compose_video_failed = 0x7f0e00e9;

        public static final int str_composition = 0x7f0e00ea;

        public static final int str_confirm = 0x7f0e00eb;

        public static final int str_confirm_change_save_path = 0x7f0e00ec;

        public static final int str_confirm_del_multi_effect_item = 0x7f0e00ed;

        public static final int str_confirm_delete_pic_video = 0x7f0e00ee;

        public static final int str_conflict_tips = 0x7f0e00ef;

        public static final int str_conform_face_adjust_content = 0x7f0e00f0;

        public static final int str_conform_face_adjust_reset_title = 0x7f0e00f1;

        public static final int str_conform_reset_face_adjust_content = 0x7f0e00f2;

        public static final int str_conform_sure = 0x7f0e00f3;

        public static final int str_cstm_send_img_chatting = 0x7f0e00f4;

        public static final int str_cutface = 0x7f0e00f5;

        public static final int str_dear_no_more_left = 0x7f0e00f6;

        public static final int str_decorate_picture_fail = 0x7f0e00f7;

        public static final int str_decorate_video_fail = 0x7f0e00f8;

        public static final int str_del_pic_ornot = 0x7f0e00f9;

        public static final int str_del_progress = 0x7f0e00fa;

        public static final int str_del_succ = 0x7f0e00fb;

        public static final int str_del_video_ornot = 0x7f0e00fc;

        public static final int str_delay_shot = 0x7f0e00fd;

        public static final int str_delete = 0x7f0e00fe;

        public static final int str_device_saved = 0x7f0e00ff;

        public static final int str_download = 0x7f0e0100;

        public static final int str_downloaded = 0x7f0e0101;

        public static final int str_downloaded_music = 0x7f0e0102;

        public static final int str_doyou_confirm_del = 0x7f0e0103;

        public static final int str_effect = 0x7f0e0104;

        public static final int str_empower_text = 0x7f0e0105;

        public static final int str_error_tips = 0x7f0e0106;

        public static final int str_eye = 0x7f0e0107;

        public static final int str_face = 0x7f0e0108;

        public static final int str_face_detecting = 0x7f0e0109;

        public static final int str_filter = 0x7f0e010a;

        public static final int str_finish = 0x7f0e010b;

        public static final int str_flash = 0x7f0e010c;

        public static final int str_forehead = 0x7f0e010d;

        public static final int str_front_camera_flash = 0x7f0e010e;

        public static final int str_gallery = 0x7f0e010f;

        public static final int str_gif_mode_enter = 0x7f0e0110;

        public static final int str_gif_mode_exit = 0x7f0e0111;

        public static final int str_gif_share_Qzone = 0x7f0e0112;

        public static final int str_gif_share_more = 0x7f0e0113;

        public static final int str_gif_share_qq = 0x7f0e0114;

        public static final int str_gif_share_sina = 0x7f0e0115;

        public static final int str_gif_share_wechat = 0x7f0e0116;

        public static final int str_gif_speed_normal = 0x7f0e0117;

        public static final int str_gif_speed_quick = 0x7f0e0118;

        public static final int str_gif_too_short = 0x7f0e0119;

        public static final int str_grant_camera_permission = 0x7f0e011a;

        public static final int str_grant_mic_permission = 0x7f0e011b;

        public static final int str_high_quality = 0x7f0e011c;

        public static final int str_hq_open_tips = 0x7f0e011d;

        public static final int str_inform_default_contact_content = 0x7f0e011e;

        public static final int str_inform_default_main_content = 0x7f0e011f;

        public static final int str_jaw = 0x7f0e0120;

        public static final int str_join = 0x7f0e0121;

        public static final int str_load_effect_error_tip = 0x7f0e0122;

        public static final int str_loading = 0x7f0e0123;

        public static final int str_local_filter_big_face = 0x7f0e0124;

        public static final int str_local_filter_cut_face = 0x7f0e0125;

        public static final int str_local_filter_eye_corners = 0x7f0e0126;

        public static final int str_local_filter_forehead = 0x7f0e0127;

        public static final int str_local_filter_jaw = 0x7f0e0128;

        public static final int str_local_filter_long_nose = 0x7f0e0129;

        public static final int str_local_filter_mouth = 0x7f0e012a;

        public static final int str_local_filter_mouth_corners = 0x7f0e012b;

        public static final int str_local_filter_samll_face = 0x7f0e012c;

        public static final int str_local_filter_shrunk = 0x7f0e012d;

        /**
         * str_local_filter_samll_face (0x7f0e012c) and str_local_filter_small_face (0x7f0e012e)
         * are separate fields, with str_local_filter_shrunk (0x7f0e012d) between them in name
         * order. Referring to one instead of the other compiles and selects a different entry.
         */
        public static final int str_local_filter_small_face = 0x7f0e012e;

        public static final int str_local_filter_thin_cheekbone = 0x7f0e012f;

        public static final int str_local_filter_thin_face = 0x7f0e0130;

        public static final int str_local_filter_thin_mandible = 0x7f0e0131;

        public static final int str_local_filter_thin_nose = 0x7f0e0132;

        public static final int str_local_filter_white = 0x7f0e0133;

        public static final int str_local_makeups = 0x7f0e0134;

        public static final int str_local_makeups_blush = 0x7f0e0135;

        public static final int str_local_makeups_eyebrow = 0x7f0e0136;

        public static final int str_local_makeups_tipstick = 0x7f0e0137;

        public static final int str_local_makeups_trimming = 0x7f0e0138;

        public static final int str_local_music = 0x7f0e0139;

        public static final int str_long_video = 0x7f0e013a;

        public static final int str_low_phone_beautify_tips = 0x7f0e013b;

        public static final int str_makeup = 0x7f0e013c;

        public static final int str_manual_log_failed = 0x7f0e013d;

        public static final int str_manual_log_success = 0x7f0e013e;

        public static final int str_market_score_item = 0x7f0e013f;

        public static final int str_master_plz_wait = 0x7f0e0140;

        public static final int str_mic_permission_closed = 0x7f0e0141;

        public static final int str_more_music = 0x7f0e0142;

        public static final int str_motion_emoji = 0x7f0e0143;

        public static final int str_msg_readed = 0x7f0e0144;

        public static final int str_msg_reading = 0x7f0e0145;

        public static final int str_music = 0x7f0e0146;

        public static final int str_music_funny = 0x7f0e0147;

        public static final int str_music_joyful = 0x7f0e0148;

        public static final int str_music_newyear = 0x7f0e0149;

        public static final int str_music_recommend = 0x7f0e014a;

        public static final int str_music_rock = 0x7f0e014b;

        public static final int str_music_romatic = 0x7f0e014c;

        public static final int str_music_sad = 0x7f0e014d;

        public static final int str_music_slowly = 0x7f0e014e;

        public static final int str_net_error_tips = 0x7f0e014f;

        public static final int str_neterror_click_tryagain = 0x7f0e0150;

        public static final int str_network_failed = 0x7f0e0151;

        public static final int str_network_is_unsafe = 0x7f0e0152;

        public static final int str_network_tip_change_to_mobile = 0x7f0e0153;

        public static final int str_network_tip_invalid = 0x7f0e0154;

        public static final int str_never_share_screen_shot = 0x7f0e0155;

        public static final int str_next_step = 0x7f0e0156;

        public static final int str_no_music = 0x7f0e0157;

        public static final int str_no_photo = 0x7f0e0158;

        public static final int str_nose = 0x7f0e0159;

        public static final int str_not_install_app_market = 0x7f0e015a;

        /**
         * A blank final set in the static block to 0x7f0e015b (2131623936 + 347 = 2131624283),
         * between str_not_install_app_market (0x7f0e015a) and str_open_camera_perm_request
         * (0x7f0e015c).
         */
        public static final int str_ok;

        public static final int str_open_camera_perm_request = 0x7f0e015c;

        public static final int str_open_fail_tips_one = 0x7f0e015d;

        public static final int str_open_fail_tips_three = 0x7f0e015e;

        public static final int str_open_fail_tips_two = 0x7f0e015f;

        public static final int str_open_mic_perm = 0x7f0e0160;

        public static final int str_open_mic_perm_request = 0x7f0e0161;

        public static final int str_open_mouth_trigger_effect = 0x7f0e0162;

        public static final int str_open_sdcard_perm_request = 0x7f0e0163;

        public static final int str_other_read = 0x7f0e0164;

        public static final int str_other_screenshot = 0x7f0e0165;

        public static final int str_other_unsupport = 0x7f0e0166;

        public static final int str_prev_step = 0x7f0e0167;

        public static final int str_private_protocol = 0x7f0e0168;

        public static final int str_private_protocol_title = 0x7f0e0169;

        public static final int str_pull_to_refresh = 0x7f0e016a;

        public static final int str_push_load_more = 0x7f0e016b;

        public static final int str_qq_not_found_tips = 0x7f0e016c;

        public static final int str_qudou = 0x7f0e016d;

        public static final int str_record_api_limit = 0x7f0e016e;

        public static final int str_recording = 0x7f0e016f;

        public static final int str_recv_unsupport = 0x7f0e0170;

        public static final int str_recvfail = 0x7f0e0171;

        public static final int str_recving = 0x7f0e0172;

        public static final int str_resend = 0x7f0e0173;

        public static final int str_resend_identify_code = 0x7f0e0174;

        public static final int str_reshape_face = 0x7f0e0175;

        public static final int str_save_failed = 0x7f0e0176;

        public static final int str_save_file_failed = 0x7f0e0177;

        public static final int str_save_file_success = 0x7f0e0178;

        public static final int str_save_path_hint = 0x7f0e0179;

        public static final int str_save_path_warn = 0x7f0e017a;

        public static final int str_save_success = 0x7f0e017b;

        public static final int str_save_success_click_back = 0x7f0e017c;

        public static final int str_saving = 0x7f0e017d;

        public static final int str_screen_shot_no_tip_confirm = 0x7f0e017e;

        public static final int str_screen_shot_share = 0x7f0e017f;

        public static final int str_screen_shot_share_btn = 0x7f0e0180;

        public static final int str_screen_shot_share_btn_with_num = 0x7f0e0181;

        public static final int str_screenshot_reach_max_share_count = 0x7f0e0182;

        public static final int str_screenshot_recv = 0x7f0e0183;

        public static final int str_screenshot_send = 0x7f0e0184;

        public static final int str_screenshot_share_at_least_one_pic = 0x7f0e0185;

        public static final int str_select_all = 0x7f0e0186;

        public static final int str_send = 0x7f0e0187;

        public static final int str_send_failed = 0x7f0e0188;

        public static final int str_send_log_title = 0x7f0e0189;

        public static final int str_sending = 0x7f0e018a;

        public static final int str_sendsucc = 0x7f0e018b;

        public static final int str_service_set_title = 0x7f0e018c;

        public static final int str_settings = 0x7f0e018d;

        public static final int str_settings_automatic_save = 0x7f0e018e;

        public static final int str_settings_config_gallery_path = 0x7f0e018f;

        public static final int str_settings_feed_back = 0x7f0e0190;

        public static final int str_settings_gallery = 0x7f0e0191;

        public static final int str_settings_open_source = 0x7f0e0192;

        public static final int str_settings_send_feedback = 0x7f0e0193;

        public static final int str_settings_service_item = 0x7f0e0194;

        public static final int str_settings_watermark = 0x7f0e0195;

        public static final int str_share = 0x7f0e0196;

        public static final int str_share_defualt_summary = 0x7f0e0197;

        public static final int str_share_defualt_title = 0x7f0e0198;

        public static final int str_share_defualt_title_prefix = 0x7f0e0199;

        public static final int str_share_failed = 0x7f0e019a;

        public static final int str_share_pic_failed = 0x7f0e019b;

        public static final int str_share_pic_no_net = 0x7f0e019c;

        public static final int str_share_pony_tips = 0x7f0e019d;

        public static final int str_share_pony_topic = 0x7f0e019e;

        public static final int str_share_pre_share_str = 0x7f0e019f;

        public static final int str_share_to = 0x7f0e01a0;

        public static final int str_shot = 0x7f0e01a1;

        public static final int str_sns_publish = 0x7f0e01a2;

        public static final int str_sns_publish_failed = 0x7f0e01a3;

        public static final int str_sns_publish_success = 0x7f0e01a4;

        public static final int str_soft_or_flash = 0x7f0e01a5;

        public static final int str_storage_permission = 0x7f0e01a6;

        public static final int str_storage_permission_guide_tips = 0x7f0e01a7;

        public static final int str_storage_permission_tips = 0x7f0e01a8;

        public static final int str_style = 0x7f0e01a9;

        public static final int str_style_charisma = 0x7f0e01aa;

        public static final int str_style_original = 0x7f0e01ab;

        public static final int str_success_change_save_path = 0x7f0e01ac;

        public static final int str_sure = 0x7f0e01ad;

        public static final int str_swipe_to_change_filters = 0x7f0e01ae;

        public static final int str_terms_of_service = 0x7f0e01af;

        public static final int str_thin_face = 0x7f0e01b0;

        public static final int str_tip_camera_record = 0x7f0e01b1;

        public static final int str_tip_hot = 0x7f0e01b2;

        public static final int str_tip_new = 0x7f0e01b3;

        public static final int str_tips_edit_exit = 0x7f0e01b4;

        public static final int str_touch_shot = 0x7f0e01b5;

        public static final int str_try_again = 0x7f0e01b6;

        public static final int str_txt_msg = 0x7f0e01b7;

        public static final int str_unselect_all = 0x7f0e01b8;

        public static final int str_uploaded_avatar_failed = 0x7f0e01b9;

        public static final int str_vcode_error = 0x7f0e01ba;

        public static final int str_version = 0x7f0e01bb;

        public static final int str_video_guide_share_sns_tips = 0x7f0e01bc;

        public static final int str_video_make_fail = 0x7f0e01bd;

        public static final int str_video_make_succ = 0x7f0e01be;

        public static final int str_video_permission_guide_tips = 0x7f0e01bf;

        public static final int str_video_permission_tips = 0x7f0e01c0;

        public static final int str_video_recording = 0x7f0e01c1;

        public static final int str_video_save_fail = 0x7f0e01c2;

        public static final int str_video_save_succ = 0x7f0e01c3;

        public static final int str_voip_communicating = 0x7f0e01c4;

        public static final int str_voip_communication_interrupted = 0x7f0e01c5;

        public static final int str_voip_inviting = 0x7f0e01c6;

        public static final int str_voip_recv_refused = 0x7f0e01c7;

        public static final int str_voip_recv_timeout = 0x7f0e01c8;

        public static final int str_voip_refused = 0x7f0e01c9;

        public static final int str_voip_send_timeout = 0x7f0e01ca;

        public static final int str_voip_send_timout_other_know = 0x7f0e01cb;

        public static final int str_voip_send_unsupport = 0x7f0e01cc;

        public static final int str_wait = 0x7f0e01cd;

        public static final int str_wall_paper_set_success_tips = 0x7f0e01ce;

        public static final int str_wall_paper_vedio_unsupport_tips = 0x7f0e01cf;

        public static final int str_wall_pic = 0x7f0e01d0;

        public static final int str_watermark = 0x7f0e01d1;

        public static final int str_wb_not_found_tips = 0x7f0e01d2;

        public static final int str_weixin_link_share = 0x7f0e01d3;

        public static final int str_weixin_share_dialog_sub_title = 0x7f0e01d4;

        public static final int str_weixin_share_dialog_title = 0x7f0e01d5;

        public static final int str_weixin_video_share = 0x7f0e01d6;

        public static final int str_wx_not_found_tips = 0x7f0e01d7;

        public static final int str_zipping_log = 0x7f0e01d8;

        /**
         * style is 0x7f0e01d9 and style_title is 0x7f0e01da. The next higher value, 0x7f0e01db,
         * belongs to text_input_code, which is declared several fields later.
         */
        public static final int style = 0x7f0e01d9;

        public static final int style_title = 0x7f0e01da;

        /**
         * From here to tip_beautymakeups_disable, declaration order differs from value order.
         * text_input_code (0x7f0e01db) and tip_beautymakeups_disable (0x7f0e01dc) come before
         * title_activity_web_view (0x7f0e01dd) in value, matching the name order "tex" < "tip" <
         * "tit". The lookup value of each field is whatever its own initializer says.
         */
        public static final int title_activity_web_view = 0x7f0e01dd;
        public static final int title_bind_phone = 0x7f0e01de;
        public static final int title_valid_code = 0x7f0e01df;
        public static final int upgrade_download = 0x7f0e01e0;
        public static final int upgrade_new_version=0x7f0e01e1;
        public static final int upgrade_redownload_apk = 0x7f0e01e2;
        /**
         * Its value 0x7f0e01db follows style_title (0x7f0e01da) directly, even though it is
         * declared after the upgrade_ fields.
         */
        public static final int text_input_code = 0x7f0e01db;
        /**
         * yuan is 0x7f0e01ea, the highest value in StringRes, one above yesterday (0x7f0e01e9). As
         * the last name alphabetically, it takes the last value even though it is declared
         * earlier.
         */
        public static final int yuan = 0x7f0e01ea;
        /**
         * Set to 0x7f0e01dc, one above text_input_code and one below title_activity_web_view, so
         * its value fits the name order despite where it is declared.
         */
        public static final int tip_beautymakeups_disable = 0x7f0e01dc;

        public static final int video_generate = 0x7f0e01e3;

        public static final int video_generate_failure = 0x7f0e01e4;

        public static final int video_share = 0x7f0e01e5;

        public static final int webview_net_err = 0x7f0e01e6;

        public static final int x_days = 0x7f0e01e7;

        public static final int x_months = 0x7f0e01e8;

        /**
         * yesterday is 0x7f0e01e9; only yuan, declared higher up, has a greater value in this
         * holder.
         */
        public static final int yesterday = 0x7f0e01e9;

        // Set at class initialization, so these are not compile-time constants.
        static {
            // Assigns 0x7f0e00df. Reading StringRes.str_cancel from another class first runs this
            // block; reading any constant field of StringRes does not.
            str_cancel = 0x7f0e00df;
            // Assigns 0x7f0e015b. The two assignments touch different fields, so their order here
            // has no effect on the values.
            str_ok = 0x7f0e015b;
        }

    }

    /**
     * Every value here starts with 0x7f0b. The smallest, 0x7f0b0000, is 2130706432 + 720896 =
     * 2131427328 in decimal. Fields without initializers are filled in by this holder's static
     * block.
     */
    public static final class LayoutRes {

        /**
         * The first layout entry, 0x7f0b0000 (2131427328). As a constant, it is copied into
         * callers at compile time.
         */
        public static final int abc_action_bar_title_item = 0x7f0b0000;

        public static final int abc_action_bar_up_container = 0x7f0b0001;

        public static final int abc_action_menu_item_layout = 0x7f0b0002;

        public static final int abc_action_menu_layout = 0x7f0b0003;

        public static final int abc_action_mode_bar = 0x7f0b0004;

        public static final int abc_action_mode_close_item_material = 0x7f0b0005;

        public static final int abc_activity_chooser_view = 0x7f0b0006;

        public static final int abc_activity_chooser_view_list_item = 0x7f0b0007;

        public static final int abc_alert_dialog_button_bar_material = 0x7f0b0008;

        public static final int abc_alert_dialog_material = 0x7f0b0009;

        public static final int abc_alert_dialog_title_material = 0x7f0b000a;

        public static final int abc_dialog_title_material = 0x7f0b000b;

        public static final int abc_expanded_menu_layout = 0x7f0b000c;

        public static final int abc_list_menu_item_checkbox = 0x7f0b000d;

        public static final int abc_list_menu_item_icon = 0x7f0b000e;

        public static final int abc_list_menu_item_layout = 0x7f0b000f;

        public static final int abc_list_menu_item_radio = 0x7f0b0010;

        public static final int abc_popup_menu_header_item_layout = 0x7f0b0011;

        public static final int abc_popup_menu_item_layout = 0x7f0b0012;

        public static final int abc_screen_content_include = 0x7f0b0013;

        public static final int abc_screen_simple = 0x7f0b0014;

        public static final int abc_screen_simple_overlay_action_mode = 0x7f0b0015;

        public static final int abc_screen_toolbar = 0x7f0b0016;

        public static final int abc_search_dropdown_item_icons_2line = 0x7f0b0017;

        public static final int abc_search_view = 0x7f0b0018;

        public static final int abc_select_dialog_material = 0x7f0b0019;

        /**
         * Values jump from abc_select_dialog_material at 0x7f0b0019 to 0x7f0b001f here, so numbers
         * are not consecutive across the list.
         */
        public static final int activity_force_update = 0x7f0b001f;

        public static final int activity_phone_code = 0x7f0b0027;

        public static final int activity_phone_input = 0x7f0b0028;

        public static final int activity_root_layout = 0x7f0b002b;

        /**
         * A blank final assigned 0x7f0b002e (2131427328 + 46 = 2131427374). It falls between
         * activity_root_layout (0x7f0b002b) and camera_type_item_layout (0x7f0b0038), matching its
         * name order.
         */
        public static final int activity_sticker_config;

        public static final int camera_type_item_layout = 0x7f0b0038;

        /**
         * The missing space before '=' has no effect; this is an ordinary constant at 0x7f0b003a.
         */
        public static final int common_menu_item= 0x7f0b003a;

        public static final int design_bottom_navigation_item = 0x7f0b003b;

        public static final int design_bottom_sheet_dialog = 0x7f0b003c;

        public static final int design_layout_snackbar = 0x7f0b003d;

        public static final int design_layout_snackbar_include = 0x7f0b003e;

        public static final int design_layout_tab_icon = 0x7f0b003f;

        public static final int design_layout_tab_text = 0x7f0b0040;

        public static final int design_menu_item_action_area = 0x7f0b0041;

        public static final int design_navigation_item = 0x7f0b0042;

        public static final int design_navigation_item_header = 0x7f0b0043;

        public static final int design_navigation_item_separator = 0x7f0b0044;

        public static final int design_navigation_item_subheader = 0x7f0b0045;

        public static final int design_navigation_menu = 0x7f0b0046;

        public static final int design_navigation_menu_item = 0x7f0b0047;

        public static final int design_text_input_password_icon = 0x7f0b0048;

        public static final int edittext_identifying_code = 0x7f0b0049;

        public static final int frag_change_phone = 0x7f0b0050;

        public static final int fragment_flow_manager = 0x7f0b0063;

        public static final int include_pickerview_topbar = 0x7f0b006d;

        public static final int item_cameara_setting = 0x7f0b006e;

        /**
         * Set to 0x7f0b0071 in the static block, below the constant layout_app_divider
         * (0x7f0b0073), because "layout_ad" sorts before "layout_ap".
         */
        public static final int layout_add_item;

        public static final int layout_app_divider = 0x7f0b0073;

        public static final int layout_apply_effect_btn_view = 0x7f0b0074;

        public static final int layout_applymsg_fragment = 0x7f0b0075;

        public static final int layout_basepickerview = 0x7f0b0076;

        public static final int layout_category_preference = 0x7f0b0078;

        public static final int layout_check_edittext = 0x7f0b0079;

        public static final int layout_child_pull_down_fragment = 0x7f0b007a;

        public static final int layout_comment_keyboard = 0x7f0b007c;

        public static final int layout_comment_status = 0x7f0b007d;

        public static final int layout_common_menu = 0x7f0b007e;

        public static final int layout_common_refresh_header = 0x7f0b007f;

        public static final int layout_common_user_avatar = 0x7f0b0080;

        public static final int layout_confirm_dialog = 0x7f0b0081;

        public static final int layout_confirm_fragment = 0x7f0b0082;

        public static final int layout_confirm_fragment_height_self_adaption = 0x7f0b0083;

        public static final int layout_contains_title_confirm_dialog = 0x7f0b0084;

        public static final int layout_divider_preference = 0x7f0b008a;

        /**
         * layout_dynamic_data (0x7f0b008b), its _dsd_config (0x7f0b008c) and _dsv_config
         * (0x7f0b008d) variants, and layout_dynamic_sticker_config_filter_item (0x7f0b008e) are
         * consecutive. The shorter name comes first, then "dsd" before "dsv", then "dynamic_d"
         * before "dynamic_s".
         */
        public static final int layout_dynamic_data;

        public static final int layout_dynamic_data_dsd_config;

        public static final int layout_dynamic_data_dsv_config;

        public static final int layout_dynamic_sticker_config_filter_item;

        public static final int layout_entrance_item = 0x7f0b0090;

        public static final int layout_feed_tip_off = 0x7f0b0092;

        /**
         * Assigned 0x7f0b0094, just below the constant layout_full_screen_fragment at 0x7f0b0095
         * ("fil" < "ful").
         */
        public static final int layout_filter_item;

        public static final int layout_full_screen_fragment = 0x7f0b0095;

        public static final int layout_home_page_count_item = 0x7f0b0098;

        public static final int layout_info_preference = 0x7f0b0099;

        public static final int layout_inform_dialog = 0x7f0b009a;

        public static final int layout_item_pop = 0x7f0b009b;

        public static final int layout_level_item = 0x7f0b009d;

        public static final int layout_line_preference = 0x7f0b009e;

        public static final int layout_load_more = 0x7f0b009f;

        public static final int layout_longclick_menu_dialog = 0x7f0b00a1;

        public static final int layout_material_title_bar = 0x7f0b00a2;

        public static final int layout_menu_dialog = 0x7f0b00a4;

        public static final int layout_menu_fragment = 0x7f0b00a5;

        public static final int layout_menu_fragment_item = 0x7f0b00a6;

        public static final int layout_mini_dialog = 0x7f0b00a8;

        /**
         * The nine layout_multi_section_ fields in this group take 0x7f0b00ab to 0x7f0b00b3 in
         * name order: config, config_filter_item, config_section_item, config_state_item,
         * data_divider, dsc_config, dsd_config, dsr_config, dsv_config. They sit between the
         * constants layout_mini_dialog (0x7f0b00a8) and layout_permission_dialog (0x7f0b00b6).
         */
        public static final int layout_multi_section_config;

        public static final int layout_multi_section_config_filter_item;

        public static final int layout_multi_section_config_section_item;

        public static final int layout_multi_section_config_state_item;

        public static final int layout_multi_section_data_divider;

        public static final int layout_multi_section_dsc_config;

        public static final int layout_multi_section_dsd_config;

        public static final int layout_multi_section_dsr_config;

        public static final int layout_multi_section_dsv_config;

        public static final int layout_permission_dialog = 0x7f0b00b6;

        public static final int layout_popup_fragment = 0x7f0b00b8;

        public static final int layout_progress_preference = 0x7f0b00bb;

        public static final int layout_prompt_fragment = 0x7f0b00bc;

        public static final int layout_queue_top_tip_view = 0x7f0b00bd;

        public static final int layout_refresh_header_contact = 0x7f0b00c1;

        public static final int layout_reset_pwd_vcode = 0x7f0b00c2;

        public static final int layout_right_icon_preference = 0x7f0b00c3;

        public static final int layout_rolledtext = 0x7f0b00c4;

        public static final int layout_score_guide_confirm_dialog = 0x7f0b00c5;

        /**
         * layout_section_config is assigned 0x7f0b00c8 and layout_shape_info_config 0x7f0b00c9,
         * just below the constant layout_share_platform_content (0x7f0b00cb), since "sha_" <
         * "shar" holds at the fourth character, 'p' < 'r'.
         */
        public static final int layout_section_config;

        public static final int layout_shape_info_config;

        public static final int layout_share_platform_content = 0x7f0b00cb;

        public static final int layout_sns_publish_entrance = 0x7f0b00cc;

        public static final int layout_sns_publish_result = 0x7f0b00cd;

        public static final int layout_sns_publish_view = 0x7f0b00ce;

        public static final int layout_sns_video_loading = 0x7f0b00cf;

        /**
         * Assigned 0x7f0b00d0. The next two values go to layout_switch_preference (0x7f0b00d1) and
         * layout_swtich_filter (0x7f0b00d2).
         */
        public static final int layout_state_machine_config;

        /**
         * Declared before layout_switch_preference but assigned the higher value 0x7f0b00d2
         * (2131427538). Comparing the names character by character, "swi" sorts before "swt",
         * which explains the order of the values.
         */
        public static final int layout_swtich_filter;

        /**
         * A constant at 0x7f0b00d1, one below the statically assigned layout_swtich_filter, for
         * the reason given on that field.
         */
        public static final int layout_switch_preference = 0x7f0b00d1;

        public static final int layout_tips_preference = 0x7f0b00d3;

        public static final int layout_title_bar = 0x7f0b00d4;

        public static final int layout_update_version = 0x7f0b00d7;

        public static final int load_more_end_layout = 0x7f0b00d8;

        public static final int load_more_error_layout = 0x7f0b00d9;

        public static final int load_more_loading_layout = 0x7f0b00da;

        public static final int notification_action = 0x7f0b00e6;

        public static final int notification_action_tombstone = 0x7f0b00e7;

        public static final int notification_media_action = 0x7f0b00e8;

        public static final int notification_media_cancel_action = 0x7f0b00e9;

        public static final int notification_template_big_media = 0x7f0b00ea;

        public static final int notification_template_big_media_custom = 0x7f0b00eb;

        public static final int notification_template_big_media_narrow = 0x7f0b00ec;

        public static final int notification_template_big_media_narrow_custom = 0x7f0b00ed;

        public static final int notification_template_custom_big = 0x7f0b00ee;

        public static final int notification_template_icon_group = 0x7f0b00ef;

        public static final int notification_template_lines_media = 0x7f0b00f0;

        public static final int notification_template_media = 0x7f0b00f1;

        public static final int notification_template_media_custom = 0x7f0b00f2;

        public static final int notification_template_part_chronometer = 0x7f0b00f3;

        public static final int notification_template_part_time = 0x7f0b00f4;

        public static final int pickerview_options = 0x7f0b00f7;

        public static final int pickerview_time = 0x7f0b00f8;

        public static final int popup_view_button = 0x7f0b00f9;

        public static final int popup_view_progress = 0x7f0b00fa;

        public static final int pull_down_loading_view = 0x7f0b00fc;

        public static final int refresh_default_footer_layout = 0x7f0b00fe;

        public static final int refresh_default_header_layout = 0x7f0b00ff;

        public static final int select_dialog_item_material = 0x7f0b0105;

        public static final int select_dialog_multichoice_material = 0x7f0b0106;

        public static final int select_dialog_singlechoice_material = 0x7f0b0107;

        public static final int support_simple_spinner_dropdown_item = 0x7f0b010c;

        public static final int swipeback_layout = 0x7f0b010d;

        /**
         * A blank final assigned 0x7f0b010f (2131427328 + 271 = 2131427599), between
         * swipeback_layout (0x7f0b010d) and title_popup (0x7f0b0110).
         */
        public static final int tagview_item;

        public static final int title_popup = 0x7f0b0110;

        public static final int tooltip = 0x7f0b0112;

        /**
         * These four take 0x7f0b0113, 0x7f0b0115, 0x7f0b0116 and 0x7f0b0119, skipping numbers in
         * between, so they are not a contiguous block.
         */
        public static final int vs_layout_choose_publish_type = 0x7f0b0113;
        public static final int vs_layout_menu_dialog = 0x7f0b0115;
        public static final int vs_layout_network_tip = 0x7f0b0116;
        public static final int vs_layout_sns_publish_result = 0x7f0b0119;

        // Set at class initialization, so these are not compile-time constants.
        static {
            // Fills every LayoutRes blank final. Each line targets a different field with a
            // literal value, so the order of the lines does not change the results. Any layout
            // field added without an initializer needs its own line here.
            activity_sticker_config = 0x7f0b002e;
            layout_add_item = 0x7f0b0071;
            layout_dynamic_data = 0x7f0b008b;
            layout_dynamic_data_dsd_config = 0x7f0b008c;
            layout_dynamic_data_dsv_config = 0x7f0b008d;
            layout_dynamic_sticker_config_filter_item = 0x7f0b008e;
            layout_filter_item = 0x7f0b0094;
            layout_multi_section_config = 0x7f0b00ab;
            layout_multi_section_config_filter_item = 0x7f0b00ac;
            layout_multi_section_config_section_item = 0x7f0b00ad;
            layout_multi_section_config_state_item = 0x7f0b00ae;
            layout_multi_section_data_divider = 0x7f0b00af;
            layout_multi_section_dsc_config = 0x7f0b00b0;
            layout_multi_section_dsd_config = 0x7f0b00b1;
            layout_multi_section_dsr_config = 0x7f0b00b2;
            layout_multi_section_dsv_config = 0x7f0b00b3;
            layout_section_config = 0x7f0b00c8;
            layout_shape_info_config = 0x7f0b00c9;
            layout_state_machine_config = 0x7f0b00d0;
            layout_swtich_filter = 0x7f0b00d2;
            // The last assignment. Once LayoutRes initialization finishes, tagview_item holds
            // 0x7f0b010f for all later reads.
            tagview_item = 0x7f0b010f;
        }
    }
}
