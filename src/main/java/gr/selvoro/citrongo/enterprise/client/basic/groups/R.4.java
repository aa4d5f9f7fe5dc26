package gr.selvoro.citrongo.enterprise.client.basic.groups;

public final class R {
    public static final class id {
        public static final int ButtonGroupItemSeparator = 2131690000;

        public static final int CertificateDialogButtonCancel = 2131689730;

        public static final int CertificateDialogButtonGroup = 2131689590;

        public static final int CertificateDialogButtonOk = 2131689729;

        public static final int CertificateDialogFrame = 2131689584;

        public static final int CertificateDialogHeaderGroup = 2131689585;

        public static final int CertificateDialogInputGroup = 2131689727;

        public static final int CertificateDialogPasswordEntryText = 2131689728;

        public static final int CertificateDialogPrompt = 2131689726;

        public static final int Create_Company_Credentials = 2131689673;

        public static final int DataAlert = 2131690289;

        public static final int DateCreatedTextView = 2131690279;

        public static final int DateCreatedValueTextView = 2131690280;

        public static final int DemoBackButton = 2131689671;

        public static final int DemoNextButton = 2131689672;

        public static final int Demo_ImagePage = 2131689669;

        public static final int Demo_Page = 2131689668;

        public static final int DetailsTextView = 2131690283;

        public static final int DetailsValueTextView = 2131690284;

        public static final int FirstPage_UserOrDemo = 2131689662;

        public static final int FirstTimeSetup_ServerNamePage = 2131689637;

        public static final int FirstTimeSetup_ServerNamePage_ExtraText = 2131689649;

        public static final int FirstTimeSetup_ServerNamePage_Password = 2131689646;

        public static final int FirstTimeSetup_ServerNamePage_PasswordInputGroup = 2131689644;

        public static final int FirstTimeSetup_ServerNamePage_ServerName = 2131689640;

        public static final int FirstTimeSetup_ServerNamePage_ServerNameInputGroup = 2131689638;

        public static final int FirstTimeSetup_ServerNamePage_UserName = 2131689643;

        public static final int FirstTimeSetup_ServerNamePage_UserNameInputGroup = 2131689641;

        public static final int FirstTimeSetup_TermsofUsePage = 2131689632;

        public static final int IrisButtonGroupContainer = 2131689999;

        public static final int IrisButtonGroupContainerOuter = 2131689998;

        public static final int IrisImageButtonIcon = 2131690001;

        public static final int IrisImageButtonText = 2131690002;

        public static final int MainPageLinearLayoutContainer = 2131690032;

        public static final int MainPageScrollViewContainer = 2131690031;

        public static final int PasswordResponseChangedTooEarly = 2131689589;

        public static final int PasswordResponseDialogButtonOk = 2131689591;

        public static final int PasswordResponseFailed = 2131689586;

        public static final int PasswordResponseNotStrongEnough = 2131689588;

        public static final int PasswordResponseSuccess = 2131689587;

        public static final int ProgressBar = 2131690463;

        public static final int ReenterPasswordDialogButtonOk = 2131690427;

        public static final int ReenterPasswordDialogFrame = 2131690421;

        public static final int ReenterPasswordDialogHeaderGroup = 2131690422;

        public static final int ReenterPasswordDialogImage = 2131690423;

        public static final int ReenterPasswordDialogInputGroup = 2131690425;

        public static final int ReenterPasswordDialogPasswordEntryText = 2131690426;

        public static final int ReenterPasswordDialogPrompt = 2131690424;

        public static final int RetryAttemptsTextView = 2131690281;

        public static final int RetryAttemptsValueTextView = 2131690282;

        public static final int RootFrameLayout = 2131690529;

        public static final int ServerErrorTextView = 2131690285;

        public static final int ServerErrorValueTextView = 2131690286;

        public static final int SetupWizardScreenContainer = 2131689628;

        public static final int SimpleAlertDialogBodyText = 2131690474;

        public static final int SimpleAlertDialogButtonGroup = 2131690475;

        public static final int SimpleAlertDialogButtonOK = 2131690476;

        public static final int SimpleAlertDialogFrame = 2131690471;

        public static final int SimpleAlertDialogImage = 2131690472;

        public static final int SimpleAlertDialogScrollView = 2131690473;

        public static final int SimpleConfirmDialogBodyText = 2131690480;

        public static final int SimpleConfirmDialogButtonGroup = 2131690481;

        public static final int SimpleConfirmDialogButtonNO = 2131690483;

