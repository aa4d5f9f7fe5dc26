package gr.selvoro.citrongo.enterprise.client.basic.groups;

public final class R {

	public static final class id {

		public static final int rating_bar = 2131689871;

		public static final int webPreviewHTMLBody = 2131689862;
		public static final int name = 2131689608;
		public static final int save_bookmark = 2131689514;

		public final static int type_url = 2131690458;
		public final static int url_seperator = 2131690457;

		public final static int old_startDemoWizardNextButton = 2131689666;
		public final static int startDemoWizardNextButton = 2131689667;
		public final static int state_text = 2131689681;
		public final static int state_spinner = 2131689682;
		public final static int progress_layout = 2131689692;
		public final static int username = 2131689696;
		public final static int username_text = 2131689697;
		public final static int password = 2131689698;
		public final static int password_text = 2131689699;
		public final static int text = 2131689701;

		public final static int setupWizardSubmitButton = 2131689700;
		public final static int setupWizardNextButton = 2131689648;
		public final static int setupWizardSteps = 2131689630;
		public final static int taskDetailsStartTimeLabel = 2131690344;
		public final static int taskDetailsStartTimeValue = 2131690345;

		public final static int mylistview = 2131690020;

		public final static int chatViewList = 2131689863;
		public final static int chatViewMessageInput = 2131689865;
		public final static int chatViewSend = 2131689866;

		public final static int group_list = 2131689506;
		public final static int group_detail_container = 2131689505;
		public final static int group_chat_container = 2131689507;
		public final static int groupListSearchBox = 2131689881;
		public final static int groupListGroupName = 2131689950;

		public final static int chatViewDateLeft = 2131689593;
		public final static int chatViewContactPicLeft = 2131689594;
		public final static int chatViewChatLeft = 2131689595;

		public final static int chatViewUserNameRight = 2131689946;
		public final static int chatViewDateRight = 2131689596;
		public final static int chatViewChatRight = 2131689597;
		public final static int chatViewContactPicRight = 2131689598;

		public final static int groupListLastPostBy = 2131689951;
		public final static int groupListLastPostDate = 2131689952;
		public final static int groupDetailGroupName = 2131689882;
		public final static int groupDetailAutocomplete = 2131689878;
		public final static int groupDetailUserList = 2131689880;
		public final static int groupDetailPrivate = 2131689877;
		public final static int groupDetailAddUserButton = 2131689879;
		public final static int groupPic = 2131689948;
		public final static int overlayGroupPic = 2131689949;
		public final static int userListItemDeleteButton = 2131689945;
		public final static int userListUserPic = 2131689942;
		public final static int userListItemUserName = 2131689943;
		public final static int userListState = 2131689944;

		public final static int nameOfSmartOfFile = 2131690400;

		public final static int webview = 2131689916;

		public final static int mybookmarks_gridview = 2131689538;

		public final static int mydashboardview = 2131689609;

		public final static int progress_container = 2131689901;
		public final static int progress_text = 2131689902;
		public final static int networkList = 2131690302;

		public final static int networkFoldersPathLine = 2131690300;

		public final static int networkicon = 2131690277;
		public final static int networkPlaceName = 2131690278;

		public final static int sharedFolderContentIcon = 2131690269;
		public final static int sharedFolderContentDetailsLine = 2131690272;

		public final static int sharedFolderIcon = 2131690273;
		public final static int sharedFolderHeaderLine = 2131690274;

		public final static int native_file_item_id = 2131689489;
		public final static int native_file_position_in_list = 2131689490;
		public final static int native_eml_file_type = 2131689488;
		public final static int native_eml_file_name = 2131689487;
		public final static int native_contact_item_id = 2131689480;
		public final static int native_email_item_id = 2131689482;
		public final static int native_email_item_isRead = 2131689484;
		public final static int native_email_item_isFlagged = 2131689483;
		public final static int native_email_attachment_id = 2131689481;
		public final static int native_email_recipient_display_name = 2131689485;
		public final static int native_email_recipient_email = 2131689486;

		public final static int pendingItemLastRetryTimeDate = 2131690292;
		public final static int pendingItemLastKnownStatus = 2131690293;

		public final static int startupWizardSteps = 2131690492;

		public final static int separatorline = 2131690063;
		public final static int version = 2131690017;

