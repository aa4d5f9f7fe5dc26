package gr.selvoro.citrongo.enterprise.client.basic.core.storage.fipssupport;

public final class R {

	public static final class layout {

		public static final int abs_secure_browser_custom_view = 0x7f030000;

		public static final int activity_app_zone = 0x7f030003;

		public static final int activity_dialog = 0x7f030005;

		public static final int activity_startup_wizard = 0x7f03000d;

		public static final int add_bookmark = 0x7f030011;

		public static final int application_unloock_dialog = 0x7f030015;

		public static final int appzone_about = 0x7f030016;

		public static final int bookmarksfragment = 0x7f030018;

		public static final int calendar = 0x7f030019;

		public static final int calendar_event_short_details_view = 0x7f03001b;

		public static final int calendar_placeholder = 0x7f03001c;

		public static final int calendar_scrolling = 0x7f03001d;

		public static final int change_passphrase_dialog = 0x7f030022;

		public static final int change_password_dialog = 0x7f030023;

		public static final int change_password_response = 0x7f030024;

		public static final int check_passphrase = 0x7f030026;

		public static final int child_item = 0x7f030027;

		public static final int contact_token = 0x7f030029;

		public static final int dashborad_layout = 0x7f03002a;

		public static final int default_config_update_screen = 0x7f03002d;

		public static final int default_first_time_setup_wizard = 0x7f03002e;

		public static final int demo_startup_wizard = 0x7f03002f;

		public static final int demo_startup_wizard_page_0_terms = 0x7f030030;

		public static final int demo_startup_wizard_page_1_login_signup = 0x7f030031;

		public static final int demo_startup_wizard_page_1_select = 0x7f030032;

		public static final int demo_startup_wizard_page_2_login = 0x7f030033;

		public static final int demo_startup_wizard_page_3_demo = 0x7f030034;

		public static final int demo_startup_wizard_page_4_company = 0x7f030035;

		public static final int enter_certificate = 0x7f03003b;

		public static final int file_preview_activity = 0x7f030041;

		public static final int fragment_dialog_feedback = 0x7f030043;

		public static final int fragment_dialog_rating = 0x7f030044;

		public static final int fragment_gallery_album = 0x7f030045;

		public static final int fragment_gallery_picker = 0x7f030046;

		public static final int fragment_progress_list = 0x7f03004d;

		public static final int fragment_wizard_about = 0x7f030051;

		public static final int fragment_wizard_create_company = 0x7f030052;

		public static final int fragment_wizard_login = 0x7f030053;

		public static final int fragment_wizard_login_signup = 0x7f030054;

		public static final int fragment_wizard_terms = 0x7f030055;

		public static final int gallery_album_row = 0x7f030056;

		public static final int gallery_container = 0x7f030057;

		public static final int gallery_picker = 0x7f030058;

		public static final int gallery_picker_row = 0x7f030059;

		public static final int grid_bookmark_images = 0x7f03005a;

		public static final int historyfragment = 0x7f030060;

		public static final int iris_button_group = 0x7f030067;

		public static final int iris_button_group_item_separator = 0x7f030068;

		public static final int iris_image_button = 0x7f030069;

		public static final int iris_menu_grid = 0x7f03006a;

		public static final int iris_menu_grid_item = 0x7f03006b;

		public static final int iris_menu_list = 0x7f03006c;

		public static final int iris_menu_list_item = 0x7f03006d;

		public static final int js_prompt = 0x7f03006e;

		public static final int linearlist_view_item = 0x7f03006f;

		public static final int list_item_appzone_current = 0x7f030071;

		public static final int list_view = 0x7f030072;

		public static final int list_view_with_headers = 0x7f030073;

		public static final int login_screen = 0x7f030074;

		public static final int login_screen_secure_browser = 0x7f030075;

		public static final int mainscreen_placeholder = 0x7f030078;

		public static final int media_player = 0x7f030079;

		public static final int native_page_camera_capture = 0x7f03007d;

		public static final int native_page_cloud_folders_file_details = 0x7f03007e;

		public static final int native_page_compose_address_autocomplete = 0x7f03007f;

