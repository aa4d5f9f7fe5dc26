package gr.selvoro.citrongo.enterprise.client.basic.groups;

public final class R {

    public static final class id {

        public static final int chatViewBottomLayout = 2131689864;
        public static final int chatViewChatLeft = 2131689595;
        public static final int chatViewChatRight = 2131689597;
        public static final int chatViewContactPicLeft = 2131689594;
        public static final int chatViewContactPicRight = 2131689598;
        public static final int chatViewContainer = 2131689592;
        public static final int chatViewDateLeft = 2131689593;
        public static final int chatViewDateRight = 2131689596;
        public static final int chatViewList = 2131689863;
        public static final int chatViewMessageInput = 2131689865;
        public static final int chatViewSend = 2131689866;
        public static final int chatViewUserNameRight = 2131689946;

        public static final int chat_container = 2131689502;

        public static final int check_passphrase = 2131689599;

        public static final int checkbox_use_appzone_server = 2131689927;

        public static final int check_availability_progressBar = 2131689694;

        public static final int company_name = 2131689688;

        public static final int company_name_text = 2131689689;

        public static final int configuringProfileProgressBar = 2131690415;

        public static final int configuringProfileProgressSection = 2131690414;

        public static final int configuringProfileTaskProgressBar = 2131690418;

        public static final int configuringProfileTaskProgressSection = 2131690417;

        public static final int configuringProfileTaskText = 2131690419;

        public static final int configuringProfileText = 2131690416;

        public static final int contactDetailsActionsButtonDial = 2131690094;
        public static final int contactDetailsActionsButtonSms = 2131690095;
        public static final int contactDetailsActionsGroup = 2131690093;