		public final static int server_rel_layout = 2131689527;
		public final static int server_bookmarks_view = 2131689528;
		public final static int server_bookmarks_text = 2131689529;
		public final static int server_bookmarks_img = 2131689530;

		public final static int videocapture = 2131690053;

		public final static int server_allowance_btn = 2131689523;

		public final static int refresh_page = 2131690456;
		public final static int page = 2131689601;
		public final static int time = 2131689600;

		public final static int navigation = 2131689539;
		public final static int previous = 2131689540;
		public final static int next = 2131689542;
		public final static int up = 2131689541;

		public final static int none = 2131689496;
		public final static int title = 2131689497;
		public final static int years = 2131689545;
		public final static int page_url = 2131689602;

		public final static int search = 2131689912;

		public final static int progress_indicator = 2131690528;

		public final static int user_name_caption  = 2131689642;
		public final static int server_name_caption = 2131689639;

		public final static int termsOfUsePageLayout = 2131689631;
		public final static int setup = 2131689652;
		public final static int startUpButtonGroup = 2131689635;
		public final static int startNormalButton = 2131689636;

		public final static int termOfUseScrollView = 2131689633;

		public final static int quick_filter_box = 2131690258;

			public final static int sharedFolderContentInfoGroup = 2131690270;

				public final static int sharedFolderContentHeaderLine = 2131690271;

				public final static int pendingItemLabel = 2131690291;

		public final static int networkEmptyView = 2131690301;

		public final static int startNormalWizardNextButton = 2131689664;

		public final static int overlayImage = 2131690057;
		public final static int section = 2131690015;
		public final static int videopreviewbox = 2131690058;