		public static final int native_page_compose_insert_recipient_choose_email = 0x7f030080;

		public static final int native_page_contact_actions_from_details = 0x7f030081;

		public static final int native_page_contact_details_actions = 0x7f030082;

		public static final int native_page_contacts_details = 0x7f030083;

		public static final int native_page_contacts_edit = 0x7f030084;

		public static final int native_page_contacts_list = 0x7f030085;

		public static final int native_page_contacts_list_row = 0x7f030086;

		public static final int native_page_email_compose = 0x7f030087;

		public static final int native_page_email_compose_attachment = 0x7f030088;

		public static final int native_page_email_details = 0x7f030089;

		public static final int native_page_email_details_attachment_row = 0x7f03008a;

		public static final int native_page_email_details_attachments = 0x7f03008b;

		public static final int native_page_email_list = 0x7f03008c;

		public static final int native_page_email_list_row = 0x7f03008d;

		public static final int native_page_emailfolders_list = 0x7f03008e;

		public static final int native_page_emailfolders_list_row = 0x7f03008f;

		public static final int native_page_file_uploads_progress = 0x7f030090;

		public static final int native_page_file_uploads_progress_list_row = 0x7f030091;

		public static final int native_page_fileandfolders_addedit = 0x7f030092;

		public static final int native_page_fileandfolders_content_list = 0x7f030093;

		public static final int native_page_fileandfolders_contents_list_row_file = 0x7f030094;

		public static final int native_page_fileandfolders_contents_list_row_folder = 0x7f030095;

		public static final int native_page_fileandfolders_file_details = 0x7f030096;

		public static final int native_page_fileandfolders_list_row = 0x7f030097;

		public static final int native_page_fileandfolders_main_page = 0x7f030098;

		public static final int native_page_fileandfolders_rename = 0x7f030099;

		public static final int native_page_filesandfolders_network_list_row = 0x7f03009a;

		public static final int native_page_list = 0x7f03009b;

		public static final int native_page_pending_item_info = 0x7f03009c;

		public static final int native_page_pending_items_list_row = 0x7f03009d;

		public static final int native_page_security_settings_main = 0x7f03009e;

		public static final int native_page_shared_filesandfolders_list = 0x7f03009f;

		public static final int native_page_shared_filesandfolders_networklist = 0x7f0300a0;

		public static final int native_page_task_create = 0x7f0300a1;

		public static final int native_page_task_details = 0x7f0300a2;

		public static final int native_page_task_folder_list = 0x7f0300a3;

		public static final int native_page_task_folders_list_row = 0x7f0300a4;

		public static final int native_page_task_list = 0x7f0300a5;

		public static final int native_page_task_list_row = 0x7f0300a6;

		public static final int navigation_browser = 0x7f0300a7;

		public static final int new_smartoffice_doc = 0x7f0300a8;

		public static final int pref_number_picker = 0x7f0300ab;

		public static final int preference_icon = 0x7f0300ac;

		public static final int primitive_camerapicker_control = 0x7f0300ad;

		public static final int primitive_local_file_select_control = 0x7f0300ae;

		public static final int primitive_lookup_control = 0x7f0300af;

		public static final int primitive_timepicker_control = 0x7f0300b0;

		public static final int profile_configuration_circule_progress_layout = 0x7f0300b1;

		public static final int profile_configuration_circule_row = 0x7f0300b2;

		public static final int pulltorefresh_fragment = 0x7f0300b3;

		public static final int reenter_password_activity = 0x7f0300b4;

		public static final int securebrowsing_main_page = 0x7f0300bb;

		public static final int set_password = 0x7f0300bc;

		public static final int setup_wizard = 0x7f0300bd;

		public static final int show_bookmarks = 0x7f0300bf;

		public static final int show_browser_history = 0x7f0300c0;

		public static final int simple_alert_dialog = 0x7f0300c1;

		public static final int simple_confirm_dialog = 0x7f0300c2;

		public static final int simple_spinner_item_style = 0x7f0300c3;

		public static final int spinner_item_layout = 0x7f0300c5;