        public static final int SimpleConfirmDialogButtonYES = 2131690482;

        public static final int SimpleConfirmDialogFrame = 2131690477;

        public static final int SimpleConfirmDialogImage = 2131690478;

        public static final int SimpleConfirmDialogScrollView = 2131690479;

        public static final int SimpleUnlockApplicationDialogButtonUnlock = 2131689521;

        public static final int SimpleUnlockApplicationDialogPinEntryText = 2131689520;

        public static final int SimpleUnlockApplicationDialogPrompt = 2131689519;

        public static final int SimpleUnlockApplicationTextView = 2131689518;

        public static final int StartupWizardScreenContainer = 2131689629;

        public static final int TermsofUseText = 2131689634;

        public static final int TokenDialogButtonGroup = 2131690518;

        public static final int TokenDialogButtonOk = 2131690519;

        public static final int TokenDialogHeaderGroup = 2131690514;

        public static final int TokenDialogInputGroup = 2131690516;

        public static final int TokenDialogPasswordEntryText = 2131690517;

        public static final int TokenDialogPrompt = 2131690515;

        public static final int VMScreen = 2131690531;

        public static final int VMScreenContainer = 2131690530;

        public static final int WaitingTextView = 2131690287;

        public static final int WaitingValueTextView = 2131690288;

        public static final int action = 2131689724;

        public static final int action_attachemnt_download = 2131690548;

        public static final int action_attachemnt_download_and_edit = 2131690550;

        public static final int action_attachemnt_download_and_open = 2131690549;

        public static final int action_attachemnt_download_and_unzip = 2131690551;

        public static final int action_attachemnt_preview = 2131690547;

        public static final int action_picker_finished = 2131690578;

        public static final int action_settings = 2131690546;

        public static final int add_bookmark = 2131690460;

        public static final int adjust_height = 2131689494;

        public static final int adjust_width = 2131689495;

        public static final int app_icon = 2131690016;

        public static final int appzone_about_webview = 2131689524;

        public static final int attachment_filename = 2131689723;

        public static final int badge = 2131690005;

        public static final int bookmark_address = 2131689513;

        public static final int bookmark_name = 2131689512;

        public static final int bookmarks = 2131690462;

        public static final int bookmarks_history = 2131690588;

        public static final int bookmarks_seperator = 2131690461;

        public static final int browserToolbar = 2131690453;

        public static final int btn_cancel = 2131690024;

        public static final int btn_download = 2131690019;

        public static final int btn_go = 2131690459;

        public static final int btn_login = 2131689660;

        public static final int btn_negative = 2131689869;

        public static final int btn_neutral = 2131689872;

        public static final int btn_ok = 2131690023;

        public static final int btn_positive = 2131689870;

        public static final int btn_signup = 2131689661;

        public static final int buttonBack = 2131690540;

        public static final int buttonForth = 2131690541;

        public static final int buttonPanel = 2131690511;

        public static final int button_accept = 2131689917;

        public static final int button_create_account = 2131689929;

        public static final int button_login = 2131689928;

        public static final int button_submit = 2131689926;

        public static final int calendarEventDetailCalendarIndicator = 2131689549;

        public static final int calendarEventDetailStartTime = 2131689550;

        public static final int calendarEventDetailTitle = 2131689551;

        public static final int calendar_view = 2131689552;

        public static final int cancel_bookmark = 2131689515;

        public static final int capturecontrollabel = 2131690407;

        public static final int changepassphrase_ok = 2131689579;

        public static final int changepassphrase_txt_new_passphrase = 2131689577;

        public static final int changepassphrase_txt_new_passphrase_confirm = 2131689578;

        public static final int changepassphrase_txt_old_passphrase = 2131689576;

        public static final int changepassword_layout = 2131689575;

        public static final int changepassword_ok = 2131689583;

        public static final int changepassword_txt_new_password = 2131689581;

        public static final int changepassword_txt_new_password_confirm = 2131689582;

        public static final int changepassword_txt_old_password = 2131689580;

    }

    public static final class layout {
        public static final int abs_secure_browser_custom_view = 2130903040;

        public static final int activity_app_zone = 2130903043;

        public static final int activity_dialog = 2130903045;

        public static final int activity_group_twopane = 2130903049;

        public static final int activity_startup_wizard = 2130903053;

        public static final int add_bookmark = 2130903057;

        public static final int application_unloock_dialog = 2130903061;

        public static final int appzone_about = 2130903062;