        public static final int contactDetailsBusinessAddress = 2131690137;
        public static final int contactDetailsBusinessAddressCity = 2131690159;
        public static final int contactDetailsBusinessAddressCityGroup = 2131690157;
        public static final int contactDetailsBusinessAddressCityLabel = 2131690158;
        public static final int contactDetailsBusinessAddressCountry = 2131690165;
        public static final int contactDetailsBusinessAddressCountryGroup = 2131690163;
        public static final int contactDetailsBusinessAddressCountryLabel = 2131690164;
        public static final int contactDetailsBusinessAddressGroup = 2131690135;
        public static final int contactDetailsBusinessAddressLabel = 2131690136;
        public static final int contactDetailsBusinessAddressPostalCode = 2131690162;
        public static final int contactDetailsBusinessAddressPostalCodeGroup = 2131690160;
        public static final int contactDetailsBusinessAddressPostalCodeLabel = 2131690161;
        public static final int contactDetailsBusinessAddressState = 2131690168;
        public static final int contactDetailsBusinessAddressStateGroup = 2131690166;
        public static final int contactDetailsBusinessAddressStateLabel = 2131690167;
        public static final int contactDetailsBusinessAddressStreet = 2131690156;
        public static final int contactDetailsBusinessAddressStreetGroup = 2131690154;
        public static final int contactDetailsBusinessAddressStreetLabel = 2131690155;
        public static final int contactDetailsBusinessPhone = 2131690107;
        public static final int contactDetailsBusinessPhoneGroup = 2131690105;
        public static final int contactDetailsBusinessPhoneLabel = 2131690106;
        public static final int contactDetailsCompanyName = 2131690122;
        public static final int contactDetailsCompanyNameGroup = 2131690120;
        public static final int contactDetailsCompanyNameLabel = 2131690121;
        public static final int contactDetailsDepartment = 2131690125;
        public static final int contactDetailsDepartmentGroup = 2131690123;
        public static final int contactDetailsDepartmentLabel = 2131690124;
        public static final int contactDetailsDisplaySurName = 2131690116;
        public static final int contactDetailsFax = 2131690131;
        public static final int contactDetailsFaxGroup = 2131690129;
        public static final int contactDetailsFaxLabel = 2131690130;
        public static final int contactDetailsFirstEmail = 2131690098;
        public static final int contactDetailsFirstEmailGroup = 2131690096;
        public static final int contactDetailsFirstEmailLabel = 2131690097;
        public static final int contactDetailsGivenName = 2131690113;
        public static final int contactDetailsGivenNameGroup = 2131690111;
        public static final int contactDetailsGivenNameLabel = 2131690112;
        public static final int contactDetailsHomeAddress = 2131690134;
        public static final int contactDetailsHomeAddressCity = 2131690144;
        public static final int contactDetailsHomeAddressCityGroup = 2131690142;
        public static final int contactDetailsHomeAddressCityLabel = 2131690143;
        public static final int contactDetailsHomeAddressCountry = 2131690150;
        public static final int contactDetailsHomeAddressCountryGroup = 2131690148;
        public static final int contactDetailsHomeAddressCountryLabel = 2131690149;
        public static final int contactDetailsHomeAddressGroup = 2131690132;
        public static final int contactDetailsHomeAddressLabel = 2131690133;
        public static final int contactDetailsHomeAddressPostalCode = 2131690147;
        public static final int contactDetailsHomeAddressPostalCodeGroup = 2131690145;
        public static final int contactDetailsHomeAddressPostalCodeLabel = 2131690146;
        public static final int contactDetailsHomeAddressState = 2131690153;
        public static final int contactDetailsHomeAddressStateGroup = 2131690151;
        public static final int contactDetailsHomeAddressStateLabel = 2131690152;
        public static final int contactDetailsHomeAddressStreet = 2131690141;
        public static final int contactDetailsHomeAddressStreetGroup = 2131690139;
        public static final int contactDetailsHomeAddressStreetLabel = 2131690140;
        public static final int contactDetailsJobTitle = 2131690128;
        public static final int contactDetailsJobTitleGroup = 2131690126;
        public static final int contactDetailsJobTitleLabel = 2131690127;
        public static final int contactDetailsMobilePhoneGroup = 2131690102;
        public static final int contactDetailsMobilePhoneLabel = 2131690103;
        public static final int contactDetailsMobilePhoneNumber = 2131690104;
        public static final int contactDetailsName = 2131690110;
        public static final int contactDetailsNameGroup = 2131690108;
        public static final int contactDetailsNameLabel = 2131690109;
        public static final int contactDetailsNotes = 2131690119;
        public static final int contactDetailsNotesGroup = 2131690117;
        public static final int contactDetailsNotesLabel = 2131690118;
        public static final int contactDetailsPhoneGroup = 2131690090;
        public static final int contactDetailsPhoneLabel = 2131690091;
        public static final int contactDetailsPhoneNumber = 2131690092;
        public static final int contactDetailsProfileImage = 2131690089;
        public static final int contactDetailsProfileImageGroup = 2131690087;
        public static final int contactDetailsProfileImageLabel = 2131690088;
        public static final int contactDetailsSecondEmail = 2131690101;
        public static final int contactDetailsSecondEmailGroup = 2131690099;
        public static final int contactDetailsSecondEmailLabel = 2131690100;
        public static final int contactDetailsSurName = 2131690138;
        public static final int contactDetailsSurNameGroup = 2131690114;
        public static final int contactDetailsSurNameLabel = 2131690115;
        public static final int contactDisplayName = 2131690079;
        public static final int contactEmail = 2131690080;
        public static final int contactSelectionEmail1 = 2131690081;
        public static final int contactSelectionEmail1Label = 2131690082;
        public static final int contactSelectionEmail1Value = 2131690083;
        public static final int contactSelectionEmail2 = 2131690084;
        public static final int contactSelectionEmail2Label = 2131690085;
        public static final int contactSelectionEmail2Value = 2131690086;
        public static final int contactSearchOnlineGroup = 2131690076;
        public static final int contactSearchOnlineText = 2131690077;
        public static final int contactsSummarySelectionCheckbox = 2131690171;
        public static final int contactHeaderLine = 2131690173;
        public static final int contacticon = 2131690172;

        public static final int contact_email = 2131689685;

        public static final int contact_email_text = 2131689686;

        public static final int content = 2131689503;
        public static final int contentvalue_hashcode = 2131689474;

        public static final int country_text = 2131689679;

        public static final int country_spinner = 2131689680;

        public static final int createCompanyScrollView = 2131689674;

        public static final int date = 2131690018;

        public static final int deleteSelectedContacts = 2131690170;

        public static final int demo_caption = 2131689665;

        public static final int demostartupWizardSteps = 2131689651;

        public static final int domain_name = 2131689695;

        public static final int domain_name_text = 2131689691;

        public static final int domain_suffix = 2131689690;

        public static final int domain_layout = 2131689687;

        public static final int done = 2131689693;

        public static final int delete_history = 2131689983;

        public static final int delete_history_view = 2131689982;

        public static final int history_rel = 2131689956;

        public static final int delete_rel_layout = 2131689957;

        public static final int days = 2131689543;

        public static final int months = 2131689544;

        public static final int events = 2131689546;

        public static final int expandable_server = 2131689531;

        public static final int expandable_today = 2131689962;

