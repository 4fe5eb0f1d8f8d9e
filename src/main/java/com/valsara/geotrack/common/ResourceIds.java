/*
 * Groups integer resource IDs as named constants: one raw resource and a set of string resources.
 * Units and AppContextHolder pass the same numbers to getString as literals, not through these
 * constants. A value changed here therefore does not reach those calls, and the two must be kept
 * equal by hand.
 */
package com.valsara.geotrack.common;

public final class ResourceIds {

    public final static class RawIds {
        /**
         * Raw resource ID; Resources.openRawResource with it gives the resource's bytes as a
         * stream.
         */
        public static final int ww15mgh_dat = 2131755008;
    }

    public final static class StringIds {
        /**
         * Unit preference values. Units reads the Kilometer, KilometerHour and Meter strings as
         * the defaults for distance, speed and altitude. It reads the Miles, Nautic, MilesHour,
         * Knots and Feet strings as the other choices, using each string as a key into its label
         * and factor tables.
         */
        public static final int PrefKeyFeet = 2131820634;
        public static final int PrefKeyKilometer = 2131820637;
        public static final int PrefKeyKilometerHour = 2131820638;
        public static final int PrefKeyKnots = 2131820639;
        public static final int PrefKeyMeter = 2131820641;
        public static final int PrefKeyMiles = 2131820642;
        public static final int PrefKeyMilesHour = 2131820643;
        public static final int PrefKeyNautic = 2131820644;
        /**
         * Names of the three unit preferences. AppContextHolder.onCreated reads them into
         * altUnitKey, distUnitKey and speedUnitKey.
         */
        public static final int KeyListAlt = 2131820598;
        public static final int KeyListDistance = 2131820599;
        public static final int KeyListSpeed = 2131820602;

        /**
         * Further string IDs. Passing one to Resources.getString or Context.getString returns that
         * resource's text.
         */
        public final static int abc_action_bar_home_description = 2131820710;
        public final static int abc_action_bar_up_description = 2131820711;
        public final static int abc_action_menu_overflow_description = 2131820712;
        public final static int abc_action_mode_done = 2131820713;
        public final static int abc_activity_chooser_view_see_all = 2131820714;
        public final static int abc_activitychooserview_choose_application = 2131820715;
        public final static int abc_capital_off = 2131820716;
        public final static int abc_capital_on = 2131820717;
        public final static int abc_menu_alt_shortcut_label = 2131820718;
        public final static int abc_menu_ctrl_shortcut_label = 2131820719;
        public final static int abc_menu_delete_shortcut_label = 2131820720;
        public final static int abc_menu_enter_shortcut_label = 2131820721;
        public final static int abc_menu_function_shortcut_label = 2131820722;
        public final static int abc_menu_meta_shortcut_label = 2131820723;
        public final static int abc_menu_shift_shortcut_label = 2131820724;
        public final static int abc_menu_space_shortcut_label = 2131820725;
        public final static int abc_menu_sym_shortcut_label = 2131820726;
        public final static int abc_prepend_shortcut_label = 2131820727;
        public final static int abc_search_hint = 2131820728;
        public final static int abc_searchview_description_clear = 2131820729;
        public final static int abc_searchview_description_query = 2131820730;
        public final static int abc_searchview_description_search = 2131820731;
        public final static int abc_searchview_description_submit = 2131820732;
        public final static int abc_searchview_description_voice = 2131820733;
        public final static int abc_shareactionprovider_share_with = 2131820734;
        public final static int abc_shareactionprovider_share_with_application = 2131820735;
        public final static int abc_toolbar_collapse_description = 2131820736;
        public final static int copy = 2131820800;
        public final static int dont_ask_confirmation_again = 2131820811;
        public final static int dont_ask_help = 2131820812;
        public final static int expand_button_title = 2131820822;
        public final static int not_set = 2131820892;
        public final static int preference_copied = 2131820968;
        public final static int search_menu_title = 2131820996;
        public final static int status_bar_notification_info_overflow = 2131821009;
        public final static int summary_collapsed_preference_list = 2131821015;
        public final static int v7_preference_off = 2131821028;
        public final static int v7_preference_on = 2131821029;
    }

}
