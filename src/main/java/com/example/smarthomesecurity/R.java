package com.example.smarthomesecurity;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_green = 2131099673;
        public static int accent_red = 2131099676;
        public static int app_background = 2131099679;
        public static int bg_app = 2131099684;
        public static int bg_card = 2131099685;
        public static int bg_card_pressed = 2131099686;
        public static int bg_input = 2131099687;
        public static int black = 2131099689;
        public static int card_background = 2131099698;
        public static int card_stroke = 2131099699;
        public static int danger = 2131099704;
        public static int gemini_accent = 2131099751;
        public static int gemini_bg_end = 2131099752;
        public static int gemini_bg_start = 2131099753;
        public static int gemini_primary = 2131099754;
        public static int gemini_secondary = 2131099755;
        public static int glass_panel = 2131099756;
        public static int glass_stroke = 2131099757;
        public static int glass_surface = 2131099758;
        public static int gold = 2131099759;
        public static int ic_launcher_background = 2131099762;
        public static int input_background = 2131099763;
        public static int neon_cyan = 2131100415;
        public static int neon_cyan_dim = 2131100416;
        public static int neon_green = 2131100417;
        public static int neon_red = 2131100418;
        public static int primary_blue = 2131100421;
        public static int primary_dark = 2131100422;
        public static int primary_gold = 2131100425;
        public static int purple = 2131100432;
        public static int purple_200 = 2131100433;
        public static int purple_500 = 2131100434;
        public static int purple_700 = 2131100435;
        public static int shadow_start = 2131100442;
        public static int stroke_light = 2131100443;
        public static int success = 2131100444;
        public static int teal_200 = 2131100451;
        public static int teal_700 = 2131100452;
        public static int tech_bg_end = 2131100453;
        public static int tech_bg_start = 2131100454;
        public static int text_accent = 2131100455;
        public static int text_card_primary = 2131100456;
        public static int text_card_secondary = 2131100457;
        public static int text_hint = 2131100458;
        public static int text_page_subtitle = 2131100459;
        public static int text_page_title = 2131100460;
        public static int text_primary = 2131100461;
        public static int text_secondary = 2131100462;
        public static int transparent = 2131100465;
        public static int warning = 2131100466;
        public static int white = 2131100467;

        private color() {}
    }

    public static final class drawable {
        public static int bg_card_modern = 2131230842;
        public static int bg_gemini = 2131230843;
        public static int bg_gradient = 2131230844;
        public static int bg_input_modern = 2131230845;
        public static int bg_pill_button = 2131230846;
        public static int bg_tech = 2131230847;
        public static int btn_cyber_primary = 2131230852;
        public static int btn_gradient = 2131230853;
        public static int btn_royal = 2131230858;
        public static int card_background = 2131230859;
        public static int card_glass = 2131230860;
        public static int card_tech_light = 2131230861;
        public static int circle_shape = 2131230862;
        public static int front_door_color_icon = 2131230870;
        public static int ic_alert = 2131230871;
        public static int ic_door = 2131230875;
        public static int ic_drawer = 2131230876;
        public static int ic_gear_hd = 2131230877;
        public static int ic_hub = 2131230878;
        public static int ic_launcher_background = 2131230880;
        public static int ic_launcher_foreground = 2131230881;
        public static int ic_lock_open = 2131230882;
        public static int ic_motion = 2131230886;
        public static int ic_safe = 2131230891;
        public static int ic_sensor_hd = 2131230893;
        public static int ic_shield = 2131230894;
        public static int ic_sms = 2131230895;
        public static int ic_window = 2131230896;
        public static int ic_wireless = 2131230897;
        public static int input_cyber = 2131230898;
        public static int panel_cyber = 2131230970;
        public static int shape_circle_empty = 2131230971;
        public static int shape_circle_filled = 2131230972;
        public static int shape_ring = 2131230973;

        private drawable() {}
    }

    public static final class id {
        public static int btnAccountSettings = 2131296354;
        public static int btnAddHub = 2131296355;
        public static int btnAddRemote = 2131296356;
        public static int btnAddSensor = 2131296357;
        public static int btnArm = 2131296358;
        public static int btnBack = 2131296359;
        public static int btnBackspace = 2131296360;
        public static int btnBiometric = 2131296361;
        public static int btnCancelAnim = 2131296362;
        public static int btnConnect = 2131296363;
        public static int btnContinue = 2131296364;
        public static int btnDelRemotes = 2131296365;
        public static int btnDelSensors = 2131296366;
        public static int btnDelete = 2131296367;
        public static int btnDevices = 2131296368;
        public static int btnDisarm = 2131296369;
        public static int btnEditIcon = 2131296370;
        public static int btnEditPhones = 2131296371;
        public static int btnFactoryReset = 2131296372;
        public static int btnHistory = 2131296373;
        public static int btnManualRefresh = 2131296374;
        public static int btnPanic = 2131296375;
        public static int btnRefresh = 2131296376;
        public static int btnSavePhones = 2131296377;
        public static int btnSaveProfile = 2131296378;
        public static int btnSaveWifi = 2131296379;
        public static int btnSettings = 2131296380;
        public static int btnStopAlarmOverlay = 2131296381;
        public static int btnStopPair = 2131296382;
        public static int btnSyncCloud = 2131296383;
        public static int btnUploadPhoto = 2131296384;
        public static int cardBorderWrapper = 2131296389;
        public static int cardStatusPill = 2131296390;
        public static int containerWired1 = 2131296414;
        public static int containerWired2 = 2131296415;
        public static int dot1 = 2131296448;
        public static int dot2 = 2131296449;
        public static int dot3 = 2131296450;
        public static int dot4 = 2131296451;
        public static int gridDashboardSensors = 2131296503;
        public static int gridRemotes = 2131296504;
        public static int gridSensors = 2131296505;
        public static int headerBg = 2131296509;
        public static int iconContainer = 2131296517;
        public static int iconEdit = 2131296518;
        public static int imgHeaderLogo = 2131296524;
        public static int imgHubStatus = 2131296525;
        public static int imgIcon = 2131296526;
        public static int imgLockIcon = 2131296527;
        public static int imgLogIcon = 2131296528;
        public static int imgLoginLogo = 2131296529;
        public static int imgProfile = 2131296530;
        public static int imgPulse = 2131296531;
        public static int imgSensorIcon = 2131296532;
        public static int imgShield = 2131296533;
        public static int inpDeviceId = 2131296538;
        public static int inpEmail = 2131296539;
        public static int inpMobile = 2131296540;
        public static int inpName = 2131296541;
        public static int inpPass = 2131296542;
        public static int inpSsid = 2131296543;
        public static int ivAlarmPulse = 2131296548;
        public static int ivChildBird = 2131296549;
        public static int ivMotherBird = 2131296550;
        public static int ivPulseRing = 2131296551;
        public static int ivScanner = 2131296552;
        public static int ivSuccess = 2131296553;
        public static int ivVortex = 2131296554;
        public static int layoutAlarmOverlay = 2131296559;
        public static int layoutAnimation = 2131296560;
        public static int layoutBottomButtons = 2131296561;
        public static int layoutDashboard = 2131296562;
        public static int layoutDeleteAnim = 2131296563;
        public static int layoutLogin = 2131296564;
        public static int layoutSensorCard = 2131296565;
        public static int listHubs = 2131296572;
        public static int menuDevices = 2131296601;
        public static int menuLogout = 2131296602;
        public static int menuLogs = 2131296603;
        public static int menuWifi = 2131296604;
        public static int name1 = 2131296639;
        public static int name2 = 2131296640;
        public static int name3 = 2131296641;
        public static int name4 = 2131296642;
        public static int name5 = 2131296643;
        public static int phone1 = 2131296693;
        public static int phone2 = 2131296694;
        public static int phone3 = 2131296695;
        public static int phone4 = 2131296696;
        public static int phone5 = 2131296697;
        public static int progressBarTc = 2131296702;
        public static int recyclerLogs = 2131296708;
        public static int s1_delete = 2131296717;
        public static int s1_edit = 2131296718;
        public static int s1_icon = 2131296719;
        public static int s1_text = 2131296720;
        public static int swipeRefreshDashboard = 2131296782;
        public static int swipeRefreshHistory = 2131296783;
        public static int switchAgree = 2131296784;
        public static int switchBypass = 2131296785;
        public static int tvAppTitle = 2131296832;
        public static int tvSubTitle = 2131296833;
        public static int tvSubtitle = 2131296834;
        public static int tvTitle = 2131296835;
        public static int txtAlarmMsg = 2131296836;
        public static int txtAnimStatus = 2131296837;
        public static int txtBypassedTag = 2131296838;
        public static int txtConnectionStatus = 2131296839;
        public static int txtCounts = 2131296840;
        public static int txtCurrentId = 2131296841;
        public static int txtCurrentState = 2131296842;
        public static int txtDeleteStatus = 2131296843;
        public static int txtDeleteStatus2 = 2131296844;
        public static int txtEmptyLogs = 2131296845;
        public static int txtGsmSignal = 2131296846;
        public static int txtHubId = 2131296847;
        public static int txtHubName = 2131296848;
        public static int txtId = 2131296849;
        public static int txtLiveStatus = 2131296850;
        public static int txtLogMessage = 2131296851;
        public static int txtLogTime = 2131296852;
        public static int txtLogs = 2131296853;
        public static int txtName = 2131296854;
        public static int txtNoHubs = 2131296855;
        public static int txtOnlineStatus = 2131296856;
        public static int txtPageTitle = 2131296857;
        public static int txtSensorEmoji = 2131296858;
        public static int txtSensorName = 2131296859;
        public static int txtStatus = 2131296860;
        public static int txtTcContent = 2131296861;
        public static int txtTimer = 2131296862;
        public static int txtVideoDesc = 2131296863;
        public static int txtVideoTitle = 2131296864;
        public static int videoProgressBar = 2131296871;
        public static int videoView = 2131296872;
        public static int viewIndicator = 2131296873;
        public static int viewStatusLine = 2131296874;

        private id() {}
    }

    public static final class layout {
        public static int activity_account = 2131492892;
        public static int activity_app_lock = 2131492893;
        public static int activity_devices = 2131492894;
        public static int activity_history = 2131492895;
        public static int activity_hub_selection = 2131492896;
        public static int activity_main = 2131492897;
        public static int activity_sensor_detail = 2131492898;
        public static int activity_tc = 2131492899;
        public static int activity_wifi_config = 2131492900;
        public static int item_dashboard_sensor = 2131492918;
        public static int item_device = 2131492919;
        public static int item_device_card = 2131492920;
        public static int item_hub_card = 2131492921;
        public static int item_log_card = 2131492922;
        public static int item_sensor_card = 2131492923;
        public static int item_video_reel = 2131492924;
        public static int layout_settings_menu = 2131492925;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_smarthomesecurity = 2131820664;
        public static int PinButtonStyle = 2131820855;
        public static int Theme_SmartHomeSecurity = 2131821171;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
