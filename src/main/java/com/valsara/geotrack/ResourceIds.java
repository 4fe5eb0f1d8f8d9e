/*
 * Holds a fixed table of named integer identifiers, grouped in one nested class and read by other
 * code as ResourceIds.ViewIds.<name>. Each field is a compile-time constant, so code that uses one
 * gets the number copied in when it is compiled and shares no runtime state with this class. The
 * names are sorted by character code, uppercase before lowercase, and the values run without gaps
 * from 0x7f090000 upward, one per name. So a field's position in the listing and its value always
 * agree, and no method or order of calls is involved.
 */
package com.valsara.geotrack;

/**
 * The class is final and holds no instance fields or methods of its own, so it works only as a
 * namespace. Every member is reached through its class name, never through an object.
 */
public final class ResourceIds {

    /**
     * Being a static nested class, it needs no enclosing ResourceIds instance. Code can import
     * ResourceIds.ViewIds and then write ViewIds.ALT instead of the fully qualified form.
     */
    public static final class ViewIds {
        /**
         * Base of the sequence, at offset zero, which is 2131296256 in decimal. Every later field
         * is exactly one more than the field before it, so CTRL is 2131296257 and FUNCTION is
         * 2131296258.
         */
        public static final int ALT = 0x7f090000;
        /**
         * Since each field is a static final int with a constant initializer, javac copies its
         * value into every class that reads it. If a number here changes, classes compiled earlier
         * keep the old value until they are compiled again.
         */
        public static final int CTRL = 0x7f090001;
        public static final int FUNCTION = 0x7f090002;
        public static final int GPSStatus = 0x7f090003;
        public static final int META = 0x7f090004;
        public static final int PrefKeyGoogle = 0x7f090005;
        public static final int PrefKeyHikeBike = 0x7f090006;
        public static final int PrefKeyMapnik = 0x7f090007;
        public static final int PrefKeyTerrain = 0x7f090008;
        public static final int PrefKeyTopo = 0x7f090009;
        /**
         * Uppercase names are compared by character code, so PrefKeyTopo ('P', 80) sorts before
         * SHIFT ('S', 83). SHIFT sits at offset 10, which is 0x7f09000a.
         */
        public static final int SHIFT = 0x7f09000a;
        public static final int SYM = 0x7f09000b;
        /**
         * Status follows SYM because 'Y' (89) is lower than 't' (116). A case-insensitive sort
         * would put Status first. The listing relies on plain code-point order, so a new name must
         * be placed by that rule to keep positions and values matched.
         */
        public static final int Status = 0x7f09000c;
        /**
         * First name that starts with a lowercase letter. Every uppercase-initial name comes
         * before it, because all capital letters have lower codes than lowercase ones. Its offset
         * is 13, giving 0x7f09000d.
         */
        public static final int accessibility_action_clickable_span = 0x7f09000d;
        public static final int accessibility_custom_action_0 = 0x7f09000e;
        public static final int accessibility_custom_action_1 = 0x7f09000f;
        /**
         * Numeric suffixes are sorted as text, character by character, so _10 follows _1 and comes
         * before _2. The suffix therefore does not predict the value: _10 is 0x7f090010 (offset
         * 16), while _2 lands at 0x7f09001a (offset 26).
         */
        public static final int accessibility_custom_action_10 = 0x7f090010;
        public static final int accessibility_custom_action_11 = 0x7f090011;
        public static final int accessibility_custom_action_12 = 0x7f090012;
        public static final int accessibility_custom_action_13 = 0x7f090013;
        public static final int accessibility_custom_action_14 = 0x7f090014;
        public static final int accessibility_custom_action_15 = 0x7f090015;
        public static final int accessibility_custom_action_16 = 0x7f090016;
        public static final int accessibility_custom_action_17 = 0x7f090017;
        public static final int accessibility_custom_action_18 = 0x7f090018;
        public static final int accessibility_custom_action_19 = 0x7f090019;
        /**
         * The single-digit suffix 2 sorts after every two-digit suffix starting with 1, because
         * '2' is compared against '1' first. That is why _2 sits between _19 and _20.
         */
        public static final int accessibility_custom_action_2 = 0x7f09001a;
        public static final int accessibility_custom_action_20 = 0x7f09001b;
        public static final int accessibility_custom_action_21 = 0x7f09001c;
        public static final int accessibility_custom_action_22 = 0x7f09001d;
        public static final int accessibility_custom_action_23 = 0x7f09001e;
        public static final int accessibility_custom_action_24 = 0x7f09001f;
        public static final int accessibility_custom_action_25 = 0x7f090020;
        public static final int accessibility_custom_action_26 = 0x7f090021;
        public static final int accessibility_custom_action_27 = 0x7f090022;
        public static final int accessibility_custom_action_28 = 0x7f090023;
        public static final int accessibility_custom_action_29 = 0x7f090024;
        public static final int accessibility_custom_action_3 = 0x7f090025;
        public static final int accessibility_custom_action_30 = 0x7f090026;
        public static final int accessibility_custom_action_31 = 0x7f090027;
        /**
         * Suffixes 4 through 9 likewise sit at the end of the group, after _31, because their
         * first digit is higher than '3'. The group of 33 entries ends at 0x7f09002d.
         */
        public static final int accessibility_custom_action_4 = 0x7f090028;
        public static final int accessibility_custom_action_5 = 0x7f090029;
        public static final int accessibility_custom_action_6 = 0x7f09002a;
        public static final int accessibility_custom_action_7 = 0x7f09002b;
        public static final int accessibility_custom_action_8 = 0x7f09002c;
        public static final int accessibility_custom_action_9 = 0x7f09002d;
        /**
         * action0 comes before action_ads because the digit '0' (48) has a lower code than the
         * underscore (95). Its offset is 46, which is 0x7f09002e.
         */
        public static final int action0 = 0x7f09002e;
        public static final int action_ads = 0x7f09002f;
        public static final int action_bar = 0x7f090030;
        public static final int action_bar_activity_content = 0x7f090031;
        public static final int action_bar_container = 0x7f090032;
        public static final int action_bar_root = 0x7f090033;
        public static final int action_bar_spinner = 0x7f090034;
        public static final int action_bar_subtitle = 0x7f090035;
        public static final int action_bar_title = 0x7f090036;
        public static final int action_container = 0x7f090037;
        public static final int action_context_bar = 0x7f090038;
        public static final int action_divider = 0x7f090039;
        public static final int action_image = 0x7f09003a;
        public static final int action_menu_divider = 0x7f09003b;
        public static final int action_menu_presenter = 0x7f09003c;
        public static final int action_mode_bar = 0x7f09003d;
        public static final int action_mode_bar_stub = 0x7f09003e;
        public static final int action_mode_close_button = 0x7f09003f;
        public static final int action_rate = 0x7f090040;
        public static final int action_text = 0x7f090041;
        /**
         * actions sorts after every action_ name because '_' (95) is lower than 's' (115). So the
         * plural form follows the whole action_ block instead of sitting next to action0.
         */
        public static final int actions = 0x7f090042;
        public static final int activity_chooser_view_content = 0x7f090043;
        /**
         * adImage, adLayout and adView precede add, because the capitals 'I', 'L' and 'V' have
         * lower codes than 'd'. Mixed-case names are not grouped by their lowercase spelling.
         */
        public static final int adImage = 0x7f090044;
        public static final int adLayout = 0x7f090045;
        public static final int adView = 0x7f090046;
        public static final int add = 0x7f090047;
        public static final int addPoint = 0x7f090048;
        public static final int adjust_height = 0x7f090049;
        public static final int adjust_width = 0x7f09004a;
        public static final int alertTitle = 0x7f09004b;
        public static final int all = 0x7f09004c;
        public static final int allButtons = 0x7f09004d;
        public static final int altLayoutData = 0x7f09004e;
        public static final int altLayoutGraph = 0x7f09004f;
        public static final int altLayoutLabel = 0x7f090050;
        public static final int altitudeGraph = 0x7f090051;
        public static final int altitudeGraphAxis = 0x7f090052;
        public static final int altitudeGraphClimbDescent = 0x7f090053;
        public static final int altitudeGraphTitle = 0x7f090054;
        public static final int always = 0x7f090055;
        public static final int app_bar = 0x7f090056;
        public static final int async = 0x7f090057;
        public static final int audioGuide = 0x7f090058;
        public static final int auto = 0x7f090059;
        public static final int averageSpeed = 0x7f09005a;
        public static final int averageSpeedUnit = 0x7f09005b;
        public static final int barcode = 0x7f09005c;
        public static final int barrier = 0x7f09005d;
        public static final int beginning = 0x7f09005e;
        public static final int blocking = 0x7f09005f;
        public static final int bottom = 0x7f090060;
        public static final int browser_actions_header_text = 0x7f090061;
        public static final int browser_actions_menu_item_icon = 0x7f090062;
        public static final int browser_actions_menu_item_text = 0x7f090063;
        public static final int browser_actions_menu_items = 0x7f090064;
        public static final int browser_actions_menu_view = 0x7f090065;
        /**
         * A name that is a prefix of another sorts first, so btnBuy precedes btnBuyOption. Their
         * values are adjacent, 0x7f090066 and 0x7f090067.
         */
        public static final int btnBuy = 0x7f090066;
        public static final int btnBuyOption = 0x7f090067;
        public static final int btnConsentNo = 0x7f090068;
        public static final int btnConsentYes = 0x7f090069;
        public static final int button = 0x7f09006a;
        public static final int buttonAction = 0x7f09006b;
        public static final int buttonPanel = 0x7f09006c;
        public static final int buttons = 0x7f09006d;
        public static final int buy = 0x7f09006e;
        public static final int buyLatter = 0x7f09006f;
        public static final int buyLayout = 0x7f090070;
        public static final int cancel = 0x7f090071;
        public static final int cancel_action = 0x7f090072;
        public static final int center = 0x7f090073;
        public static final int centerShim = 0x7f090074;
        public static final int center_horizontal = 0x7f090075;
        public static final int center_vertical = 0x7f090076;
        public static final int chains = 0x7f090077;
        public static final int checkbox = 0x7f090078;
        /**
         * Related names can land far apart: checked is 0x7f090079, while unchecked is not until
         * 0x7f0901bd. Code that needs paired values must name both fields, not derive one from the
         * other.
         */
        public static final int checked = 0x7f090079;
        public static final int chronometer = 0x7f09007a;
        public static final int climb = 0x7f09007b;
        public static final int climbLayoutLabel = 0x7f09007c;
        public static final int climbUnit = 0x7f09007d;
        public static final int clip_horizontal = 0x7f09007e;
        public static final int clip_vertical = 0x7f09007f;
        public static final int collapseActionView = 0x7f090080;
        public static final int congrat = 0x7f090081;
        public static final int container = 0x7f090082;
        public static final int content = 0x7f090083;
        public static final int contentPanel = 0x7f090084;
        public static final int content_text = 0x7f090085;
        public static final int content_view = 0x7f090086;
        public static final int coordinator = 0x7f090087;
        public static final int custom = 0x7f090088;
        public static final int customPanel = 0x7f090089;
        public static final int custom_image = 0x7f09008a;
        public static final int dark = 0x7f09008b;
        public static final int dateLayout = 0x7f09008c;
        public static final int decor_content_parent = 0x7f09008d;
        public static final int default_activity_button = 0x7f09008e;
        public static final int delTrip = 0x7f09008f;
        public static final int descent = 0x7f090090;
        public static final int descentUnit = 0x7f090091;
        public static final int description = 0x7f090092;
        public static final int design_bottom_sheet = 0x7f090093;
        public static final int design_menu_item_action_area = 0x7f090094;
        public static final int design_menu_item_action_area_stub = 0x7f090095;
        public static final int design_menu_item_text = 0x7f090096;
        public static final int design_navigation_view = 0x7f090097;
        public static final int dialog_button = 0x7f090098;
        public static final int dimensions = 0x7f090099;
        public static final int direct = 0x7f09009a;
        public static final int disableHome = 0x7f09009b;
        public static final int distance = 0x7f09009c;
        public static final int dont_ask_again = 0x7f09009d;
        public static final int dont_ask_again_chk = 0x7f09009e;
        public static final int dont_ask_reset_text = 0x7f09009f;
        public static final int drawer_layout = 0x7f0900a0;
        public static final int editTrip = 0x7f0900a1;
        public static final int editTripName = 0x7f0900a2;
        public static final int edit_query = 0x7f0900a3;
        public static final int elevation = 0x7f0900a4;
        /**
         * Recovering a name from a value means subtracting the base and counting into the listing.
         * For example, 0x7f0900a5 minus 0x7f090000 is 165, the entry at zero-based position 165,
         * which is this field.
         */
        public static final int empty = 0x7f0900a5;
        public static final int end = 0x7f0900a6;
        public static final int end_padder = 0x7f0900a7;
        public static final int enterAlways = 0x7f0900a8;
        public static final int enterAlwaysCollapsed = 0x7f0900a9;
        public static final int error_frame = 0x7f0900aa;
        public static final int error_x = 0x7f0900ab;
        public static final int exitUntilCollapsed = 0x7f0900ac;
        public static final int expand_activities_button = 0x7f0900ad;
        public static final int expanded_menu = 0x7f0900ae;
        public static final int extra = 0x7f0900af;
        public static final int extras = 0x7f0900b0;
        public static final int fill = 0x7f0900b1;
        public static final int fill_horizontal = 0x7f0900b2;
        public static final int fill_vertical = 0x7f0900b3;
        public static final int filled = 0x7f0900b4;
        public static final int firstRun = 0x7f0900b5;
        public static final int fixed = 0x7f0900b6;
        public static final int forever = 0x7f0900b7;
        public static final int frameLayoutMapContainer = 0x7f0900b8;
        public static final int ghost_view = 0x7f0900b9;
        public static final int gmtDate = 0x7f0900ba;
        public static final int gmtTime = 0x7f0900bb;
        public static final int gone = 0x7f0900bc;
        public static final int gpx = 0x7f0900bd;
        public static final int grantRights = 0x7f0900be;
        public static final int graph = 0x7f0900bf;
        public static final int graphLayout = 0x7f0900c0;
        public static final int graphTitle = 0x7f0900c1;
        public static final int group_divider = 0x7f0900c2;
        public static final int groups = 0x7f0900c3;
        public static final int guideWarning = 0x7f0900c4;
        public static final int hint = 0x7f0900c5;
        public static final int home = 0x7f0900c6;
        public static final int homeAsUp = 0x7f0900c7;
        public static final int hybrid = 0x7f0900c8;
        public static final int icon = 0x7f0900c9;
        public static final int icon_frame = 0x7f0900ca;
        public static final int icon_group = 0x7f0900cb;
        public static final int icon_only = 0x7f0900cc;
        public static final int ifRoom = 0x7f0900cd;
        public static final int image = 0x7f0900ce;
        public static final int info = 0x7f0900cf;
        public static final int infoWindowContainer1 = 0x7f0900d0;
        public static final int infoWindowContainer2 = 0x7f0900d1;
        public static final int interactiveMapFragment = 0x7f0900d2;
        public static final int internal = 0x7f0900d3;
        public static final int invisible = 0x7f0900d4;
        public static final int italic = 0x7f0900d5;
        public static final int itemList = 0x7f0900d6;
        public static final int item_touch_helper_previous_elevation = 0x7f0900d7;
        public static final int kml = 0x7f0900d8;
        public static final int kmz = 0x7f0900d9;
        public static final int labeled = 0x7f0900da;
        public static final int largeLabel = 0x7f0900db;
        public static final int lastRun = 0x7f0900dc;
        public static final int latitude = 0x7f0900dd;
        public static final int left = 0x7f0900de;
        public static final int levelView = 0x7f0900df;
        public static final int light = 0x7f0900e0;
        /**
         * line1 and line3 are neighbours with no line2 between them, so the gap in the suffix
         * leaves no gap in the values: 0x7f0900e1 is followed directly by 0x7f0900e2.
         */
        public static final int line1 = 0x7f0900e1;
        public static final int line3 = 0x7f0900e2;
        public static final int listMode = 0x7f0900e3;
        public static final int list_item = 0x7f0900e4;
        public static final int listen = 0x7f0900e5;
        public static final int loading = 0x7f0900e6;
        public static final int localDate = 0x7f0900e7;
        public static final int localTime = 0x7f0900e8;
        public static final int logo = 0x7f0900e9;
        public static final int longitude = 0x7f0900ea;
        public static final int mapAnimator = 0x7f0900eb;
        public static final int mapGoogle = 0x7f0900ec;
        public static final int mapOSM = 0x7f0900ed;
        public static final int mapStatus = 0x7f0900ee;
        public static final int mapThumb = 0x7f0900ef;
        public static final int mask_left = 0x7f0900f0;
        public static final int mask_right = 0x7f0900f1;
        public static final int masked = 0x7f0900f2;
        public static final int maxAlt = 0x7f0900f3;
        public static final int maxAltUnit = 0x7f0900f4;
        public static final int maxSpeed = 0x7f0900f5;
        public static final int maxSpeedUnit = 0x7f0900f6;
        public static final int media_actions = 0x7f0900f7;
        public static final int message = 0x7f0900f8;
        public static final int middle = 0x7f0900f9;
        public static final int minAlt = 0x7f0900fa;
        public static final int minAltUnit = 0x7f0900fb;
        public static final int mini = 0x7f0900fc;
        public static final int msg = 0x7f0900fd;
        public static final int mtrl_child_content_container = 0x7f0900fe;
        public static final int mtrl_internal_children_alpha_tag = 0x7f0900ff;
        /**
         * At offset 256 the count carries from 0x7f0900ff to 0x7f090100 and is still one more than
         * the previous field. In decimal this is 2131296512, the base plus 256.
         */
        public static final int multiply = 0x7f090100;
        public static final int myPosition = 0x7f090101;
        public static final int name = 0x7f090102;
        public static final int nav_about = 0x7f090103;
        public static final int nav_calib = 0x7f090104;
        public static final int nav_gdpr = 0x7f090105;
        public static final int nav_grant_perm = 0x7f090106;
        public static final int nav_rate = 0x7f090107;
        public static final int nav_rev_perm = 0x7f090108;
        public static final int nav_security = 0x7f090109;
        public static final int nav_setting = 0x7f09010a;
        public static final int nav_share = 0x7f09010b;
        public static final int nav_stat = 0x7f09010c;
        public static final int nav_view = 0x7f09010d;
        public static final int navigation_header_container = 0x7f09010e;
        public static final int nbWayPoint = 0x7f09010f;
        public static final int negative_button = 0x7f090110;
        public static final int neutral_button = 0x7f090111;
        public static final int never = 0x7f090112;
        public static final int none = 0x7f090113;
        public static final int normal = 0x7f090114;
        public static final int notepad = 0x7f090115;
        public static final int notepadText = 0x7f090116;
        public static final int notepadWait = 0x7f090117;
        public static final int notification_background = 0x7f090118;
        public static final int notification_main_column = 0x7f090119;
        public static final int notification_main_column_container = 0x7f09011a;
        /**
         * off and on are adjacent only because of spelling ('f' before 'n'). Their values,
         * 0x7f09011b and 0x7f09011c, carry no meaning as a pair beyond that order.
         */
        public static final int off = 0x7f09011b;
        public static final int on = 0x7f09011c;
        public static final int only = 0x7f09011d;
        public static final int outline = 0x7f09011e;
        public static final int packed = 0x7f09011f;
        public static final int parallax = 0x7f090120;
        public static final int parent = 0x7f090121;
        public static final int parentPanel = 0x7f090122;
        public static final int parent_matrix = 0x7f090123;
        public static final int percent = 0x7f090124;
        /**
         * The fields are constant variables, so they can serve as case labels in a switch. No two
         * fields share a value, because the sequence has no repeats, so any set of them in one
         * switch compiles without duplicate-label errors.
         */
        public static final int picageotag = 0x7f090125;
        public static final int pin = 0x7f090126;
        public static final int positive_button = 0x7f090127;
        public static final int price = 0x7f090128;
        public static final int privacy = 0x7f090129;
        public static final int progressBar = 0x7f09012a;
        public static final int progressDeterminate = 0x7f09012b;
        public static final int progressDeterminateFrame = 0x7f09012c;
        public static final int progressIndeterminate = 0x7f09012d;
        public static final int progressPerCent = 0x7f09012e;
        public static final int progressStep = 0x7f09012f;
        public static final int progress_circular = 0x7f090130;
        public static final int progress_dialog = 0x7f090131;
        public static final int progress_horizontal = 0x7f090132;
        public static final int radio = 0x7f090133;
        public static final int read = 0x7f090134;
        public static final int record = 0x7f090135;
        public static final int recordDuration = 0x7f090136;
        public static final int recycler_view = 0x7f090137;
        public static final int removeAd = 0x7f090138;
        public static final int returnPath = 0x7f090139;
        public static final int right = 0x7f09013a;
        public static final int right_icon = 0x7f09013b;
        public static final int right_side = 0x7f09013c;
        public static final int runCount = 0x7f09013d;
        public static final int satellite = 0x7f09013e;
        public static final int saveAllTrip = 0x7f09013f;
        public static final int saveExtras = 0x7f090140;
        public static final int saveSteps = 0x7f090141;
        public static final int saveTrip = 0x7f090142;
        public static final int save_image_matrix = 0x7f090143;
        public static final int save_non_transition_alpha = 0x7f090144;
        public static final int save_scale_type = 0x7f090145;
        public static final int screen = 0x7f090146;
        public static final int scroll = 0x7f090147;
        public static final int scrollIndicatorDown = 0x7f090148;
        public static final int scrollIndicatorUp = 0x7f090149;
        public static final int scrollView = 0x7f09014a;
        public static final int scrollable = 0x7f09014b;
        public static final int sdCard = 0x7f09014c;
        public static final int search_badge = 0x7f09014d;
        public static final int search_bar = 0x7f09014e;
        public static final int search_button = 0x7f09014f;
        public static final int search_close_btn = 0x7f090150;
        public static final int search_edit_frame = 0x7f090151;
        public static final int search_go_btn = 0x7f090152;
        public static final int search_mag_icon = 0x7f090153;
        public static final int search_plate = 0x7f090154;
        public static final int search_src_text = 0x7f090155;
        public static final int search_voice_btn = 0x7f090156;
        public static final int seekbar = 0x7f090157;
        public static final int seekbar_value = 0x7f090158;
        public static final int selSaving = 0x7f090159;
        public static final int select_dialog_listview = 0x7f09015a;
        public static final int selected = 0x7f09015b;
        public static final int separator = 0x7f09015c;
        public static final int separator1 = 0x7f09015d;
        public static final int separator2 = 0x7f09015e;
        public static final int share = 0x7f09015f;
        /**
         * Among names sharing the prefix share, the bare prefix comes first, then shareAllTrip,
         * then shareTrip, since 'A' (65) is lower than 'T' (84).
         */
        public static final int shareAllTrip = 0x7f090160;
        public static final int shareTrip = 0x7f090161;
        public static final int shortcut = 0x7f090162;
        public static final int showCustom = 0x7f090163;
        public static final int showHome = 0x7f090164;
        public static final int showTitle = 0x7f090165;
        public static final int smallLabel = 0x7f090166;
        public static final int snackbar_action = 0x7f090167;
        public static final int snackbar_text = 0x7f090168;
        public static final int snap = 0x7f090169;
        public static final int snapMargins = 0x7f09016a;
        public static final int space = 0x7f09016b;
        public static final int spaceRight = 0x7f09016c;
        public static final int spacer = 0x7f09016d;
        public static final int speed = 0x7f09016e;
        public static final int speedGraph = 0x7f09016f;
        public static final int speedGraphAxis = 0x7f090170;
        public static final int speedGraphSeparator = 0x7f090171;
        public static final int speedGraphTitle = 0x7f090172;
        public static final int speedLayoutData = 0x7f090173;
        public static final int speedLayoutGraph = 0x7f090174;
        public static final int speedLayoutLabel = 0x7f090175;
        public static final int spinner = 0x7f090176;
        public static final int split_action_bar = 0x7f090177;
        public static final int spread = 0x7f090178;
        public static final int spread_inside = 0x7f090179;
        public static final int src_atop = 0x7f09017a;
        public static final int src_in = 0x7f09017b;
        public static final int src_over = 0x7f09017c;
        public static final int standard = 0x7f09017d;
        public static final int start = 0x7f09017e;
        public static final int startPause = 0x7f09017f;
        public static final int state = 0x7f090180;
        public static final int status_bar_latest_event_content = 0x7f090181;
        public static final int stepCount = 0x7f090182;
        public static final int steps = 0x7f090183;
        public static final int stepsGraph = 0x7f090184;
        public static final int stepsLayout = 0x7f090185;
        public static final int stop = 0x7f090186;
        public static final int storage = 0x7f090187;
        public static final int stretch = 0x7f090188;
        public static final int submenuarrow = 0x7f090189;
        public static final int submit_area = 0x7f09018a;
        public static final int success_circle = 0x7f09018b;
        public static final int success_frame = 0x7f09018c;
        public static final int success_tick = 0x7f09018d;
        public static final int switchWidget = 0x7f09018e;
        public static final int tabMode = 0x7f09018f;
        public static final int tabs = 0x7f090190;
        public static final int tag_accessibility_actions = 0x7f090191;
        public static final int tag_accessibility_clickable_spans = 0x7f090192;
        public static final int tag_accessibility_heading = 0x7f090193;
        public static final int tag_accessibility_pane_title = 0x7f090194;
        public static final int tag_screen_reader_focusable = 0x7f090195;
        public static final int tag_transition_group = 0x7f090196;
        public static final int tag_unhandled_key_event_manager = 0x7f090197;
        public static final int tag_unhandled_key_listeners = 0x7f090198;
        public static final int terrain = 0x7f090199;
        public static final int text = 0x7f09019a;
        /**
         * This run shows the full ordering rule on one stem. text comes first, then text2 ('2' is
         * 50), the textS names ('S' is 83), text_input_password_toggle ('_' is 95) and textinput_
         * ('i' is 105).
         */
        public static final int text2 = 0x7f09019b;
        public static final int textSpacerNoButtons = 0x7f09019c;
        public static final int textSpacerNoTitle = 0x7f09019d;
        /**
         * textSpacerNoButtons and textSpacerNoTitle both come before textStart, because at the
         * fifth character 'p' (112) is lower than 't' (116).
         */
        public static final int textStart = 0x7f09019e;
        public static final int text_input_password_toggle = 0x7f09019f;
        public static final int textinput_counter = 0x7f0901a0;
        public static final int textinput_error = 0x7f0901a1;
        public static final int textinput_helper_text = 0x7f0901a2;
        /**
         * From here, names beginning with 't' continue at offset 419 (0x7f0901a3). Each position
         * still equals the value minus 0x7f090000.
         */
        public static final int time = 0x7f0901a3;
        public static final int title = 0x7f0901a4;
        public static final int titleDividerNoCustom = 0x7f0901a5;
        public static final int titleLayout = 0x7f0901a6;
        public static final int title_template = 0x7f0901a7;
        public static final int title_text = 0x7f0901a8;
        public static final int toolbar = 0x7f0901a9;
        public static final int top = 0x7f0901aa;
        public static final int topPanel = 0x7f0901ab;
        public static final int totDist = 0x7f0901ac;
        public static final int totDuration = 0x7f0901ad;
        public static final int touch_outside = 0x7f0901ae;
        public static final int transition_current_scene = 0x7f0901af;
        public static final int transition_layout_save = 0x7f0901b0;
        public static final int transition_position = 0x7f0901b1;
        public static final int transition_scene_layoutid_cache = 0x7f0901b2;
        public static final int transition_transform = 0x7f0901b3;
        public static final int tripCommand = 0x7f0901b4;
        public static final int tripDate = 0x7f0901b5;
        public static final int tripDuration = 0x7f0901b6;
        public static final int tripLayout = 0x7f0901b7;
        public static final int tripLayoutData = 0x7f0901b8;
        public static final int tripLayoutLabel = 0x7f0901b9;
        public static final int tripLength = 0x7f0901ba;
        public static final int tripLengthUnit = 0x7f0901bb;
        public static final int tripName = 0x7f0901bc;
        public static final int unchecked = 0x7f0901bd;
        public static final int uniform = 0x7f0901be;
        public static final int unlabeled = 0x7f0901bf;
        public static final int up = 0x7f0901c0;
        public static final int useLogo = 0x7f0901c1;
        public static final int used = 0x7f0901c2;
        public static final int viewPager = 0x7f0901c3;
        public static final int view_offset_helper = 0x7f0901c4;
        public static final int visible = 0x7f0901c5;
        public static final int warning_frame = 0x7f0901c6;
        public static final int whyMsg = 0x7f0901c7;
        public static final int wide = 0x7f0901c8;
        public static final int withText = 0x7f0901c9;
        public static final int wptDesc = 0x7f0901ca;
        public static final int wptName = 0x7f0901cb;
        public static final int wrap = 0x7f0901cc;
        public static final int wrap_content = 0x7f0901cd;
        public static final int write = 0x7f0901ce;
        public static final int x = 0x7f0901cf;
        public static final int y = 0x7f0901d0;
        public static final int z = 0x7f0901d1;
        /**
         * The zoom pair is ordered by 'I' (73) before 'O' (79), which places zoomIn at 0x7f0901d2.
         */
        public static final int zoomIn = 0x7f0901d2;
        /**
         * Last field, at offset 467, so the table holds 468 values ending at 2131296723. The
         * highest value is below Integer.MAX_VALUE (0x7fffffff), so every value is positive.
         * Signed comparisons therefore rank them in listing order, and any int between 0x7f090000
         * and 0x7f0901d3 inclusive belongs to exactly one field.
         */
        public static final int zoomOut = 0x7f0901d3;
    }
}