        public static final int expandable_yesterday = 2131689968;

        public static final int expandable_last_seven_days = 2131689974;

        public static final int expandable_last_month = 2131689980;

        public static final int loginScreenExtraText = 2131689650;

        public static final int focus_fix = 2131689653;

        public static final int input_email = 2131689924;

        public static final int input_company = 2131689925;

        public static final int input_country = 2131689920;

        public static final int input_domain = 2131690022;

        public static final int input_first_name = 2131689918;

        public static final int input_last_name = 2131689919;

        public static final int input_phone = 2131689923;

        public static final int input_state = 2131689922;

        public static final int firstname = 2131689675;

        public static final int firstname_text = 2131689676;

        public static final int lastname = 2131689677;

        public static final int lastname_text = 2131689678;

        public static final int mobile_number = 2131689683;

        public static final int mobile_number_text = 2131689684;

        public static final int linearLayout4 = 2131690465;

        public static final int linearLayout5 = 2131689647;

        public static final int input_server = 2131689655;

        public static final int input_password = 2131689659;

        public static final int input_username = 2131689657;

        public static final int localbookmarks_gridview = 2131689532;

        public static final int my_bookmarks_img = 2131689536;

        public static final int my_bookmarks_text = 2131689535;

        public static final int my_bookmarks_view = 2131689534;

        public static final int my_rel_layout = 2131689533;

        public static final int expandable_my_bookmarks = 2131689537;

        public static final int divider_line = 2131689522;

        public static final int imageviewAnimator = 2131690534;

        public static final int imageviewAnimator1 = 2131690247;

        public static final int list_container = 2131689903;

        public static final int linear_list_view_item_container = 2131690008;

        public static final int jsPromptInput = 2131690007;

        public static final int jsPromptMessage = 2131690006;

        public static final int linearLayout1 = 2131689905;

        public static final int loadingScreen = 2131690532;

        public static final int main_content = 2131690527;

        public static final int gallery_album_loader = 2131689873;

        public static final int gallery_album_row_icon = 2131689930;

        public static final int gallery_album_row_text = 2131689931;

        public static final int gallery_container_frame = 2131689932;

        public static final int gallery_picker_date = 2131689939;

        public static final int gallery_picker_gridview = 2131689874;

        public static final int gallery_picker_loader = 2131689875;

        public static final int gallery_picker_noresults = 2131689876;

        public static final int gallery_picker_row_container = 2131689934;

        public static final int gallery_picker_row_holder = 2131689936;

        public static final int gallery_picker_row_loader = 2131689935;

        public static final int gallery_picker_row_play = 2131689938;

        public static final int gallery_picker_row_selector = 2131689937;

        public static final int grid_image_title = 2131689941;

        public static final int grid_item_image = 2131689940;

        public static final int menu_container = 2131689479;

        public static final int indicator = 2131690003;

        public static final int frame = 2131690004;

        public static final int list_view_header = 2131690021;

        public static final int gotoimagegallerybutton = 2131690059;

        public static final int imagecapture = 2131690052;

        public static final int imagecapturebuttongroup = 2131690051;

        public static final int imagecapturepreviewbuttongroup = 2131690055;

        public static final int imagepreviewbox = 2131690056;

        public static final int imagepreviewgroup = 2131690054;

        public static final int filefolderFileDetailsFileName = 2131690060;

        public static final int filefolderFileDetailsFileNameLabel = 2131690061;

        public static final int filefolderFileDetailsFileNameValue = 2131690062;

        public static final int filefolderFileDetailsSize = 2131690064;

        public static final int filefolderFileDetailsSizeLabel= 2131690065;

        public static final int filefolderFileDetailsSizeValue= 2131690066;

        public static final int filefolderFileDetailsCreationDate= 2131690067;

        public static final int filefolderFileDetailsCreationDateLabel= 2131690068;

        public static final int filefolderFileDetailsCreationDateValue= 2131690069;

        public static final int filefolderFileDetailsAccessDate= 2131690070;

        public static final int filefolderFileDetailsAccessDateLabel= 2131690071;

        public static final int filefolderFileDetailsAccessDateValue= 2131690072;

        public static final int filefolderFileDetailsModificationDate= 2131690073;

        public static final int filefolderFileDetailsModificationDateLabel= 2131690074;

        public static final int filefolderFileDetailsModificationDateValue= 2131690075;

        public static final int menuButtons= 2131690539;

        public static final int fileNameText = 2131690245;

        public static final int fileUploadBytesText = 2131690251;

        public static final int fileUploadList= 2131690244;

