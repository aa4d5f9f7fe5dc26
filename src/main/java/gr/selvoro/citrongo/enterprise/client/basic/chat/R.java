package gr.selvoro.citrongo.enterprise.client.basic.chat;

public final class R {
    
    public static final class xml {
        public static final int appzone_settings=0x7f060002;
        public static final int appzone_user_info=0x7f060003;
        public static final int authenticator=0x7f060004;
        public static final int settings=0x7f060008;
        public static final int settings_about=0x7f060009;
        public static final int settings_advanced_email=0x7f06000a;
        public static final int settings_advanced_folders=0x7f06000b;
        public static final int settings_advanced_messages=0x7f06000c;
        public static final int settings_debug=0x7f06000d;
        public static final int settings_general=0x7f06000f;
        public static final int settings_live=0x7f060010;
        public static final int settings_security=0x7f060011;
        public static final int settings_sync=0x7f060012;
    }

    public static final class styleable {
        public static final int[] CirclePageIndicator={
            0x10100c4, 0x10100d4, 0x7f010005, 0x7f010006, 
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 
            0x7f01000b
        };
        public static final int[] EditTextPreference={
            0x7f01000c
        };
        public static final int[] FlexibleImageView={
            0x7f01000d
        };
        public static final int[] FloatLabelLayout={
            0x7f01000e, 0x7f01000f
        };
        public static final int[] IconPreference={
            0x7f010010, 0x7f010011
        };
        public static final int[] LoadingImageView={
            0x7f010012, 0x7f010013, 0x7f010014
        };
        public static final int[] NumberPickerPreference={
            0x10101ed, 0x7f010015, 0x7f010016, 0x7f010017, 
            0x7f010018, 0x7f010019
        };
        public static final int[] PagerSlidingTabStrip={
            0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 
            0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021, 
            0x7f010022, 0x7f010023, 0x7f010024
        };
        public static final int EditTextPreference_validator=0;
        public static final int FlexibleImageView_cacheImage=0;
        public static final int FloatLabelLayout_floatLabelSidePadding=1;
        public static final int FloatLabelLayout_floatLabelTextAppearance=0;
        public static final int IconPreference_badge=0;
        public static final int IconPreference_showBadge=1;
        public static final int LoadingImageView_circleCrop=2;
        public static final int LoadingImageView_imageAspectRatio=1;
        public static final int LoadingImageView_imageAspectRatioAdjust=0;
        public static final int NumberPickerPreference_android_defaultValue=0;
        public static final int NumberPickerPreference_endRange=2;
        public static final int NumberPickerPreference_maxValue=4;
        public static final int NumberPickerPreference_startRange=1;
        public static final int NumberPickerPreference_step=3;
        public static final int NumberPickerPreference_wrap=5;
        public static final int PagerSlidingTabStrip_pstsDividerColor=2;
        public static final int PagerSlidingTabStrip_pstsDividerPadding=5;
        public static final int PagerSlidingTabStrip_pstsIndicatorColor=0;
        public static final int PagerSlidingTabStrip_pstsIndicatorHeight=3;
        public static final int PagerSlidingTabStrip_pstsScrollOffset=7;
        public static final int PagerSlidingTabStrip_pstsShouldExpand=9;
        public static final int PagerSlidingTabStrip_pstsTabBackground=8;
        public static final int PagerSlidingTabStrip_pstsTabPaddingLeftRight=6;
        public static final int PagerSlidingTabStrip_pstsTextAllCaps=10;
        public static final int PagerSlidingTabStrip_pstsUnderlineColor=1;
        public static final int PagerSlidingTabStrip_pstsUnderlineHeight=4;
    }