		public static final int spinner_text_layout = 0x7f0300c6;

		public static final int startup = 0x7f0300c8;

		public static final int sync_export_device_contacts = 0x7f0300c9;

		public static final int sync_import_device_contacts = 0x7f0300ca;

		public static final int time_date_picker_dialog_layout = 0x7f0300cb;

		public static final int token_password = 0x7f0300cc;

		public static final int video_enabled_webview = 0x7f0300ce;

		public static final int video_enabled_webview_loading_screen = 0x7f0300cf;

		public static final int vm_screen_container = 0x7f0300d0;

		public static final int web_preview_page = 0x7f0300d1;

		public static final int webpage_navigation = 0x7f0300d2;

		public static final int welcome_screen = 0x7f0300d4;

		public static final int whitelabel_no_available_app = 0x7f0300d5;

	}

	public static final class string {

		public static final int SETTINGS_RESTART_REQUIRED_FOR_CHANGES_TO_TAKE_EFFECT;

		public static final int settings_pref_debug_control_fips_mode_title_disable;

		public static final int settings_pref_debug_control_fips_mode_title_enable;

		public static final int settings_pref_debug_control_fips_native_debug_disabling;

		public static final int settings_pref_debug_control_fips_native_debug_enabling;

		public static final int settings_pref_debug_control_fips_native_debug_title_disable;

		public static final int settings_pref_debug_control_fips_native_debug_title_enable;

		public static final int settings_pref_title_live_pending_uploads = 0x7f080406;

		public static final int settings_pref_title_messages = 0x7f080407;

		public static final int settings_pref_title_messages_limit = 0x7f080408;

		public static final int settings_pref_title_security = 0x7f080409;

		public static final int settings_pref_title_security_erase_data = 0x7f08040a;

		public static final int settings_pref_title_security_erase_data_confirmation = 0x7f08040b;

		public static final int settings_pref_title_security_erase_data_progress_dialog = 0x7f08040c;

		public static final int settings_pref_title_security_passcode_checkbox = 0x7f08040d;

		public static final int settings_pref_title_security_passcode_text = 0x7f08040e;

		public static final int settings_pref_title_security_password_checkbox = 0x7f08040f;

		public static final int settings_pref_title_security_password_text = 0x7f080410;

		public static final int settings_pref_title_security_provider = 0x7f080411;

		public static final int settings_pref_title_security_restart_required = 0x7f080412;

		public static final int settings_pref_title_sync = 0x7f080413;

		public static final int settings_pref_title_sync_days_sync = 0x7f080414;

		public static final int settings_pref_title_sync_future_calendar = 0x7f080415;

		public static final int settings_pref_title_sync_num_sync = 0x7f080416;

		public static final int settings_pref_title_sync_past_calendar = 0x7f080417;

		public static final int settings_pref_title_sync_past_messages = 0x7f080418;

		public static final int settings_pref_title_workspace = 0x7f080419;

		public static final int settings_remove_contacts = 0x7f08041a;

		public static final int settings_remove_contacts_confirm = 0x7f08041b;

		public static final int settings_remove_contacts_error = 0x7f08041c;

		public static final int settings_security_provider_category_title = 0x7f08041d;

		public static final int shareCard = 0x7f08041e;

		public static final int sms = 0x7f080427;

		public static final int sync_settings_page = 0x7f08042a;

		public static final int unencrypted_client_not_supported = 0x7f08043d;

		public static final int unexpected_server_response = 0x7f08043e;

		public static final int unknown_error = 0x7f08043f;

		public static final int uploads_canceled = 0x7f080440;

		public static final int uploads_completed = 0x7f080441;

		public static final int uploads_failed_to_be_sent = 0x7f080442;

		public static final int uploads_progress = 0x7f080443;

		public static final int uploads_queue = 0x7f080444;

		public static final int uploads_running = 0x7f080445;

		public static final int uploads_sending_progress = 0x7f080446;

		public static final int uploads_stall = 0x7f080447;

		public static final int uploads_waiting = 0x7f080448;

		public static final int uploads_waiting_for_dependencies = 0x7f080449;

