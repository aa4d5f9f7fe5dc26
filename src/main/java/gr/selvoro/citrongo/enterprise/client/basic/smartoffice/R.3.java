package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

/**
 * This file is an excerpt of the R class. It holds the final resource-ID
 * constant groups for drawables, dimensions, colors, booleans, attributes,
 * arrays, animators and animations. The other parts of the class hold the
 * remaining resource groups.
 */
public final class R {

	public static final class drawable {
		public static final int myholoapptheme_btn_radio_off_disabled_focused_holo_light = 2130837956;
		public static final int myholoapptheme_btn_radio_off_disabled_holo_light = 2130837957;
		public static final int myholoapptheme_btn_radio_off_focused_holo_light = 2130837958;
		public static final int myholoapptheme_btn_radio_off_holo_light = 2130837959;
		public static final int myholoapptheme_btn_radio_off_pressed_holo_light = 2130837960;
		public static final int myholoapptheme_btn_radio_on_disabled_focused_holo_light = 2130837961;
		public static final int myholoapptheme_btn_radio_on_disabled_holo_light = 2130837962;
		public static final int myholoapptheme_btn_radio_on_focused_holo_light = 2130837963;
		public static final int myholoapptheme_btn_radio_on_holo_light = 2130837964;
		public static final int myholoapptheme_btn_radio_on_pressed_holo_light = 2130837965;
		public static final int myholoapptheme_btn_rating_star_off_focused_holo_light = 2130837966;
		public static final int myholoapptheme_btn_rating_star_off_normal_holo_light = 2130837967;
		public static final int myholoapptheme_btn_rating_star_off_pressed_holo_light = 2130837968;
		public static final int myholoapptheme_btn_rating_star_on_focused_holo_light = 2130837969;
		public static final int myholoapptheme_btn_rating_star_on_normal_holo_light = 2130837970;
		public static final int myholoapptheme_btn_rating_star_on_pressed_holo_light = 2130837971;
		public static final int myholoapptheme_btn_toggle_holo_light = 2130837972;
		public static final int myholoapptheme_btn_toggle_off_disabled_focused_holo_light = 2130837973;
		public static final int myholoapptheme_btn_toggle_off_disabled_holo_light = 2130837974;
		public static final int myholoapptheme_btn_toggle_off_focused_holo_light = 2130837975;
		public static final int myholoapptheme_btn_toggle_off_normal_holo_light = 2130837976;
		public static final int myholoapptheme_btn_toggle_off_pressed_holo_light = 2130837977;
		public static final int myholoapptheme_btn_toggle_on_disabled_focused_holo_light = 2130837978;
		public static final int myholoapptheme_btn_toggle_on_disabled_holo_light = 2130837979;
		public static final int myholoapptheme_btn_toggle_on_focused_holo_light = 2130837980;
		public static final int myholoapptheme_btn_toggle_on_normal_holo_light = 2130837981;
		public static final int myholoapptheme_btn_toggle_on_pressed_holo_light = 2130837982;
		public static final int myholoapptheme_edit_text_holo_light = 2130837983;
		public static final int myholoapptheme_fastscroll_thumb_default_holo = 2130837984;
		public static final int myholoapptheme_fastscroll_thumb_holo = 2130837985;
		public static final int myholoapptheme_fastscroll_thumb_pressed_holo = 2130837986;
		public static final int myholoapptheme_item_background_holo_light = 2130837987;
		public static final int myholoapptheme_list_activated_holo = 2130837988;
		public static final int myholoapptheme_list_focused_holo = 2130837989;
		public static final int myholoapptheme_list_longpressed_holo = 2130837990;
		public static final int myholoapptheme_list_pressed_holo_light = 2130837991;
		public static final int myholoapptheme_list_selector_background_transition_holo_light = 2130837992;
		public static final int myholoapptheme_list_selector_disabled_holo_light = 2130837993;
		public static final int myholoapptheme_list_selector_holo_light = 2130837994;
		public static final int myholoapptheme_progress_bg_holo_light = 2130837995;
		public static final int myholoapptheme_progress_horizontal_holo_light = 2130837996;
		public static final int myholoapptheme_progress_indeterminate_horizontal_holo_light = 2130837997;
		public static final int myholoapptheme_progress_primary_holo_light = 2130837998;
		public static final int myholoapptheme_progress_secondary_holo_light = 2130837999;
		public static final int myholoapptheme_progressbar_indeterminate_holo1 = 2130838000;
		public static final int myholoapptheme_progressbar_indeterminate_holo2 = 2130838001;
		public static final int myholoapptheme_progressbar_indeterminate_holo3 = 2130838002;
		public static final int myholoapptheme_progressbar_indeterminate_holo4 = 2130838003;
		public static final int myholoapptheme_progressbar_indeterminate_holo5 = 2130838004;
		public static final int myholoapptheme_progressbar_indeterminate_holo6 = 2130838005;
		public static final int myholoapptheme_progressbar_indeterminate_holo7 = 2130838006;
		public static final int myholoapptheme_progressbar_indeterminate_holo8 = 2130838007;
		public static final int myholoapptheme_rate_star_small_half_holo_light = 2130838008;
		public static final int myholoapptheme_rate_star_small_off_holo_light = 2130838009;
		public static final int myholoapptheme_rate_star_small_on_holo_light = 2130838010;
		public static final int myholoapptheme_ratingbar_full_empty_holo_light = 2130838011;
		public static final int myholoapptheme_ratingbar_full_filled_holo_light = 2130838012;
		public static final int myholoapptheme_ratingbar_full_holo_light = 2130838013;
		public static final int myholoapptheme_ratingbar_small_holo_light = 2130838014;
		public static final int myholoapptheme_spinner_background_holo_light = 2130838015;
		public static final int myholoapptheme_spinner_default_holo_light = 2130838016;
		public static final int myholoapptheme_spinner_disabled_holo_light = 2130838017;
		public static final int myholoapptheme_spinner_focused_holo_light = 2130838018;
		public static final int myholoapptheme_spinner_pressed_holo_light = 2130838019;
		public static final int myholoapptheme_text_select_handle_left = 2130838020;
		public static final int myholoapptheme_text_select_handle_middle = 2130838021;
		public static final int myholoapptheme_text_select_handle_right = 2130838022;
		public static final int myholoapptheme_textfield_activated_holo_light = 2130838023;
		public static final int myholoapptheme_textfield_default_holo_light = 2130838024;
		public static final int myholoapptheme_textfield_disabled_focused_holo_light = 2130838025;
		public static final int myholoapptheme_textfield_disabled_holo_light = 2130838026;
		public static final int myholoapptheme_textfield_focused_holo_light = 2130838027;
		public static final int nativelist_item_style = 2130838028;
		public static final int navigation_cancel = 2130838029;
		public static final int network_place_icon = 2130838030;
		public static final int nine = 2130838031;
		public static final int office_background = 2130838033;
		public static final int on_wire = 2130838034;
		public static final int one = 2130838035;
		public static final int pending_invitation_icon = 2130838036;
		public static final int photo_video_preview = 2130838037;
		public static final int play_audio_indicator = 2130838038;
		public static final int primitive_table_style = 2130838039;
		public static final int primitive_tablerow_style = 2130838040;
		public static final int primitive_textview_style = 2130838041;
		public static final int progress_bg_actionbarstyle = 2130838042;
		public static final int progress_horizontal_actionbarstyle = 2130838043;
		public static final int progress_primary_actionbarstyle = 2130838044;
		public static final int progress_secondary_actionbarstyle = 2130838045;
		public static final int rating_important = 2130838046;
		public static final int rating_not_important = 2130838047;
		public static final int recipient_choose_item_pressed = 2130838049;
		public static final int recipient_choose_style = 2130838050;
		public static final int sdcard_icon = 2130838052;
		public static final int search_emails_icon = 2130838053;
		public static final int selectable_background_actionbarstyle = 2130838054;
		public static final int send_all = 2130838055;
		public static final int separator = 2130838056;
		public static final int set_edittext_green = 2130838057;
		public static final int set_edittext_yellow = 2130838058;
		public static final int seven = 2130838059;
		public static final int shape_inner = 2130838060;
		public static final int shape_outer = 2130838061;
		public static final int shortcuts_icon = 2130838063;
		public static final int six = 2130838064;
		public static final int spinner_ab_default_actionbarstyle = 2130838065;
		public static final int spinner_ab_disabled_actionbarstyle = 2130838066;
		public static final int spinner_ab_focused_actionbarstyle = 2130838067;
		public static final int spinner_ab_pressed_actionbarstyle = 2130838068;
		public static final int spinner_background_ab_actionbarstyle = 2130838069;
		public static final int splash = 2130838070;
		public static final int start_export_sync_contacts = 2130838071;
		public static final int start_import_sync_contacts = 2130838072;
		public static final int startup_buttons_style = 2130838073;
		public static final int style_table_container = 2130838074;
		public static final int system_file_icon = 2130838075;
		public static final int tab_indicator_ab_actionbarstyle = 2130838076;
		public static final int tab_selected_actionbarstyle = 2130838077;
		public static final int tab_selected_focused_actionbarstyle = 2130838078;
		public static final int tab_selected_pressed_actionbarstyle = 2130838079;
		public static final int tab_unselected_actionbarstyle = 2130838080;
		public static final int tab_unselected_focused_actionbarstyle = 2130838081;
		public static final int tab_unselected_pressed_actionbarstyle = 2130838082;
		public static final int ten = 2130838083;
		public static final int text_file_icon = 2130838084;
		public static final int text_selected = 2130838085;
		public static final int textfield_activated_holo_blue = 2130838086;
		public static final int textfield_activated_holo_green = 2130838087;
		public static final int textfield_activated_holo_yellow = 2130838088;
		public static final int textfield_default_holo_blue = 2130838089;
		public static final int textfield_default_holo_green = 2130838090;
		public static final int textfield_default_holo_yellow = 2130838091;
		public static final int textfield_disabled_focused_holo_blue = 2130838092;
		public static final int textfield_disabled_focused_holo_green = 2130838093;
		public static final int textfield_disabled_focused_holo_yellow = 2130838094;
		public static final int textfield_disabled_holo_blue = 2130838095;
		public static final int textfield_disabled_holo_green = 2130838096;
		public static final int textfield_disabled_holo_yellow = 2130838097;
		public static final int textfield_focused_holo_blue = 2130838098;
		public static final int textfield_focused_holo_green = 2130838099;
		public static final int textfield_focused_holo_yellow = 2130838100;
		public static final int three = 2130838102;
		public static final int thumb_bookmark_widget_folder_holo = 2130838103;
		public static final int token_background = 2130838105;
		public static final int transp_pixel = 2130838106;
		public static final int two = 2130838107;
		public static final int unknown_document_icon = 2130838108;
		public static final int user_cancelled = 2130838109;
		public static final int video_file_icon = 2130838111;
		public static final int video_play_indicator = 2130838112;
		public static final int view_outline_hollow_blue = 2130838113;
		public static final int wireless_icon = 2130838114;
	}

