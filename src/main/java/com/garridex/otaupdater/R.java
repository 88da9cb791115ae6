package com.garridex.otaupdater;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_blue_disabled=0x7f020000;
        public static final int button_blue_hit=0x7f020001;
        public static final int button_blue_normal=0x7f020002;
        public static final int button_blue_selector=0x7f020003;
        public static final int button_grey_disabled=0x7f020004;
        public static final int button_grey_hit=0x7f020005;
        public static final int button_grey_normal=0x7f020006;
        public static final int button_grey_selector=0x7f020007;
        public static final int icon=0x7f020008;
        public static final int icon_dialogue_alert=0x7f020009;
        public static final int icon_dialogue_downloaded=0x7f02000a;
        public static final int icon_dialogue_info=0x7f02000b;
        public static final int icon_dialogue_restarting=0x7f02000c;
        public static final int icon_dialogue_update=0x7f02000d;
        public static final int loading_bar=0x7f02000e;
        public static final int loading_bar_inside=0x7f02000f;
        public static final int loading_bar_outside=0x7f020010;
        public static final int oob_bg_image=0x7f020011;
        public static final int popup_bg=0x7f020012;
        public static final int popup_menus_solid_line_full_length=0x7f020013;


        public static final int popup_menus_solid_line_full_length_white=0x7f020014;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int progress_view=0x7f030001;
        public static final int progress_view_middle=0x7f030002;
        public static final int progress_view_top=0x7f030003;
        public static final int two_buttons=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int checking=0x7f040001;
        public static final int checking_body=0x7f040002;
        public static final int verifying=0x7f040003;
        public static final int verifying_body=0x7f040004;
        public static final int update_available=0x7f040005;
        public static final int update_available_body=0x7f040006;
        public static final int update_required=0x7f040007;
        public static final int update_required_body=0x7f040008;
        public static final int update_mandatory=0x7f040009;
        public static final int update_mandatory_body=0x7f04000a;
        public static final int update_later=0x7f04000b;
        public static final int update_now=0x7f04000c;
        public static final int begin_download=0x7f04000d;
        public static final int cancel_download=0x7f04000e;
        public static final int cancel=0x7f04000f;
        public static final int dont_show_again=0x7f040010;
        public static final int downloading_fore=0x7f040011;
        public static final int downloading_fore_body=0x7f040012;

        public static final int image_download_title=0x7f040013;
        public static final int downloading_back=0x7f040014;
        public static final int downloading_back_body=0x7f040015;
        public static final int downloading_back_noti=0x7f040016;
        public static final int downloading_back_noti_body=0x7f040017;
        public static final int error_noti_title=0x7f040018;
        public static final int general_error=0x7f040019;
        public static final int general_error_body=0x7f04001a;
        public static final int server_down=0x7f04001b;
        public static final int server_down_body=0x7f04001c;
        public static final int noti_server_down=0x7f04001d;
        public static final int noti_server_down_body=0x7f04001e;
        public static final int cannot_resume=0x7f04002f;
        public static final int cannot_resume_body=0x7f040030;
        public static final int noti_cannot_resume=0x7f04001f;
        public static final int noti_cannot_resume_body=0x7f040020;
        public static final int device_not_found=0x7f040031;
        public static final int device_not_found_body=0x7f040032;
        public static final int noti_device_not_found=0x7f040021;
        public static final int noti_device_not_found_body=0x7f040022;
        public static final int file_already_exists=0x7f040033;
        public static final int file_already_exists_body=0x7f040034;
        public static final int noti_file_already_exists=0x7f040023;
        public static final int noti_file_already_exists_body=0x7f040024;
        public static final int file_error=0x7f040035;
        public static final int file_error_body=0x7f040036;
        public static final int noti_file_error=0x7f040025;
        public static final int noti_file_error_body=0x7f040026;
        public static final int http_data_error=0x7f040037;
        public static final int http_data_error_body=0x7f040038;
        public static final int noti_http_data_error=0x7f040027;
        public static final int noti_http_data_error_body=0x7f040028;
        public static final int too_many_redirects=0x7f040039;
        public static final int too_many_redirects_body=0x7f04003a;
        public static final int noti_too_many_redirects=0x7f040029;
        public static final int noti_too_many_redirects_body=0x7f04002a;
        public static final int unknown_error=0x7f04003b;
        public static final int unknown_error_body=0x7f04003c;
        public static final int noti_unknown_error=0x7f04002b;
        public static final int noti_unknown_error_body=0x7f04002c;
        public static final int noti_error=0x7f04002d;
        public static final int noti_body=0x7f04002e;
        public static final int unsupported_platform=0x7f04003d;
        public static final int unsupported_platform_body=0x7f04003e;
        public static final int noti_unsupported_platform=0x7f04003f;
        public static final int noti_unsupported_platform_body=0x7f040040;
        public static final int no_affiliate=0x7f040041;
        public static final int no_affiliate_body=0x7f040042;


        public static final int no_configuration=0x7f040043;
        public static final int no_configuration_body=0x7f040044;


        public static final int not_enough_space=0x7f040045;
        public static final int not_enough_space_body=0x7f040046;
        public static final int noti_not_enough_space=0x7f040047;
        public static final int noti_not_enough_space_body=0x7f040048;
        public static final int battery_too_low=0x7f040049;
        public static final int battery_too_low_body=0x7f04004a;
        public static final int noti_battery_too_low=0x7f04004b;
        public static final int noti_battery_too_low_body=0x7f04004c;
        public static final int file_corrupted=0x7f04004d;
        public static final int file_corrupted_body=0x7f04004e;
        public static final int noti_file_corrupted=0x7f04004f;
        public static final int noti_file_corrupted_body=0x7f040050;
        public static final int no_connection=0x7f040051;
        public static final int no_connection_body=0x7f040052;
        public static final int noti_no_connection=0x7f040053;
        public static final int noti_no_connection_body=0x7f040054;
        public static final int up_to_date=0x7f040055;
        public static final int up_to_date_body=0x7f040056;
        public static final int downloaded=0x7f040057;
        public static final int downloaded_body=0x7f040058;
        public static final int noti_downloaded=0x7f040059;
        public static final int noti_downloaded_body=0x7f04005a;
        public static final int restarting=0x7f04005b;
        public static final int restart_body=0x7f04005c;
        public static final int ok=0x7f04005d;
        public static final int reboot=0x7f04005f;
        public static final int close=0x7f04005e;
        public static final int learn_more=0x7f040060;
        public static final int update_complete=0x7f040061;
        public static final int update_complete_body=0x7f040062;
        public static final int log_responses=0x7f040063;
        public static final int server_address=0x7f040064;
        public static final int update_kbc=0x7f040065;
        public static final int update_kbc_body=0x7f040066;
        public static final int update_kbc_progress=0x7f040067;
        public static final int update_kbc_progress_body=0x7f040068;
        public static final int update_kbc_error=0x7f040069;
        public static final int update_kbc_error_body=0x7f04006a;
        public static final int noti_update_available=0x7f04006b;
        public static final int noti_update_available_body=0x7f04006c;
        public static final int check_for_updates=0x7f040072;
        public static final int last_checked=0x7f040073;


        public static final int check_update_available=0x7f04006d;
        public static final int check_update_available_body=0x7f04006e;
        public static final int check_update_now=0x7f04006f;
        public static final int check_update_later=0x7f040070;
        public static final int new_features=0x7f040071;
        public static final int up_to_date_title=0x7f040075;
        public static final int verifying_title=0x7f040076;
        public static final int checking_title=0x7f040074;
        public static final int update_available_title=0x7f040077;
        public static final int downloading_fore_title=0x7f040078;
        public static final int downloading_pct=0x7f040079;
        public static final int update_size=0x7f04007a;
        public static final int downloaded_title=0x7f04007b;
        public static final int error_title=0x7f04007c;
        public static final int error_body=0x7f04007d;
        public static final int battery_too_low_title=0x7f04007f;
        public static final int no_connection_title=0x7f04007e;
        public static final int check_now=0x7f040080;
        public static final int try_again=0x7f040081;
        public static final int restart=0x7f040082;
        public static final int restart_now=0x7f040083;
        public static final int version_100=0x7f040084;
        public static final int version_100_title=0x7f040085;
        public static final int new_feature_100_1=0x7f040086;
    }
    public static final class id {
        public static final int checkbox_dont_show_again=0x7f070002;
        public static final int DIALOG_CHECKING=0x7f070006;
        public static final int DIALOG_UPDATE_STATUS=0x7f070005;
        public static final int DIALOG_UP_TO_DATE=0x7f070007;
        public static final int DIALOG_UPDATE_AVAILABLE=0x7f070008;
        public static final int DIALOG_UPDATE_REQUIRED=0x7f070009;
        public static final int DIALOG_UPDATE_MANDATORY=0x7f07000a;
        public static final int DIALOG_DOWNLOADING=0x7f07000b;
        public static final int DIALOG_DOWNLOADED=0x7f07000c;
        public static final int DIALOG_DOWNLOAD_VERIFIED=0x7f07000d;
        public static final int DIALOG_ERROR_NO_WIFI=0x7f07000e;
        public static final int DIALOG_ERROR_SERVER_DOWN=0x7f07000f;
        public static final int DIALOG_ERROR_PLATFORM_UNSUPPORTED=0x7f070010;
        public static final int DIALOG_ERROR_NO_AFFILIATE=0x7f070011;


        public static final int DIALOG_ERROR_NO_CONFIGURATION=0x7f070012;


        public static final int DIALOG_ERROR_NO_CONNECTION=0x7f070013;
        public static final int DIALOG_ERROR_GENERAL=0x7f070014;
        public static final int DIALOG_DOWNLOAD_ERROR_CANNOT_RESUME=0x7f070015;
        public static final int DIALOG_DOWNLOAD_ERROR_DEVICE_NOT_FOUND=0x7f070016;
        public static final int DIALOG_DOWNLOAD_ERROR_FILE_ALREADY_EXISTS=0x7f070017;
        public static final int DIALOG_DOWNLOAD_ERROR_FILE_ERROR=0x7f070018;
        public static final int DIALOG_DOWNLOAD_ERROR_HTTP_DATA_ERROR=0x7f070019;
        public static final int DIALOG_DOWNLOAD_ERROR_UNHANDLED_HTTP_CODE=0x7f07001a;
        public static final int DIALOG_DOWNLOAD_ERROR_INSUFFICIENT_SPACE=0x7f07001b;
        public static final int DIALOG_DOWNLOAD_ERROR_TOO_MANY_REDIRECTS=0x7f07001c;
        public static final int DIALOG_DOWNLOAD_ERROR_UNKNOWN=0x7f07001d;
        public static final int top_level=0x7f07001e;
        public static final int otaupdater_main_frame=0x7f07001f;
        public static final int include1=0x7f070020;


        public static final int include2=0x7f070021;
        public static final int include3=0x7f070022;
        public static final int release_note_container=0x7f070023;
        public static final int scroll_view=0x7f070024;
        public static final int release_note=0x7f070025;
        public static final int progress_bar_text1=0x7f070026;
        public static final int progress_bar_text2=0x7f070027;
        public static final int progress_view_title=0x7f070028;
        public static final int progress_view_text=0x7f070029;
        public static final int dialog_error_contact_customer_care=0x7f070003;
        public static final int dialog_error_try_again_later=0x7f070004;


        public static final int progress_bar_horizontal=0x7f070000;
        public static final int progress_bar_circular=0x7f070001;
        public static final int checkbox=0x7f07002a;


        public static final int button1=0x7f07002b;
        public static final int button2=0x7f07002c;
    }
    public static final class color {
        public static final int kobo_dark_gray=0x7f050000;
        public static final int kobo_medium_gray=0x7f050001;
        public static final int kobo_light_gray=0x7f050002;
        public static final int kobo_dialog_gray=0x7f050003;
        public static final int kobo_white=0x7f050004;
        public static final int kobo_black=0x7f050005;
    }
    public static final class dimen {


        public static final int whats_new_line_spacing=0x7f060000;
        public static final int whats_new_dialog_width=0x7f060001;
    }
    public static final class style {
        public static final int Null=0x7f080000;











        public static final int TextAppearance_Holo_Widget_PopupMenu_Small_Kobo=0x7f08000d;
        public static final int TextAppearance_Holo_Widget_PopupMenu_Large_Kobo=0x7f08000c;


        public static final int Theme_Holo_Dialog_Alert_Kobo=0x7f080010;



        public static final int Theme_Holo_Kobo_NoTitle=0x7f080012;
        public static final int TextAppearance_Holo_Small_Kobo=0x7f080005;
        public static final int TextAppearance_Holo_Medium_Kobo=0x7f080004;
        public static final int TextAppearance_Holo_Large_Kobo=0x7f080003;
        public static final int TextAppearance_Holo_Kobo=0x7f080001;
        public static final int TextAppearance_Holo_Inverse_Kobo=0x7f080002;
        public static final int TextAppearance_Holo_Large_Inverse_Kobo=0x7f080006;
        public static final int TextAppearance_Holo_Medium_Inverse_Kobo=0x7f080007;
        public static final int TextAppearance_Holo_Small_Inverse_Kobo=0x7f080008;
        public static final int TextAppearance_Holo_SearchResult_Title_Kobo=0x7f080009;
        public static final int TextAppearance_Holo_SearchResult_Subtitle_Kobo=0x7f08000a;
        public static final int DialogWindowTitle_Holo_Kobo=0x7f08000f;
        public static final int TextAppearance_Holo_DialogWindowTitle_Kobo=0x7f08000e;
        public static final int Theme_Holo_Kobo=0x7f080011;
        public static final int TextAppearance_Holo_Widget_Button_Kobo=0x7f08000b;
    }
}