		public static final int webview_media_file_loading = 0x7f08044e;

		public static final int wizard_about_page_url = 0x7f080456;

		public static final int wizard_accept_terms = 0x7f080457;

		public static final int wizard_button_create_account = 0x7f080458;

		public static final int wizard_button_go = 0x7f080459;

		public static final int wizard_button_like = 0x7f08045a;

		public static final int wizard_button_submit = 0x7f08045b;

		public static final int wizard_checkbox_appzone = 0x7f08045c;

		public static final int wizard_domain = 0x7f08045d;

		public static final int wizard_domain_hint = 0x7f08045e;

		public static final int wizard_email = 0x7f08045f;

		public static final int wizard_email_hint = 0x7f080460;

		public static final int wizard_error_domain = 0x7f080461;

		public static final int wizard_error_domain_unavailable = 0x7f080462;

		public static final int wizard_error_email = 0x7f080463;

		public static final int wizard_error_name = 0x7f080464;

		public static final int wizard_error_password = 0x7f080465;

		public static final int wizard_error_phone = 0x7f080466;

		public static final int wizard_error_username = 0x7f080467;

		public static final int wizard_errors = 0x7f080468;

		public static final int wizard_first_name = 0x7f080469;

		public static final int wizard_first_name_hint = 0x7f08046a;

		public static final int wizard_last_name = 0x7f08046b;

		public static final int wizard_last_name_hint = 0x7f08046c;

		public static final int wizard_password = 0x7f08046d;

		public static final int wizard_password_hint = 0x7f08046e;

		public static final int wizard_phone = 0x7f08046f;

		public static final int wizard_phone_hint = 0x7f080470;

		public static final int wizard_terms_page_url = 0x7f080471;

		public static final int wizard_title_login = 0x7f080472;

		public static final int wizard_title_relogin = 0x7f080473;

		public static final int wizard_title_signup = 0x7f080474;

		public static final int wizard_title_terms = 0x7f080475;

		public static final int wizard_username = 0x7f080476;

		public static final int wizard_username_hint = 0x7f080477;

		static {
			SETTINGS_RESTART_REQUIRED_FOR_CHANGES_TO_TAKE_EFFECT = 0x7f08018f;
			settings_pref_debug_control_fips_mode_title_disable = 0x7f0803b5;
			settings_pref_debug_control_fips_mode_title_enable = 0x7f0803b6;
			settings_pref_debug_control_fips_native_debug_disabling = 0x7f0803b7;
			settings_pref_debug_control_fips_native_debug_enabling = 0x7f0803b8;
			settings_pref_debug_control_fips_native_debug_title_disable = 0x7f0803ba;
			settings_pref_debug_control_fips_native_debug_title_enable = 0x7f0803bb;
		}

	}

	public static final class raw {

		public static final int badge_notification_sound = 0x7f070000;

		public static final int configuration = 0x7f070002;

		public static final int custom_configuration_options = 0x7f070003;

		public static final int customdatabases = 0x7f070004;

		public static final int gtm_analytics = 0x7f070005;

		public static final int htmlhostwrap = 0x7f070006;

		public static final int htmlhostwrap_iob = 0x7f070007;

		public static final int htmlhostwrap_ssl = 0x7f070008;

		public static final int htmlhostwrap_ssl_iob = 0x7f070009;

		public static final int htmlhostwrapdummy = 0x7f07000a;

		public static final int htmlhostwrapnostyle = 0x7f07000b;

		public static final int htmlhostwrapnostyle_iob = 0x7f07000c;

		public static final int htmlhostwrapnostyle_ssl = 0x7f07000d;

		public static final int htmlhostwrapnostyle_ssl_iob = 0x7f07000e;

		public static final int htmlpages = 0x7f07000f;

		public static final int keystore = 0x7f070010;

		public static final int localhost = 0x7f070011;

		public static final int localhostkeystore = 0x7f070012;

		public static final int pendingitemspage = 0x7f070013;

		public static final int resources = 0x7f070014;

		public static final int securitysettingsspage = 0x7f070015;