	public static final class dimen {
		public static final int Alpha_Height = 2131361792;
		public static final int Alpha_Padding = 2131361793;
		public static final int Alpha_Width = 2131361794;
		public static final int Already_User_Text_Size = 2131361795;
		public static final int Button_Corner = 2131361796;
		public static final int Button_Padding = 2131361797;
		public static final int Button_Type_0_Height = 2131361798;
		public static final int Button_Type_0_Width = 2131361799;
		public static final int Button_Type_1_Height = 2131361800;
		public static final int Button_Type_1_Width = 2131361801;
		public static final int Button_Type_2_Height = 2131361802;
		public static final int Button_Type_2_Width = 2131361803;
		public static final int Button_Type_3_Height = 2131361804;
		public static final int Button_Type_3_Width = 2131361805;
		public static final int Button_Type_4_Height = 2131361806;
		public static final int Button_Type_4_Width = 2131361807;
		public static final int Character_Height = 2131361808;
		public static final int Character_Padding = 2131361809;
		public static final int Character_Width = 2131361810;
		public static final int Create_Account_Button_Size = 2131361811;
		public static final int Display_Height = 2131361812;
		public static final int Display_Width = 2131361813;
		public static final int Exponent_Height = 2131361814;
		public static final int Exponent_Padding = 2131361815;
		public static final int Exponent_Width = 2131361816;
		public static final int Focused_Stroke = 2131361817;
		public static final int Indicator_Height = 2131361818;
		public static final int Indicator_Padding = 2131361819;
		public static final int Indicator_Width = 2131361820;
		public static final int Normal_Stroke = 2131361821;
		public static final int Not_Register_Text_Size = 2131361822;
		public static final int Pressed_Stroke = 2131361823;
		public static final int Printout_Corner = 2131361824;
		public static final int Printout_Margin = 2131361825;
		public static final int Printout_Padding = 2131361826;
		public static final int Printout_Stroke = 2131361827;
		public static final int Printout_Textsize = 2131361828;
		public static final int Rounded_Frame_Inner_Padding = 2131361829;
		public static final int Rounded_Frame_Outer_Padding = 2131361830;
		public static final int Rounded_Frame_Radius = 2131361831;
		public static final int Seperator_Height = 2131361832;
		public static final int Seperator_Width = 2131361833;
		public static final int Setup_Connection_Button_Size = 2131361834;
		public static final int default_circle_indicator_radius = 2131361842;
		public static final int default_circle_indicator_stroke_width = 2131361843;
		public static final int grid_menu_item_badge_margin = 2131361835;
		public static final int grid_menu_item_badge_padding_horizontal = 2131361836;
		public static final int grid_menu_item_badge_padding_vertical = 2131361837;
		public static final int grid_menu_item_image_padding = 2131361838;
		public static final int grid_menu_item_padding = 2131361839;
		public static final int grid_menu_page_indicator_padding = 2131361840;
	}