        public static final int fileUploadOverview = 2131690533;

        public static final int fileUploadOverviewHideButton = 2131690536;

        public static final int fileUploadOverviewProgressBar = 2131690535;

        public static final int fileUploadProgressBar = 2131690248;

        public static final int fileUploadProgressBarGroup = 2131690246;

        public static final int fileUploadProgressText = 2131690249;

        public static final int fileUploadStatusText = 2131690250;

        public static final int fileUploadsListEmptyView = 2131690243;

        public static final int localFilesItemsDetails = 2131690408;

        public static final int lookupcontrol = 2131690409;

        public static final int lookupcontrol_button = 2131690411;

        public static final int lookupcontrol_text = 2131690410;

        public static final int emailAttachmentsDownloadAllButton = 2131689719;
        public static final int emailAttachmentsGroup = 2131689714;
        public static final int emailAttachmentsHeader = 2131689716;
        public static final int emailAttachmentsHeaderClip = 2131689717;
        public static final int emailAttachmentsHeaderGroup = 2131689715;
        public static final int emailAttachmentsHeaderSummary = 2131689718;
        public static final int emailAttachmentsItemsDetails = 2131689720;
        public static final int emailAttachmentsScrollview = 2131689713;
        public static final int emailComposeActionGroup = 2131690193;
        public static final int emailComposeAttachButton = 2131690194;
        public static final int emailComposeAttachmentFileHeaderClip = 2131689572;
        public static final int emailComposeAttachmentFileRemove = 2131689574;
        public static final int emailComposeAttachmentItemsDetails = 2131690190;
        public static final int emailComposeAttachmentItemsDetailsSeparator = 2131690189;
        public static final int emailComposeAttachmentsFileHeaderSummary = 2131689573;
        public static final int emailComposeAttachmentsGroup = 2131690184;
        public static final int emailComposeAttachmentsHeader = 2131690185;
        public static final int emailComposeAttachmentsHeaderClip = 2131690186;
        public static final int emailComposeAttachmentsHeaderExpander = 2131690188;
        public static final int emailComposeAttachmentsHeaderSummary = 2131690187;
        public static final int emailComposeAttachmentsLoading = 2131690183;
        public static final int emailComposeBCCGroup = 2131690179;
        public static final int emailComposeBCCValue = 2131690180;
        public static final int emailComposeBody = 2131690191;
        public static final int emailComposeCCGroup = 2131690177;
        public static final int emailComposeCCValue = 2131690178;
        public static final int emailComposeSaveDraftButton = 2131690195;
        public static final int emailComposeSubjectGroup = 2131690181;
        public static final int emailComposeSubjectValue = 2131690182;
        public static final int emailComposeTOGroup = 2131690175;
        public static final int emailComposeToValue = 2131690176;

        public static final int emailComposeToValueProgressBar = 2131690078;

        public static final int emailDetailHTMLBody = 2131690219;
        public static final int emailDetailPlainTextBody = 2131690218;
        public static final int emailDetailsAttachmentsGroup = 2131690209;
        public static final int emailDetailsAttachmentsHeader = 2131690210;
        public static final int emailDetailsAttachmentsHeaderClip = 2131690211;
        public static final int emailDetailsAttachmentsHeaderExpander = 2131690213;
        public static final int emailDetailsAttachmentsHeaderSummary = 2131690212;
        public static final int emailDetailsBCCGroup = 2131690205;
        public static final int emailDetailsBCCLabel = 2131690206;
        public static final int emailDetailsBCCValue = 2131690207;
        public static final int emailDetailsCCGroup = 2131690202;
        public static final int emailDetailsCCLabel = 2131690203;
        public static final int emailDetailsCCValue = 2131690204;
        public static final int emailDetailsDate = 2131690208;
        public static final int emailDetailsFromGroup = 2131690196;
        public static final int emailDetailsFromLabel = 2131690197;
        public static final int emailDetailsFromValue = 2131690198;
        public static final int emailDetailsPlainTextBodyGroup = 2131690216;
        public static final int emailDetailsScrollview = 2131690174;
        public static final int emailDetailsSubject = 2131690215;
        public static final int emailDetailsSubjectGroup = 2131690214;
        public static final int emailDetailsTOGroup = 2131690199;
        public static final int emailDetailsToLabel = 2131690200;
        public static final int emailDetailsToValue = 2131690201;
        public static final int emailDetailsViewHTMLTextButton = 2131690217;
        public static final int emailFolderIcon = 2131690241;
        public static final int emailFolderNameLine = 2131690242;
        public static final int emailFolderTreeSpacerIcon = 2131690240;
        public static final int emailHtmlBody = 2131690192;
        public static final int emailIsCalendarNotificationIndicator = 2131690236;
        public static final int emailListMultipleActionDeleteButton = 2131690228;
        public static final int emailListMultipleActionFlagUnflagButton = 2131690227;
        public static final int emailListMultipleActionGroup = 2131690225;
        public static final int emailListMultipleActionHeaderGroup = 2131690220;
        public static final int emailListMultipleActionMarkReadUnreadButton = 2131690226;
        public static final int emailListMultipleActionMoveButton = 2131690229;
        public static final int emailListMultipleActionSelectAll = 2131690221;
        public static final int emailListSearchFieldSelector = 2131690224;
        public static final int emailListSearchFieldSelectorLabel = 2131690223;
        public static final int emailListSearchGroup = 2131690222;
        public static final int emailSummaryAttachmentIndicator = 2131690232;
        public static final int emailSummaryBodyLine = 2131690239;
        public static final int emailSummaryFlagStateIndicator = 2131690237;
        public static final int emailSummaryImportanceIndicator = 2131690233;
        public static final int emailSummarySelectionCheckbox = 2131690230;
        public static final int emailSummarySenderLine = 2131690231;
        public static final int emailSummarySentDate = 2131690238;
        public static final int emailSummaryStateIndicator = 2131690234;
        public static final int emailSummarySubjectLine = 2131690235;