    public static final class style {
        public static final int ActionBarTabStyle_Actionbarstyle=0x7f0c0003;
        public static final int ActionBar_Solid_Actionbarstyle=0x7f0c0001;
        public static final int ActionBar_Transparent_Actionbarstyle=0x7f0c0002;
        public static final int ActionButton_CloseMode_Actionbarstyle=0x7f0c0004;
        public static final int ButtonMyHoloAppTheme=0x7f0c0006;
        public static final int DarkAppTheme=0x7f0c0009;
        public static final int Day=0x7f0c000a;
        public static final int DropDownListView_Actionbarstyle=0x7f0c000b;
        public static final int DropDownNav_Actionbarstyle=0x7f0c000c;
        public static final int FONT_SIZE_BIGGER=0x7f0c0012;
        public static final int FONT_SIZE_BIGGER_DARK=0x7f0c0013;
        public static final int FONT_SIZE_BIGGER_TRANSPARENT=0x7f0c0014;
        public static final int FONT_SIZE_BIGGER__TEXT_FONT_SIZE_BIG=0x7f0c0015;
        public static final int FONT_SIZE_BIGGER__TEXT_FONT_SIZE_NORMAL=0x7f0c0016;
        public static final int FONT_SIZE_BIGGER__TEXT_FONT_SIZE_SMALL=0x7f0c0017;
        public static final int FONT_SIZE_BIGGER__TEXT_FONT_SIZE_XTRA_BIG=0x7f0c0018;
        public static final int FONT_SIZE_BIGGER__TEXT_FONT_SIZE_XTRA_SMALL=0x7f0c0019;
        public static final int FONT_SIZE_NORMAL=0x7f0c001a;
        public static final int FONT_SIZE_NORMAL_DARK=0x7f0c001b;
        public static final int FONT_SIZE_NORMAL_TRANSPARENT=0x7f0c001c;
        public static final int FONT_SIZE_NORMAL__TEXT_FONT_SIZE_BIG=0x7f0c001d;
        public static final int FONT_SIZE_NORMAL__TEXT_FONT_SIZE_NORMAL=0x7f0c001e;
        public static final int FONT_SIZE_NORMAL__TEXT_FONT_SIZE_SMALL=0x7f0c001f;
        public static final int FONT_SIZE_NORMAL__TEXT_FONT_SIZE_XTRA_BIG=0x7f0c0020;
        public static final int FONT_SIZE_NORMAL__TEXT_FONT_SIZE_XTRA_SMALL=0x7f0c0021;
        public static final int FONT_SIZE_SMALLER=0x7f0c0022;
        public static final int FONT_SIZE_SMALLER_DARK=0x7f0c0023;
        public static final int FONT_SIZE_SMALLER_TRANSPARENT=0x7f0c0024;
        public static final int FONT_SIZE_SMALLER__TEXT_FONT_SIZE_BIG=0x7f0c0025;
        public static final int FONT_SIZE_SMALLER__TEXT_FONT_SIZE_NORMAL=0x7f0c0026;
        public static final int FONT_SIZE_SMALLER__TEXT_FONT_SIZE_SMALL=0x7f0c0027;
        public static final int FONT_SIZE_SMALLER__TEXT_FONT_SIZE_XTRA_BIG=0x7f0c0028;
        public static final int FONT_SIZE_SMALLER__TEXT_FONT_SIZE_XTRA_SMALL=0x7f0c0029;
        public static final int FONT_SIZE_XTRA_BIGGER=0x7f0c002a;
        public static final int FONT_SIZE_XTRA_BIGGER_DARK=0x7f0c002b;
        public static final int FONT_SIZE_XTRA_BIGGER_TRANSPARENT=0x7f0c002c;
        public static final int FONT_SIZE_XTRA_BIGGER__TEXT_FONT_SIZE_BIG=0x7f0c002d;
        public static final int FONT_SIZE_XTRA_BIGGER__TEXT_FONT_SIZE_NORMAL=0x7f0c002e;
        public static final int FONT_SIZE_XTRA_BIGGER__TEXT_FONT_SIZE_SMALL=0x7f0c002f;
        public static final int FONT_SIZE_XTRA_BIGGER__TEXT_FONT_SIZE_XTRA_BIG=0x7f0c0030;
        public static final int FONT_SIZE_XTRA_BIGGER__TEXT_FONT_SIZE_XTRA_SMALL=0x7f0c0031;
        public static final int FONT_SIZE_XTRA_SMALLER=0x7f0c0032;
        public static final int FONT_SIZE_XTRA_SMALLER_DARK=0x7f0c0033;
        public static final int FONT_SIZE_XTRA_SMALLER_TRANSPARENT=0x7f0c0034;
        public static final int FONT_SIZE_XTRA_SMALLER__TEXT_FONT_SIZE_BIG=0x7f0c0035;
        public static final int FONT_SIZE_XTRA_SMALLER__TEXT_FONT_SIZE_NORMAL=0x7f0c0036;
        public static final int FONT_SIZE_XTRA_SMALLER__TEXT_FONT_SIZE_SMALL=0x7f0c0037;
        public static final int FONT_SIZE_XTRA_SMALLER__TEXT_FONT_SIZE_XTRA_BIG=0x7f0c0038;
        public static final int FONT_SIZE_XTRA_SMALLER__TEXT_FONT_SIZE_XTRA_SMALL=0x7f0c0039;
        public static final int GoButtonBarButtonStyle=0x7f0c003a;
        public static final int GoButtonBarStyle=0x7f0c003b;
        public static final int GoButtonStyle=0x7f0c003c;
        public static final int GoDialogTheme=0x7f0c003d;
        public static final int GoListViewStyle=0x7f0c003e;
        public static final int GoTheme=0x7f0c003f;
        public static final int GoTheme_NoActionBar=0x7f0c0040;
        public static final int GoTheme_NoStatusBarShadow=0x7f0c0041;
        public static final int GoTheme_NoTitleBar_Fullscreen=0x7f0c0042;
        public static final int GoTheme_Popup=0x7f0c0043;
        public static final int ImageButtonMyHoloAppTheme=0x7f0c0044;
        public static final int Koukouroukou=0x7f0c0045;
        public static final int ListViewMyHoloAppTheme=0x7f0c0046;
        public static final int ListViewMyHoloAppTheme_White=0x7f0c0047;
        public static final int Month=0x7f0c0048;
        public static final int MyHoloAppTheme=0x7f0c004b;
        public static final int MyHoloDialogTheme=0x7f0c004c;
        public static final int MyStyle=0x7f0c004e;
        public static final int OverFlow=0x7f0c0050;
        public static final int PopupMenu_Actionbarstyle=0x7f0c0051;
        public static final int ProgressBarMyHoloAppTheme=0x7f0c0053;
        public static final int ProgressBar_Actionbarstyle=0x7f0c0052;
        public static final int RatingBarMyHoloAppTheme=0x7f0c0054;
        public static final int RatingBarSmallMyHoloAppTheme=0x7f0c0055;
        public static final int SpinnerItemMyHoloAppTheme=0x7f0c0058;
        public static final int SpinnerMyHoloAppTheme=0x7f0c0059;
        public static final int TextAppearanceEditTextLabel=0x7f0c0069;
        public static final int TextAppearanceWizardFinish=0x7f0c006a;
        public static final int Theme=0x7f0c006b;
        public static final int Theme_Actionbarstyle=0x7f0c006c;
        public static final int Theme_Actionbarstyle_Widget=0x7f0c006d;
        public static final int Theme_D1=0x7f0c006e;
        public static final int Theme_Transparent=0x7f0c006f;
        public static final int Theme_tranlucent=0x7f0c0070;
        public static final int TitleBar=0x7f0c0071;
        public static final int TitleBarOperation=0x7f0c0072;
        public static final int TitleBarText=0x7f0c0073;
        public static final int ToggleMyHoloAppTheme=0x7f0c0074;
        public static final int TransparentProgressDialogStyle=0x7f0c0075;
        public static final int WindowTitleBackground=0x7f0c0077;
        public static final int WizardFormLabel=0x7f0c0078;
        public static final int WizardPageContainer=0x7f0c0079;
        public static final int WizardPageTitle=0x7f0c007a;
        public static final int Year=0x7f0c007b;
        public static final int _MyHoloAppTheme=0x7f0c007c;
        public static final int _MyHoloDialogTheme=0x7f0c007d;
        public static final int customTheme=0x7f0c0080;
        public static final int table_style=0x7f0c0082;
        public static final int tablerow_style=0x7f0c0083;
        public static final int textview_in_row_style=0x7f0c0084;
        public static final int textview_style=0x7f0c0085;
    }