	public static final class color {
		public static final int Button_Backround = 2131623936;
		public static final int Button_Type_0_Dark = 2131623937;
		public static final int Button_Type_0_Light = 2131623938;
		public static final int Button_Type_0_Text = 2131623939;
		public static final int Button_Type_1_Dark = 2131623940;
		public static final int Button_Type_1_Light = 2131623941;
		public static final int Button_Type_1_Text = 2131623942;
		public static final int Button_Type_2_Dark = 2131623943;
		public static final int Button_Type_2_Light = 2131623944;
		public static final int Button_Type_2_Text = 2131623945;
		public static final int Button_Type_3_Dark = 2131623946;
		public static final int Button_Type_3_Light = 2131623947;
		public static final int Button_Type_3_Text = 2131623948;
		public static final int Button_Type_4_Dark = 2131623949;
		public static final int Button_Type_4_Light = 2131623950;
		public static final int Button_Type_4_Text = 2131623951;
		public static final int Button_Type_5_Dark = 2131623952;
		public static final int Button_Type_5_Light = 2131623953;
		public static final int Button_Type_5_Text = 2131623954;
		public static final int Button_Type_6_Dark = 2131623955;
		public static final int Button_Type_6_Light = 2131623956;
		public static final int Button_Type_6_Text = 2131623957;
		public static final int Display_Backround = 2131623958;
		public static final int Focused_Stroke = 2131623959;
		public static final int Frame_Background = 2131623960;
		public static final int Normal_Stroke = 2131623961;
		public static final int Pressed_Stroke = 2131623962;
		public static final int Printout_Light = 2131623963;
		public static final int Printout_Stroke = 2131623964;
		public static final int Printout_Text = 2131623965;
		public static final int attachment_filesize_color = 2131623985;
		public static final int bg_tran = 2131623987;
		public static final int black = 2131623988;
		public static final int black_50 = 2131623989;
		public static final int black_70 = 2131623990;
		public static final int black_95 = 2131623991;
		public static final int blue = 2131623992;
		public static final int bright_green = 2131623993;
		public static final int calendar_current_day_cell_text_color = 2131623995;
		public static final int calendar_current_month_day_cell_text_color = 2131623996;
		public static final int calendar_day_with_event_cell_text_color = 2131624000;
		public static final int calendar_headers_cell_text_color = 2131624007;
		public static final int calendar_month_cell_text_color = 2131624010;
		public static final int calendar_not_current_month_day_cell_text_color = 2131624012;
		public static final int calendar_saturday_day_cell_text_color = 2131624014;
		public static final int calendar_sunday_day_cell_text_color = 2131624015;
		public static final int common_action_bar_splitter = 2131624019;
		public static final int common_signin_btn_dark_text_default = 2131624020;
		public static final int common_signin_btn_dark_text_disabled = 2131624021;
		public static final int common_signin_btn_dark_text_focused = 2131624022;
		public static final int common_signin_btn_dark_text_pressed = 2131624023;
		public static final int common_signin_btn_default_background = 2131624024;
		public static final int common_signin_btn_light_text_default = 2131624025;
		public static final int common_signin_btn_light_text_disabled = 2131624026;
		public static final int common_signin_btn_light_text_focused = 2131624027;
		public static final int common_signin_btn_light_text_pressed = 2131624028;
		public static final int common_signin_btn_text_dark = 2131624099;
		public static final int common_signin_btn_text_light = 2131624100;
		public static final int dark_blue = 2131624030;
		public static final int dark_grey = 2131624031;
		public static final int default_circle_indicator_fill_color = 2131624036;
		public static final int default_circle_indicator_page_color = 2131624037;
		public static final int default_circle_indicator_stroke_color = 2131624038;
		public static final int extra_light_grey = 2131624043;
		public static final int green = 2131624044;
		public static final int grey = 2131624045;
		public static final int item_focused_highlight = 2131624046;
		public static final int item_normal_highlight = 2131624047;
		public static final int item_pressed_highlight = 2131624048;
		public static final int item_selected_highlight = 2131624049;
		public static final int item_text_color = 2131624050;
		public static final int light_blue = 2131624051;
		public static final int light_green = 2131624052;
		public static final int light_grey = 2131624053;
		public static final int light_white = 2131624054;
		public static final int myholoapptheme_color = 2131624073;
		public static final int text_color = 2131624085;
		public static final int titlebackgroundcolor = 2131624086;
		public static final int transparent = 2131624088;
		public static final int ultra_dark_grey = 2131624089;
		public static final int ultra_light_grey = 2131624090;
		public static final int white = 2131624095;
		public static final int white_50 = 2131624096;
		public static final int white_70 = 2131624097;
		public static final int white_95 = 2131624098;
	}