        public static final int last_seven_days_rel_layout = 2131689970;

        public static final int last_seven_days_history_view = 2131689971;

        public static final int last_seven_days_history_text = 2131689972;

        public static final int last_seven_days_history_img = 2131689973;

        public static final int last_month_rel_layout = 2131689976;

        public static final int last_month_history_view = 2131689977;

        public static final int last_month_history_text = 2131689978;

        public static final int last_month_history_img = 2131689979;

        public static final int last_seven_days_listView = 2131689975;

        public static final int last_month_listView = 2131689981;

        public static final int error_console = 2131690526;

        public static final int fullscreen_custom_content = 2131690525;

        public static final int contentPanel = 2131690507;

        public static final int datePicker= 2131690509;

        public static final int dateTimePickerCancel= 2131690512;

        public static final int dateTimePickerAccept= 2131690513;

        public static final int export_progress = 2131690499;

        public static final int export_root = 2131690496;

        public static final int import_progress = 2131690504;

        public static final int import_root = 2131690501;

        public static final int feedback = 2131689868;

        public static final int message = 2131689867;

        public static final int icon = 2131689722;

        public static final int info_browser = 2131690587;

        public static final int group_detail_container = 2131689505;
        public static final int group_chat_container = 2131689507;
        public static final int group_list = 2131689506;
        public static final int groupListSearchBox = 2131689881;
        public static final int groupListGroupName = 2131689950;
        public static final int groupDetailGroupName = 2131689882;
        public static final int groupDetailPrivate = 2131689877;
        public static final int groupDetailAddUserButton = 2131689879;
        public static final int groupListLastPostBy = 2131689951;
        public static final int groupDetailAutocomplete = 2131689878;
        public static final int groupDetailUserList = 2131689880;
        public static final int groupListLastPostDate = 2131689952;
        public static final int groupPic = 2131689948;
        public static final int group_icon_frame = 2131689947;
        public static final int go_back = 2131690454;
        public static final int go_forward = 2131690455;
        public static final int home = 2131689498;
        public static final int menu_refresh = 2131690558;
        public static final int menu_search = 2131690556;
        public static final int menu_home = 2131690557;
        public static final int menu_save = 2131690562;
        public static final int menu_edit_group = 2131690560;
        public static final int menu_delete_group = 2131690561;
        public static final int menu_new = 2131690563;
        public static final int menu_info = 2131690559;
        public static final int menu_go_home = 2131690579;
        public static final int menu_pending_items_delete_all = 2131690584;
        public static final int menu_pending_items_for_app_zone_delete_all = 2131690586;
        public static final int menu_pending_items_refresh = 2131690585;
        public static final int menu_pending_items_send_all = 2131690583;
        public static final int menu_pending_uploads_clear_completed = 2131690589;
        public static final int menu_pending_uploads_pause_all = 2131690590;
        public static final int menu_pending_uploads_refresh = 2131690594;
        public static final int menu_pending_uploads_resume_all = 2131690591;
        public static final int menu_pending_uploads_start_all = 2131690593;
        public static final int menu_pending_uploads_stop_all = 2131690592;

    }
}