		public final static int chat_container = 2131689502;
		public final static int menu_delete_group = 2131690561;
		public final static int menu_edit_group = 2131690560;
		public final static int menu_home = 2131690557;
		public final static int menu_info = 2131690559;
		public final static int menu_new = 2131690563;
		public final static int menu_refresh = 2131690558;
		public final static int menu_save = 2131690562;
		public final static int menu_search = 2131690556;
		public final static int newAccountWebview = 2131689670;
		public final static int pager = 2131689501;
		public final static int parentPanel = 2131690506;
		public final static int password_caption = 2131689645;
		public final static int pendingItemsStatusIndicator = 2131690290;
		public final static int pickerTimeDateString = 2131690508;
		public final static int pref_num_picker = 2131690406;
		public final static int pull_to_refresh_listview = 2131690420;
		public final static int root = 2131689721;
		public final static int root_view = 2131689933;
		public final static int search_box = 2131690169;
		public final static int securitySettingsAskPinOnStartup = 2131690295;
		public final static int securitySettingsAutolockOnInactivity = 2131690296;
		public final static int securitySettingsChangePin = 2131690299;
		public final static int securitySettingsInactivityTimeoutLabel = 2131690297;
		public final static int securitySettingsInactivityTimeoutValue = 2131690298;
		public final static int securitySettingsMainPageContainer = 2131690294;
		public final static int selectNetworkSharedFolderButton = 2131690304;
		public final static int selectNetworkSharedFolderGroup = 2131690303;
		public final static int set_new_password = 2131690464;
		public final static int sharedFolderContentSelectionCheckbox = 2131690268;
		public final static int sharedFoldersAttachButton = 2131690267;
		public final static int sharedFoldersAttachCancelButton = 2131690266;
		public final static int sharedFoldersAttachGroup = 2131690265;
		public final static int sharedFoldersPasteButton = 2131690264;
		public final static int sharedFoldersPasteCancelButton = 2131690263;
		public final static int sharedFoldersPasteGroup = 2131690262;
		public final static int sharedFoldersPathLine = 2131690261;
		public final static int sharedFoldersRenameItemNewName = 2131690276;
		public final static int sharedFoldersRenameMessage = 2131690275;
		public final static int sharedFoldersSearchButton = 2131690260;
		public final static int sharedFoldersSearchGroup = 2131690259;
		public final static int shortcutBrowseNetwork = 2131690257;
		public final static int shortcutNameLabel = 2131690252;
		public final static int shortcutNameValue = 2131690253;
		public final static int shortcutPathLabel = 2131690254;
		public final static int shortcutPathValue = 2131690256;
		public final static int shortcutPathValueGroup = 2131690255;
		public final static int simpleSpinnerDropDownItem = 2131690490;
		public final static int spin_to_select_file_type = 2131690401;
		public final static int splash = 2131690537;
		public final static int startAsDemoButton = 2131690495;
		public final static int startWithDemoProfile = 2131690494;
		public final static int start_export_contacts_sync = 2131690497;
		public final static int start_import_contacts_sync = 2131690502;
		public final static int startupAccountType = 2131690493;
		public final static int strip = 2131689500;
		public final static int sync_export_contacts_button = 2131690500;
		public final static int sync_import_contacts_button = 2131690505;
		public final static int taskActualWorkGroup = 2131690368;
		public final static int taskActualWorkLabel = 2131690369;
		public final static int taskActualWorkValue = 2131690370;
		public final static int taskAttachmentIndicatorIcon = 2131690399;
		public final static int taskBillingInfoGroup = 2131690374;
		public final static int taskBillingInfoLabel = 2131690375;
		public final static int taskBillingInfoValue = 2131690376;
		public final static int taskBodyLine = 2131690397;
		public final static int taskCompanyInfoGroup = 2131690377;
		public final static int taskCompanyInfoLabel = 2131690378;
		public final static int taskCompanyInfoValue = 2131690379;
		public final static int taskCompletionGroup = 2131690355;
		public final static int taskCompletionLabel = 2131690356;
		public final static int taskCompletionValue = 2131690357;
		public final static int taskCreateActionGroup = 2131690335;
		public final static int taskCreateAttachButton = 2131690337;
		public final static int taskCreateAttachmentItemsDetails = 2131690331;
		public final static int taskCreateAttachmentItemsDetailsSeparator = 2131690330;
		public final static int taskCreateAttachmentsGroup = 2131690325;
		public final static int taskCreateAttachmentsHeader = 2131690326;
		public final static int taskCreateAttachmentsHeaderClip = 2131690327;
		public final static int taskCreateAttachmentsHeaderExpander = 2131690329;
		public final static int taskCreateAttachmentsHeaderSummary = 2131690328;
		public final static int taskCreateCancelButton = 2131690336;
		public final static int taskCreateCompletePercentageGroup = 2131690322;
		public final static int taskCreateCompletePercentageLabel = 2131690323;
		public final static int taskCreateCompletePercentageSpinner = 2131690324;
		public final static int taskCreateDescriptionGroup = 2131690332;
		public final static int taskCreateDescriptionLabel = 2131690333;
		public final static int taskCreateDescriptionValue = 2131690334;
		public final static int taskCreateDueDateGroup = 2131690312;
		public final static int taskCreateDueDateLabel = 2131690313;
		public final static int taskCreateDueDatePickerButton = 2131690315;
		public final static int taskCreateDueDateText = 2131690314;
		public final static int taskCreateFolderGroup = 2131690389;
		public final static int taskCreateFolderName = 2131690390;
		public final static int taskCreateFolderSelectorLabel = 2131690391;
		public final static int taskCreatePriorityGroup = 2131690319;
		public final static int taskCreatePriorityLabel = 2131690320;
		public final static int taskCreatePrioritySpinner = 2131690321;
		public final static int taskCreateSaveButton = 2131690338;
		public final static int taskCreateStartDateGroup = 2131690308;
		public final static int taskCreateStartDateLabel = 2131690309;
		public final static int taskCreateStartDatePickerButton = 2131690311;
		public final static int taskCreateStartDateText = 2131690310;
		public final static int taskCreateStatusGroup = 2131690316;
		public final static int taskCreateStatusLabel = 2131690317;
		public final static int taskCreateStatusSpinner = 2131690318;
		public final static int taskCreateSubjectGroup = 2131690305;
		public final static int taskCreateSubjectLabel = 2131690306;
		public final static int taskCreateSubjectValue = 2131690307;
		public final static int taskDateCompletedGroup = 2131690362;
		public final static int taskDateCompletedLabel = 2131690363;
		public final static int taskDateCompletedValue = 2131690364;
		public final static int taskDetailHTMLBody = 2131690388;
		public final static int taskDetailPlainTextBody = 2131690387;
		public final static int taskDetailsAttachmentsGroup = 2131690380;
		public final static int taskDetailsAttachmentsHeader = 2131690381;
		public final static int taskDetailsAttachmentsHeaderClip = 2131690382;
		public final static int taskDetailsAttachmentsHeaderExpander = 2131690384;
		public final static int taskDetailsAttachmentsHeaderSummary = 2131690383;
		public final static int taskDetailsDueDateGroup = 2131690346;
		public final static int taskDetailsDueDateLabel = 2131690347;
		public final static int taskDetailsDueDateValue = 2131690348;
		public final static int taskDetailsOverdueLine = 2131690340;
		public final static int taskDetailsPlainTextBodyGroup = 2131690385;
		public final static int taskDetailsScrollview = 2131690339;
		public final static int taskDetailsStartTimeGroup = 2131690343;
		public final static int taskDetailsSubject = 2131690342;
		public final static int taskDetailsSubjectGroup = 2131690341;
		public final static int taskDetailsViewHTMLTextButton = 2131690386;
		public final static int taskDueDateLine = 2131690398;
		public final static int taskFolderIcon = 2131690393;
		public final static int taskFolderNameLine = 2131690394;
		public final static int taskFolderTreeSpacerIcon = 2131690392;
		public final static int taskImportanceIcon = 2131690395;
		public final static int taskMilageGroup = 2131690371;
		public final static int taskMilageLabel = 2131690372;
		public final static int taskMilageValue = 2131690373;
		public final static int taskOwnerGroup = 2131690358;
		public final static int taskOwnerGroupSeparator = 2131690361;
		public final static int taskOwnerLabel = 2131690359;
		public final static int taskOwnerValue = 2131690360;
		public final static int taskPriorityGroup = 2131690349;
		public final static int taskPriorityLabel = 2131690350;
		public final static int taskPriorityValue = 2131690351;
		public final static int taskStatusGroup = 2131690352;
		public final static int taskStatusLabel = 2131690353;
		public final static int taskStatusValue = 2131690354;
		public final static int taskSubjectLine = 2131690396;
		public final static int taskTotalWorkGroup = 2131690365;
		public final static int taskTotalWorkLabel = 2131690366;
		public final static int taskTotalWorkValue = 2131690367;
		public final static int textView_no_available_application = 2131690544;
		public final static int text_export_contacts_sync = 2131690498;
		public final static int text_import_contacts_sync = 2131690503;
		public final static int text_password = 2131689658;
		public final static int text_server = 2131689654;
		public final static int text_state = 2131689921;
		public final static int text_username = 2131689656;
		public final static int timePicker = 2131690510;
		public final static int timePickerImageButton = 2131690413;
		public final static int timePickerText = 2131690412;
		public final static int today_bookmarks_text = 2131689960;
		public final static int today_bookmarks_view = 2131689959;
		public final static int today_history_img = 2131689961;
		public final static int today_listView = 2131689963;
		public final static int today_rel_layout = 2131689958;
		public final static int user_caption = 2131689663;
		public final static int video_frame = 2131690033;
		public final static int video_player_loader = 2131690035;
		public final static int video_player_view = 2131690034;
		public final static int webView = 2131690538;
		public final static int yesterday_history_img = 2131689967;
		public final static int yesterday_history_text = 2131689966;
		public final static int yesterday_history_view = 2131689965;
		public final static int yesterday_listView = 2131689969;
		public final static int yesterday_rel_layout = 2131689964;

	}

