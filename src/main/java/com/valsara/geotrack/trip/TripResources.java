/*
 * Integer constants grouped by name under StringIds; nothing here runs any code.
 */
package com.valsara.geotrack.trip;

public final class TripResources {
   /**
    * Every field is a static final int with a constant initializer, so Java inlines the value into
    * each class that reads it at compile time. A changed value reaches callers only when they are
    * recompiled, and renaming a field breaks every caller that names it.
    */
   public static final class StringIds {
      public static final int KeyListAlt = 2131820598;
      public static final int KeyListDistance = 2131820599;
      public static final int KeyListSpeed = 2131820602;
      public static final int PrefKeyFeet = 2131820634;
      public static final int PrefKeyKilometer = 2131820637;
      public static final int PrefKeyKilometerHour = 2131820638;
      public static final int PrefKeyKnots = 2131820639;
      public static final int PrefKeyMeter = 2131820641;
      public static final int PrefKeyMiles = 2131820642;
      public static final int PrefKeyMilesHour = 2131820643;
      public static final int PrefKeyNautic = 2131820644;
      public static final int abc_action_bar_home_description = 2131820710;
      public static final int abc_action_bar_up_description = 2131820711;
      public static final int abc_action_menu_overflow_description = 2131820712;
      public static final int abc_action_mode_done = 2131820713;
      public static final int abc_activity_chooser_view_see_all = 2131820714;
      public static final int abc_activitychooserview_choose_application = 2131820715;
      public static final int abc_capital_off = 2131820716;
      public static final int abc_capital_on = 2131820717;
      public static final int abc_menu_alt_shortcut_label = 2131820718;
      public static final int abc_menu_ctrl_shortcut_label = 2131820719;
      public static final int abc_menu_delete_shortcut_label = 2131820720;
      public static final int abc_menu_enter_shortcut_label = 2131820721;
      public static final int abc_menu_function_shortcut_label = 2131820722;
      public static final int abc_menu_meta_shortcut_label = 2131820723;
      public static final int abc_menu_shift_shortcut_label = 2131820724;
      public static final int abc_menu_space_shortcut_label = 2131820725;
      public static final int abc_menu_sym_shortcut_label = 2131820726;
      public static final int abc_prepend_shortcut_label = 2131820727;
      public static final int abc_search_hint = 2131820728;
      public static final int abc_searchview_description_clear = 2131820729;
      public static final int abc_searchview_description_query = 2131820730;
      public static final int abc_searchview_description_search = 2131820731;
      public static final int abc_searchview_description_submit = 2131820732;
      public static final int abc_searchview_description_voice = 2131820733;
      public static final int abc_shareactionprovider_share_with = 2131820734;
      public static final int abc_shareactionprovider_share_with_application = 2131820735;
      public static final int abc_toolbar_collapse_description = 2131820736;
      public static final int copy = 2131820800;
      public static final int dont_ask_confirmation_again = 2131820811;
      public static final int dont_ask_help = 2131820812;
      public static final int expand_button_title = 2131820822;
      public static final int format_hhmmss = 2131820834;
      public static final int low_gps = 2131820872;
      public static final int missingGPS = 2131820878;
      public static final int not_set = 2131820892;
      public static final int paused = 2131820903;
      public static final int preference_copied = 2131820968;
      public static final int recording = 2131820977;
      public static final int search_menu_title = 2131820996;
      public static final int status_bar_notification_info_overflow = 2131821009;
      public static final int summary_collapsed_preference_list = 2131821015;
      public static final int v7_preference_off = 2131821028;
      public static final int v7_preference_on = 2131821029;
      public static final int waiting_gps = 2131821034;
   }
}