		public static final int settingsspage = 0x7f070016;

		public static final int welcome_msg = 0x7f070017;

		public static final int welcome_msg_bb = 0x7f070018;

		public static final int welcome_msg_estee = 0x7f070019;
	}

	public static final class plurals {

		public static final int notif_count_emails = 0x7f100007;

		public static final int notif_count_group_messages = 0x7f100008;

		public static final int notif_count_personal_messages = 0x7f100009;
	}

	public static final class integer {

		public static final int default_circle_indicator_orientation = 0x7f0b0006;

		public static final int google_play_services_version = 0x7f0b0008;

		public static final int grid_menu_columns = 0x7f0b0000;

		public static final int grid_menu_rows = 0x7f0b0001;
	}

	public static final class menu {

		public static final int activity_app_zone = 0x7f110000;

		public static final int attachments_actions = 0x7f110001;

		public static final int gallery_picker = 0x7f11000e;

		public static final int go_fragment_menu = 0x7f11000f;

		public static final int pending_items = 0x7f110018;

		public static final int pending_items_for_app_zone = 0x7f110019;

		public static final int secure_browser_info_tablet = 0x7f11001a;

		public static final int secure_navigation = 0x7f11001b;

		public static final int upload_items = 0x7f11001c;
	}

	public static final class id {

		public static final int ButtonGroupItemSeparator = 0x7f0f0210;

		public static final int CertificateDialogButtonCancel = 0x7f0f0102;

		public static final int CertificateDialogButtonGroup = 0x7f0f0076;

		public static final int CertificateDialogButtonOk = 0x7f0f0101;

		public static final int CertificateDialogFrame = 0x7f0f0070;

		public static final int CertificateDialogHeaderGroup = 0x7f0f0071;

		public static final int CertificateDialogInputGroup = 0x7f0f00ff;

		public static final int CertificateDialogPasswordEntryText = 0x7f0f0100;

		public static final int CertificateDialogPrompt = 0x7f0f00fe;

		public static final int Create_Company_Credentials = 0x7f0f00c9;

		public static final int DataAlert = 0x7f0f0331;

		public static final int DateCreatedTextView = 0x7f0f0327;

		public static final int DateCreatedValueTextView = 0x7f0f0328;

		public static final int DemoBackButton = 0x7f0f00c7;

		public static final int DemoNextButton = 0x7f0f00c8;

		public static final int Demo_ImagePage = 0x7f0f00c5;

		public static final int Demo_Page = 0x7f0f00c4;

		public static final int DetailsTextView = 0x7f0f032b;

		public static final int DetailsValueTextView = 0x7f0f032c;

		public static final int FirstPage_UserOrDemo = 0x7f0f00be;

		public static final int FirstTimeSetup_ServerNamePage = 0x7f0f00a5;

		public static final int FirstTimeSetup_ServerNamePage_ExtraText = 0x7f0f00b1;

		public static final int FirstTimeSetup_ServerNamePage_Password = 0x7f0f00ae;

		public static final int FirstTimeSetup_ServerNamePage_PasswordInputGroup = 0x7f0f00ac;

		public static final int FirstTimeSetup_ServerNamePage_ServerName = 0x7f0f00a8;

		public static final int FirstTimeSetup_ServerNamePage_ServerNameInputGroup = 0x7f0f00a6;

		public static final int FirstTimeSetup_ServerNamePage_UserName = 0x7f0f00ab;

		public static final int FirstTimeSetup_ServerNamePage_UserNameInputGroup = 0x7f0f00a9;

		public static final int FirstTimeSetup_TermsofUsePage = 0x7f0f00a0;

		public static final int IrisButtonGroupContainer = 0x7f0f020f;

		public static final int IrisButtonGroupContainerOuter = 0x7f0f020e;

		public static final int IrisImageButtonIcon = 0x7f0f0211;

		public static final int IrisImageButtonText = 0x7f0f0212;

		public static final int MainPageLinearLayoutContainer = 0x7f0f0230;

		public static final int MainPageScrollViewContainer = 0x7f0f022f;

		public static final int PasswordResponseChangedTooEarly = 0x7f0f0075;