    public static final class string {
        public static final int ABOUT_PREFERENCE_TITLE=0x7f080044;
        public static final int ACCEPT=0x7f080045;
        public static final int ACCOUNT_PREFERENCE_TITLE=0x7f080046;
        public static final int ADDRESS=0x7f080047;
        public static final int ADD_BOOKMARK=0x7f080048;
        public static final int ADD_EMAIL_RECIPIENT_FAILED=0x7f080049;
        public static final int ADD_TO_CONTACTS=0x7f08004a;
        public static final int ADMINISTRATOR_REMOTE_CMD_LOGOUT_MSG=0x7f08004b;
        public static final int ADMINISTRATOR_REMOTE_CMD_TITLE=0x7f08004c;
        public static final int ADMINISTRATOR_REMOTE_CMD_WIPEDATA_MSG=0x7f08004d;
        public static final int ADMIN_CHANGE_PASSWORD_MESSAGE=0x7f08004e;
        public static final int ADMIN_PASSPHRASE_MESSAGE=0x7f08004f;
        public static final int ADMIN_PASSWORD_MESSAGE=0x7f080050;
        public static final int ALL_EMAIL_SLOTS_ARE_FULL_SELECT_WHICH_ONE_TO_REMOVE=0x7f080051;
        public static final int ALREADY_USER=0x7f080052;
        public static final int APPLICATION_ERROR=0x7f080053;
        public static final int ATTENDEES_CANNOT_BE_EMPTY_ERROR_TEXT=0x7f080054;
        public static final int AUTHENTICATION_REQUIRED=0x7f080055;
        public static final int A_CRITICAL_CLIENT_UPDATE_IS_PRESENT=0x7f080056;
        public static final int A_CRITICAL_UPDATED_IS_PRESENT=0x7f080057;
        public static final int A_MINOR_UPDATE_IS_UPDATE=0x7f080058;
        public static final int BACK=0x7f080059;
        public static final int BOX_FILEANDFOLDERS_CONTENTS_MAIN_PAGE_TITLE=0x7f08005a;
        public static final int CALENDAR_EVENT_ALLDAY_EVENT=0x7f08005b;
        public static final int CALENDAR_EVENT_APPOINTMENT_CANCEL=0x7f08005c;
        public static final int CALENDAR_EVENT_CONFLICTS_PAGE_TITLE=0x7f08005d;
        public static final int CALENDAR_EVENT_CREATE_NEW_APPOINTMENT_PAGE_TITLE=0x7f08005e;
        public static final int CALENDAR_EVENT_CREATE_NEW_MEETING_PAGE_TITLE=0x7f08005f;
        public static final int CALENDAR_EVENT_CREATION_CANCEL=0x7f080060;
        public static final int CALENDAR_EVENT_DETAILS_PAGE_TITLE=0x7f080061;
        public static final int CALENDAR_EVENT_END_TIME=0x7f080062;
        public static final int CALENDAR_EVENT_LOCATION=0x7f080063;
        public static final int CALENDAR_EVENT_MEETING_CANCEL=0x7f080064;
        public static final int CALENDAR_EVENT_START_TIME=0x7f080065;
        public static final int CALENDAR_EVENT_TRACKING_PAGE_TITLE=0x7f080066;
        public static final int CALENDAR_INVITATIONS_PAGE_TITLE=0x7f080067;
        public static final int CALENDAR_MAIN_PAGE_TITLE=0x7f080068;
        public static final int CAMERA_CAPTURE_MAIN_PAGE_TITLE=0x7f080069;
        public static final int CANCEL=0x7f08006a;
        public static final int CANCEL_BUTTON=0x7f08006b;
        public static final int CANNOT_MOVE_TASK=0x7f08006c;
        public static final int CANNOT_OPEN_FILE=0x7f08006d;
        public static final int CANNOT_RUN_ON_ROOTED_DEVICE=0x7f08006e;
        public static final int CERTIFICATE_PASSWORD_DIALOG_PROMPT=0x7f08006f;
        public static final int CERTIFICATE_PASSWORD_DIALOG_TITLE=0x7f080070;
        public static final int CHANGED_PASSWORD_PASSWORD_VALIDATED=0x7f080071;
        public static final int CHANGED_TOO_EARLY_PASSPHRASE_DIALOG_PROMPT=0x7f080072;
        public static final int CHANGED_TOO_EARLY_PASSWORD_DIALOG_PROMPT=0x7f080073;
        public static final int CHANGE_OLD_PASSPHRASE=0x7f080074;
        public static final int CHANGE_OLD_PASSWORD=0x7f080075;
        public static final int CHANGE_PASSPHRASE_CONFIRM=0x7f080076;
        public static final int CHANGE_PASSPHRASE_DIALOG_TITLE=0x7f080077;
        public static final int CHANGE_PASSWORD_CONFIRM=0x7f080078;
        public static final int CHANGE_PASSWORD_DIALOG_TITLE=0x7f080079;
        public static final int CHECKBOX_ARE_NOT_CHECKED=0x7f08007a;
        public static final int CHECKBOX_MUST_BE_CHECKED=0x7f08007b;
        public static final int CLICK_TO_ADD_LOCAL_FILE=0x7f08007c;
        public static final int CLICK_TO_ADD_MORE_LOCAL_FILE=0x7f08007d;
        public static final int CLIENT_UPDATE_NOTIFICATION_TEXT=0x7f08007e;
        public static final int CLOSE=0x7f08007f;
        public static final int CLOUD_FILEANDFOLDERS_CONTENTS_MAIN_PAGE_TITLE=0x7f080080;
        public static final int CLOUD_FILEANDFOLDERS_MAIN_PAGE_TITLE=0x7f080081;
        public static final int COMMUNICATION_ERROR=0x7f080082;
        public static final int COMPANY_NAME=0x7f080083;
        public static final int COMPOSE_NEW_EMAIL_PAGE_TITLE=0x7f080084;
        public static final int CONFIRM_PASSPHRASE_BUTTON_TEXT=0x7f080085;
        public static final int CONNECTIVITY_INDICATOR_NET_TEXT=0x7f080086;
        public static final int CONNECTIVITY_INDICATOR_NET_TITLE=0x7f080087;
        public static final int CONNECTIVITY_INDICATOR_SERVER_TEXT=0x7f080088;
        public static final int CONNECTIVITY_INDICATOR_SERVER_TITLE=0x7f080089;
        public static final int CONTACTS_GAL_MAIN_PAGE_TITLE=0x7f08008a;
        public static final int CONTACTS_MAIN_PAGE_TITLE=0x7f08008b;
        public static final int CONTACTS_MANDATORY_FIELD_ERROR=0x7f08008c;
        public static final int CONTACT_CREATE_NEW_PAGE_TITLE=0x7f08008d;
        public static final int CONTACT_DETAILS_PAGE_TITLE=0x7f08008e;
        public static final int CONTACT_DOES_NOT_CONTAIN_EMAIL=0x7f08008f;
        public static final int CONTACT_EMAIL=0x7f080090;
        public static final int CREATE_DEMO_ACCOUNT_IN_PROGRESS=0x7f080091;
        public static final int CREATE_NEW_TASK_FOLDER_MSG=0x7f080092;
        public static final int CREATING_DEMO_ACCOUNT=0x7f080093;
        public static final int CREATING_DEMO_ACCOUNT_DOMAIN_INVALID_CHAR_SET=0x7f080094;
        public static final int CREATING_DEMO_ACCOUNT_DOMAIN_INVALID_END=0x7f080095;
        public static final int CREATING_DEMO_ACCOUNT_DOMAIN_INVALID_START=0x7f080096;
        public static final int CREATING_DEMO_ACCOUNT_DOMAIN_NOT_AVAILABLE=0x7f080097;
        public static final int CREATING_DEMO_ACCOUNT_DOMAIN_TOO_BIG=0x7f080098;
        public static final int CREATING_DEMO_ACCOUNT_ERROR_TITLE=0x7f080099;
        public static final int CREATING_DEMO_ACCOUNT_FAILED_NO_NETWORK=0x7f08009a;
        public static final int CREATING_DEMO_ACCOUNT_FAILED_UNKNOWN=0x7f08009b;
        public static final int CREATING_DEMO_ACCOUNT_INVALID_EMAIL=0x7f08009c;
        public static final int CREATING_DEMO_ACCOUNT_RESUME=0x7f08009d;
        public static final int DATA_SENT_SUCCESFULLY=0x7f0800a0;
        public static final int DATETIME_PICKER_BUTTON_CANCEL=0x7f0800a1;
        public static final int DATETIME_PICKER_BUTTON_SET=0x7f0800a2;
        public static final int DECLINE=0x7f0800a3;
        public static final int DELETE_CURRENT_FOLDER_AND_CONTENTS=0x7f0800a4;
        public static final int DELETE_HISTORY=0x7f0800a5;
        public static final int DELETE_UPLOADING_DEPENDENCY_WARNING=0x7f0800a6;
        public static final int DEMO_CAPTION=0x7f0800a7;
        public static final int DOMAIN_NAME=0x7f0800a8;
        public static final int DONE=0x7f0800a9;
        public static final int DOWNLOADING_FILE_NOTIFICATION_TEXT=0x7f0800aa;
        public static final int DOWNLOADING_PROGRESS=0x7f0800ab;
        public static final int DOWNLOAD_FILE_QUESTION=0x7f0800ac;
        public static final int DOWNLOAD_LOCAL_FILE_QUESTION=0x7f0800ad;
        public static final int EMAILS_CANNOT_BE_MOVED_INTO_SELF=0x7f0800ae;
        public static final int EMAIL_ATTACHMENTS_PAGE_TITLE=0x7f0800af;
        public static final int EMAIL_DISCARDED=0x7f0800b0;
        public static final int EMAIL_FOLDERS_MAIN_PAGE_TITLE=0x7f0800b1;
        public static final int EMAIL_HINT=0x7f0800b2;
        public static final int EMAIL_LIST_PAGE_TITLE=0x7f0800b3;
    }
}