	public final static class drawable {
		public final static int background = 2130837527;
		public final static int background_image = 2130837528;
		public final static int attachment_preview_icon = 2130837524;
		public final static int archive_icon = 2130837518;
		public final static int arrow_left = 2130837519;
		public final static int arrow_left_disabled = 2130837520;
		public final static int arrow_right = 2130837521;
		public final static int arrow_right_disabled = 2130837522;
		public final static int audio_file_icon = 2130837525;
		public final static int background_tab = 2130837530;
		public final static int bookmark_selector = 2130837536;
		public final static int bookmarks_style = 2130837537;
		public final static int browse_network_icon = 2130837540;

		public final static int capture_photo_icon = 2130837573;
		public final static int capture_video_icon = 2130837574;
		public final static int chat_bubble_left = 2130837575;
		public final static int chat_bubble_right = 2130837576;
		public final static int collections_collection = 2130837577;

		public final static int ab_background_textured_actionbarstyle = 2130837504;
		public final static int ab_bottom_solid_actionbarstyle = 2130837505;
		public final static int ab_solid_actionbarstyle = 2130837506;
		public final static int ab_stacked_solid_actionbarstyle = 2130837507;
		public final static int ab_texture_tile_actionbarstyle = 2130837508;
		public final static int ab_transparent_actionbarstyle = 2130837509;
		public final static int about_alt = 2130837510;
		public final static int about_click_securebrowsing = 2130837511;
		public final static int add_new_shortcut_icon = 2130837513;
		public final static int animator = 2130837517;
		public final static int av_play_over_video = 2130837526;
		public final static int badge_background = 2130837532;
		public final static int bg_default_focused_holo_light = 2130837534;
		public final static int bg_fastscroll_preview = 2130837535;
		public final static int browserprogress = 2130837541;
		public final static int btn_appzone_download = 2130837542;
		public final static int btn_cab_done_actionbarstyle = 2130837543;
		public final static int btn_cab_done_default_actionbarstyle = 2130837544;
		public final static int btn_cab_done_focused_actionbarstyle = 2130837545;
		public final static int btn_cab_done_pressed_actionbarstyle = 2130837546;
		public final static int cab_background_bottom_actionbarstyle = 2130837547;
		public final static int cab_background_top_actionbarstyle = 2130837548;
		public final static int calendar_current_month_day_cell_back = 2130837551;
		public final static int calendar_day_cell_back = 2130837552;
		public final static int calendar_daywithevent_cell_back = 2130837553;
		public final static int calendar_event_conflict_icon = 2130837554;
		public final static int calendar_event_details_invitation_hatch = 2130837555;
		public final static int calendar_event_details_invitation_hatch_pattern = 2130837556;
		public final static int calendar_event_details_invitation_item_focused = 2130837557;
		public final static int calendar_event_details_invitation_item_normal = 2130837558;
		public final static int calendar_event_details_invitation_item_pressed = 2130837559;
		public final static int calendar_event_details_invitation_item_style = 2130837560;
		public final static int calendar_event_details_item_focused = 2130837561;
		public final static int calendar_event_details_item_normal = 2130837562;
		public final static int calendar_event_details_item_pressed = 2130837563;
		public final static int calendar_event_details_item_style = 2130837564;
		public final static int calendar_invitations_icon = 2130837565;
		public final static int calendar_month_cell_back = 2130837566;
		public final static int calendar_navigation_button_style = 2130837567;
		public final static int calendar_not_current_month_day_cell_back = 2130837568;
		public final static int common_full_open_on_phone = 2130837578;
		public final static int common_ic_googleplayservices = 2130837579;
		public final static int common_signin_btn_icon_dark = 2130837580;
		public final static int common_signin_btn_icon_disabled_dark = 2130837581;
		public final static int common_signin_btn_icon_disabled_focus_dark = 2130837582;
		public final static int common_signin_btn_icon_disabled_focus_light = 2130837583;
		public final static int common_signin_btn_icon_disabled_light = 2130837584;
		public final static int common_signin_btn_icon_focus_dark = 2130837585;
		public final static int common_signin_btn_icon_focus_light = 2130837586;
		public final static int common_signin_btn_icon_light = 2130837587;
		public final static int common_signin_btn_icon_normal_dark = 2130837588;
		public final static int common_signin_btn_icon_normal_light = 2130837589;
		public final static int common_signin_btn_icon_pressed_dark = 2130837590;
		public final static int common_signin_btn_icon_pressed_light = 2130837591;
		public final static int common_signin_btn_text_dark = 2130837592;
		public final static int common_signin_btn_text_disabled_dark = 2130837593;
		public final static int common_signin_btn_text_disabled_focus_dark = 2130837594;
		public final static int common_signin_btn_text_disabled_focus_light = 2130837595;
		public final static int common_signin_btn_text_disabled_light = 2130837596;
		public final static int common_signin_btn_text_focus_dark = 2130837597;
		public final static int common_signin_btn_text_focus_light = 2130837598;
		public final static int common_signin_btn_text_light = 2130837599;
		public final static int common_signin_btn_text_normal_dark = 2130837600;
	}

}