        public static final int bookmarksfragment = 2130903064;

        public static final int calendar = 2130903065;

        public static final int calendar_event_short_details_view = 2130903067;

        public static final int calendar_placeholder = 2130903068;

        public static final int calendar_scrolling = 2130903069;

        public static final int change_passphrase_dialog = 2130903074;

        public static final int change_password_dialog = 2130903075;

        public static final int change_password_response = 2130903076;

        public static final int check_passphrase = 2130903078;

        public static final int child_item = 2130903079;

        public static final int contact_token = 2130903081;

        public static final int dashborad_layout = 2130903082;

        public static final int default_config_update_screen = 2130903085;

        public static final int default_first_time_setup_wizard = 2130903086;

        public static final int demo_startup_wizard = 2130903087;

        public static final int demo_startup_wizard_page_0_terms = 2130903088;

        public static final int demo_startup_wizard_page_1_login_signup = 2130903089;

        public static final int demo_startup_wizard_page_1_select = 2130903090;

        public static final int demo_startup_wizard_page_2_login = 2130903091;

        public static final int demo_startup_wizard_page_3_demo = 2130903092;

        public static final int demo_startup_wizard_page_4_company = 2130903093;

        public static final int enter_certificate = 2130903099;

        public static final int file_preview_activity = 2130903105;

        public static final int fragment_dialog_feedback = 2130903107;

        public static final int fragment_dialog_rating = 2130903108;

        public static final int fragment_gallery_album = 2130903109;

        public static final int fragment_gallery_picker = 2130903110;

        public static final int fragment_progress_list = 2130903117;

        public static final int fragment_wizard_about = 2130903121;

        public static final int fragment_wizard_create_company = 2130903122;

        public static final int fragment_wizard_login = 2130903123;

        public static final int fragment_wizard_login_signup = 2130903124;

        public static final int fragment_wizard_terms = 2130903125;

        public static final int gallery_album_row = 2130903126;

        public static final int gallery_container = 2130903127;

        public static final int gallery_picker = 2130903128;

        public static final int gallery_picker_row = 2130903129;

        public static final int grid_bookmark_images = 2130903130;

        public static final int historyfragment = 2130903136;

        public static final int iris_button_group = 2130903143;

        public static final int iris_button_group_item_separator = 2130903144;

        public static final int iris_image_button = 2130903145;

        public static final int iris_menu_grid = 2130903146;

        public static final int iris_menu_grid_item = 2130903147;

        public static final int iris_menu_list = 2130903148;

        public static final int iris_menu_list_item = 2130903149;

        public static final int js_prompt = 2130903150;

        public static final int linearlist_view_item = 2130903151;

        public static final int list_item_appzone_current = 2130903153;

        public static final int list_view = 2130903154;

        public static final int list_view_with_headers = 2130903155;

        public static final int login_screen = 2130903156;

        public static final int login_screen_secure_browser = 2130903157;

        public static final int mainscreen_placeholder = 2130903160;

        public static final int media_player = 2130903161;

        public static final int native_page_camera_capture = 2130903165;

        public static final int native_page_cloud_folders_file_details = 2130903166;

        public static final int native_page_compose_address_autocomplete = 2130903167;

        public static final int native_page_compose_insert_recipient_choose_email = 2130903168;

        public static final int native_page_contact_actions_from_details = 2130903169;

        public static final int native_page_contact_details_actions = 2130903170;

        public static final int native_page_contacts_details = 2130903171;

        public static final int native_page_contacts_edit = 2130903172;

        public static final int native_page_contacts_list = 2130903173;

        public static final int native_page_contacts_list_row = 2130903174;

        public static final int native_page_email_compose = 2130903175;

        public static final int native_page_email_compose_attachment = 2130903176;

        public static final int native_page_email_details = 2130903177;

        public static final int native_page_email_details_attachment_row = 2130903178;

        public static final int native_page_email_details_attachments = 2130903179;

        public static final int native_page_email_list = 2130903180;

        public static final int native_page_email_list_row = 2130903181;

        public static final int native_page_emailfolders_list = 2130903182;

        public static final int native_page_emailfolders_list_row = 2130903183;

        public static final int native_page_file_uploads_progress = 2130903184;

        public static final int native_page_file_uploads_progress_list_row = 2130903185;

        public static final int native_page_fileandfolders_addedit = 2130903186;

        public static final int native_page_fileandfolders_content_list = 2130903187;

        public static final int native_page_fileandfolders_contents_list_row_file = 2130903188;