	public static final class bool {
		public static final int default_circle_indicator_centered = 2131558400;
		public static final int default_circle_indicator_snap = 2131558401;
	}

	public static final class attr {
		public static final int TEXT_FONT_SIZE_XTRA_BIG = 0x7f010003;
		public static final int TEXT_FONT_SIZE_BIG = 0x7f010000;
		public static final int TEXT_FONT_SIZE_NORMAL = 0x7f010001;
		public static final int TEXT_FONT_SIZE_SMALL = 0x7f010002;
		public static final int TEXT_FONT_SIZE_XTRA_SMALL = 0x7f010004;
		public static final int badge = 2130771984;
		public static final int cacheImage = 2130771981;
		public static final int centered = 2130771973;
		public static final int circleCrop = 2130771988;
		public static final int endRange = 2130771990;
		public static final int fillColor = 2130771974;
		public static final int floatLabelSidePadding = 2130771983;
		public static final int floatLabelTextAppearance = 2130771982;
		public static final int imageAspectRatio = 2130771987;
		public static final int imageAspectRatioAdjust = 2130771986;
		public static final int maxValue = 2130771992;
		public static final int pageColor = 2130771975;
		public static final int pstsDividerColor = 2130771996;
		public static final int pstsDividerPadding = 2130771999;
		public static final int pstsIndicatorColor = 2130771994;
		public static final int pstsIndicatorHeight = 2130771997;
		public static final int pstsScrollOffset = 2130772001;
		public static final int pstsShouldExpand = 2130772003;
		public static final int pstsTabBackground = 2130772002;
		public static final int pstsTabPaddingLeftRight = 2130772000;
		public static final int pstsTextAllCaps = 2130772004;
		public static final int pstsUnderlineColor = 2130771995;
		public static final int pstsUnderlineHeight = 2130771998;
		public static final int radius = 2130771976;
		public static final int showBadge = 2130771985;
		public static final int snap = 2130771977;
		public static final int startRange = 2130771989;
		public static final int step = 2130771991;
		public static final int strokeColor = 2130771978;
		public static final int strokeWidth = 2130771979;
		public static final int validator = 2130771980;
		public static final int wrap = 2130771993;
	}

	public static final class array {
		public static final int views_array            = 0x7f090000;
		public static final int alphabetArray          = 0x7f090001;
		public static final int file_types             = 0x7f09000a;

		public static final int settings_pref_advanced_messages_items =  0x7f09001b;
		public static final int settings_pref_advanced_messages_values =  0x7f09001c;

		public static final int settings_pref_title_files_time_items =  0x7f09001d;
		public static final int settings_pref_title_files_time_values =  0x7f09001e;

		public static final int settings_pref_title_general_font_size_items =  0x7f09001f;
		public static final int settings_pref_title_general_font_size_values =  0x7f090020;

		public static final int settings_pref_title_general_menu_style_items =  0x7f090021;
		public static final int settings_pref_title_general_menu_style_values =  0x7f090022;
		
		public static final int smartoffice_create_file_supported_types =  0x7f090023;
		public static final int states =  0x7f090024;

	}

	public static final class animator {
		public static final int slide_in_left = 2131034112;
		public static final int slide_in_right = 2131034113;
		public static final int slide_out_left = 2131034114;
		public static final int slide_out_right = 2131034115;
	}

	public static final class anim {
		public static final int slide_in = 2130968576;
	}

}