		public static final int PasswordResponseDialogButtonOk = 0x7f0f0077;

		public static final int PasswordResponseFailed = 0x7f0f0072;

		public static final int PasswordResponseNotStrongEnough = 0x7f0f0074;

		public static final int PasswordResponseSuccess = 0x7f0f0073;

		public static final int ProgressBar = 0x7f0f03df;

		public static final int ReenterPasswordDialogButtonOk = 0x7f0f03bb;

		public static final int ReenterPasswordDialogFrame = 0x7f0f03b5;

		public static final int ReenterPasswordDialogHeaderGroup = 0x7f0f03b6;

		public static final int ReenterPasswordDialogImage = 0x7f0f03b7;

		public static final int ReenterPasswordDialogInputGroup = 0x7f0f03b9;

		public static final int ReenterPasswordDialogPasswordEntryText = 0x7f0f03ba;

		public static final int ReenterPasswordDialogPrompt = 0x7f0f03b8;

		public static final int RetryAttemptsTextView = 0x7f0f0329;

		public static final int RetryAttemptsValueTextView = 0x7f0f032a;

		public static final int RootFrameLayout = 0x7f0f0421;

		public static final int ServerErrorTextView = 0x7f0f032d;

		public static final int ServerErrorValueTextView = 0x7f0f032e;

		public static final int SetupWizardScreenContainer = 0x7f0f009c;

		public static final int SimpleAlertDialogBodyText = 0x7f0f03ea;

		public static final int SimpleAlertDialogButtonGroup = 0x7f0f03eb;

		public static final int SimpleAlertDialogButtonOK = 0x7f0f03ec;

		public static final int SimpleAlertDialogFrame = 0x7f0f03e7;

		public static final int SimpleAlertDialogImage = 0x7f0f03e8;

		public static final int SimpleAlertDialogScrollView = 0x7f0f03e9;

		public static final int SimpleConfirmDialogBodyText = 0x7f0f03f0;

		public static final int SimpleConfirmDialogButtonGroup = 0x7f0f03f1;

		public static final int SimpleConfirmDialogButtonNO = 0x7f0f03f3;

		public static final int SimpleConfirmDialogButtonYES = 0x7f0f03f2;

		public static final int SimpleConfirmDialogFrame = 0x7f0f03ed;

		public static final int SimpleConfirmDialogImage = 0x7f0f03ee;

		public static final int SimpleConfirmDialogScrollView = 0x7f0f03ef;

		public static final int SimpleUnlockApplicationDialogButtonUnlock = 0x7f0f0031;

		public static final int SimpleUnlockApplicationDialogPinEntryText = 0x7f0f0030;

		public static final int SimpleUnlockApplicationDialogPrompt = 0x7f0f002f;

		public static final int SimpleUnlockApplicationTextView = 0x7f0f002e;

		public static final int StartupWizardScreenContainer = 0x7f0f009d;

		public static final int TermsofUseText = 0x7f0f00a2;

		public static final int TokenDialogButtonGroup = 0x7f0f0416;

		public static final int TokenDialogButtonOk = 0x7f0f0417;

		public static final int TokenDialogHeaderGroup = 0x7f0f0412;

		public static final int TokenDialogInputGroup = 0x7f0f0414;

		public static final int TokenDialogPasswordEntryText = 0x7f0f0415;

		public static final int TokenDialogPrompt = 0x7f0f0413;

		public static final int VMScreen = 0x7f0f0423;

		public static final int VMScreenContainer = 0x7f0f0422;

		public static final int WaitingTextView = 0x7f0f032f;

		public static final int WaitingValueTextView = 0x7f0f0330;

		public static final int action = 0x7f0f00fc;

		public static final int action_attachemnt_download = 0x7f0f0434;

		public static final int action_attachemnt_download_and_edit = 0x7f0f0436;

		public static final int action_attachemnt_download_and_open = 0x7f0f0435;

		public static final int action_attachemnt_download_and_unzip = 0x7f0f0437;

		public static final int action_attachemnt_preview = 0x7f0f0433;

	}
}