        public static final int native_page_fileandfolders_contents_list_row_folder = 2130903189;

        public static final int native_page_fileandfolders_file_details = 2130903190;

        public static final int native_page_fileandfolders_list_row = 2130903191;

        public static final int native_page_fileandfolders_main_page = 2130903192;

        public static final int native_page_fileandfolders_rename = 2130903193;

        public static final int native_page_filesandfolders_network_list_row = 2130903194;

        public static final int native_page_list = 2130903195;

        public static final int native_page_pending_item_info = 2130903196;

        public static final int native_page_pending_items_list_row = 2130903197;

        public static final int native_page_security_settings_main = 2130903198;

        public static final int native_page_shared_filesandfolders_list = 2130903199;

        public static final int native_page_shared_filesandfolders_networklist = 2130903200;

        public static final int native_page_task_create = 2130903201;

        public static final int native_page_task_details = 2130903202;

        public static final int native_page_task_folder_list = 2130903203;

        public static final int native_page_task_folders_list_row = 2130903204;

        public static final int native_page_task_list = 2130903205;

        public static final int native_page_task_list_row = 2130903206;

        public static final int navigation_browser = 2130903207;

        public static final int new_smartoffice_doc = 2130903208;

        public static final int pref_number_picker = 2130903211;

        public static final int preference_icon = 2130903212;

        public static final int primitive_camerapicker_control = 2130903213;

        public static final int primitive_local_file_select_control = 2130903214;

        public static final int primitive_lookup_control = 2130903215;

        public static final int primitive_timepicker_control = 2130903216;

        public static final int profile_configuration_circule_progress_layout = 2130903217;

        public static final int profile_configuration_circule_row = 2130903218;

        public static final int pulltorefresh_fragment = 2130903219;

        public static final int reenter_password_activity = 2130903220;

        public static final int securebrowsing_main_page = 2130903227;

        public static final int set_password = 2130903228;

        public static final int setup_wizard = 2130903229;

        public static final int show_bookmarks = 2130903231;

        public static final int show_browser_history = 2130903232;

        public static final int simple_alert_dialog = 2130903233;

        public static final int simple_confirm_dialog = 2130903234;

        public static final int simple_spinner_item_style = 2130903235;

        public static final int spinner_item_layout = 2130903237;

        public static final int spinner_text_layout = 2130903238;

        public static final int startup = 2130903240;

        public static final int sync_export_device_contacts = 2130903241;

        public static final int sync_import_device_contacts = 2130903242;

        public static final int time_date_picker_dialog_layout = 2130903243;

        public static final int token_password = 2130903244;

        public static final int video_enabled_webview = 2130903246;

        public static final int video_enabled_webview_loading_screen = 2130903247;

        public static final int vm_screen_container = 2130903248;

        public static final int web_preview_page = 2130903249;

        public static final int webpage_navigation = 2130903250;

        public static final int welcome_screen = 2130903252;

        public static final int whitelabel_no_available_app = 2130903253;

        public static final int fragment_grouplist;

        public static final int add_user_to_group_autocomplete;

        public static final int group_user_list_item;

        public static final int fragment_new_group;

        public static final int fragment_chatview;

        public static final int activity_group_list;

        public static final int activity_chat;

        public static final int activity_group_detail;

        public static final int fragment_group_detail;

        public static final int groupview_listentry;

        public static final int groupchatview_listentry;

        static {
            activity_chat = 2130903044;
            activity_group_detail = 2130903047;
            activity_group_list = 2130903048;
            add_user_to_group_autocomplete = 2130903058;
            fragment_chatview = 2130903106;
            fragment_group_detail = 2130903111;
            fragment_grouplist = 2130903112;
            fragment_new_group = 2130903113;
            group_user_list_item = 2130903131;
            groupchatview_listentry = 2130903132;
            groupview_listentry = 2130903133;
        }
    }

    public static final class raw {
        public static final int badge_notification_sound = 2131165184;

        public static final int configuration = 2131165186;

        public static final int custom_configuration_options = 2131165187;

        public static final int customdatabases = 2131165188;

        public static final int gtm_analytics = 2131165189;

        public static final int htmlhostwrap = 2131165190;

        public static final int htmlhostwrap_iob = 2131165191;

        public static final int htmlhostwrap_ssl = 2131165192;

        public static final int htmlhostwrap_ssl_iob = 2131165193;

        public static final int htmlhostwrapdummy = 2131165194;

        public static final int htmlhostwrapnostyle = 2131165195;

        public static final int htmlhostwrapnostyle_iob = 2131165196;

        public static final int htmlhostwrapnostyle_ssl = 2131165197;

        public static final int htmlhostwrapnostyle_ssl_iob = 2131165198;

        public static final int htmlpages = 2131165199;

        public static final int keystore = 2131165200;

        public static final int localhost = 2131165201;

        public static final int localhostkeystore = 2131165202;

        public static final int pendingitemspage = 2131165203;

        public static final int resources = 2131165204;

        public static final int securitysettingsspage = 2131165205;

        public static final int settingsspage = 2131165206;

        public static final int welcome_msg = 2131165207;

        public static final int welcome_msg_bb = 2131165208;

        public static final int welcome_msg_estee = 2131165209;
    }

    public static final class plurals {
        public static final int notif_count_emails = 2131755015;

        public static final int notif_count_group_messages = 2131755016;

        public static final int notif_count_personal_messages = 2131755017;
    }

    public static final class menu {

        public static final int activity_app_zone = 2131820544;

        public static final int attachments_actions = 2131820545;

        public static final int gallery_picker = 2131820558;

        public static final int go_fragment_menu = 2131820559;

        public static final int pending_items = 2131820568;

        public static final int pending_items_for_app_zone = 2131820569;

        public static final int secure_browser_info_tablet = 2131820570;

        public static final int secure_navigation = 2131820571;

        public static final int upload_items = 2131820572;

        public static final int home;

        public static final int citrongogroup_message_activity;

        public static final int citrongogroups_detail_activity;

        public static final int citrongogroups_list_activity;

        public static final int citrongogroups_main_activity;

        static {
            citrongogroup_message_activity = 2131820549;
            citrongogroups_detail_activity = 2131820550;
            citrongogroups_list_activity = 2131820551;
            citrongogroups_main_activity = 2131820552;
            home = 2131820561;
        }
    }

    public static final class string {

        public static final int wizard_button_create_account = 2131231832;

        public static final int dialog_confirm_delete;

        public static final int dialog_confirm_delete_user;

        public static final int wizard_domain = 2131231837;

        public static final int wizard_terms_page_url = 2131231857;

        public static final int wizard_title_login = 2131231858;

        public static final int wizard_email = 2131231839;

        public static final int wizard_password = 2131231853;

        public static final int wizard_domain_hint = 2131231838;

        public static final int wizard_last_name = 2131231851;

        public static final int wizard_phone = 2131231855;

        public static final int wizard_phone_hint = 2131231856;

        public static final int wizard_password_hint = 2131231854;

        public static final int OK;

        public static final int wizard_button_go = 2131231833;

        public static final int wizard_error_phone = 2131231846;

        public static final int wizard_username_hint = 2131231863;

        public static final int wizard_error_domain_unavailable = 2131231842;

        public static final int wizard_title_signup = 2131231860;

        public static final int wizard_first_name = 2131231849;

        public static final int NO;

        public static final int wizard_first_name_hint = 2131231850;

        public static final int YES;

        public static final int wizard_button_like = 2131231834;

        public static final int wizard_button_submit = 2131231835;

        public static final int wizard_title_terms = 2131231861;

        public static final int INCORRECT_GROUP_NAME;

        public static final int wizard_title_relogin = 2131231859;

        public static final int wizard_error_name = 2131231844;

        public static final int wizard_last_name_hint = 2131231852;

        public static final int wizard_error_domain = 2131231841;

        public static final int NO_EMAIL_PERMISSION;

        public static final int wizard_error_password = 2131231845;

        public static final int wizard_error_email = 2131231843;

        public static final int wizard_error_username = 2131231847;

        public static final int wizard_checkbox_appzone = 2131231836;

        public static final int wizard_username = 2131231862;

        public static final int wizard_errors = 2131231848;

        public static final int wizard_email_hint = 2131231840;

        static {
            INCORRECT_GROUP_NAME = 2131230957;
            NO = 2131231015;
            NO_EMAIL_PERMISSION = 2131231020;
            OK = 2131231023;
            YES = 2131231193;
            dialog_confirm_delete = 2131231317;
            dialog_confirm_delete_user = 2131231318;
        }
    }

    public static final class integer {

        public static final int default_circle_indicator_orientation = 2131427334;

        public static final int grid_menu_columns = 2131427328;

        public static final int google_play_services_version = 2131427336;

        public static final int grid_menu_rows = 2131427329;
    }

}
