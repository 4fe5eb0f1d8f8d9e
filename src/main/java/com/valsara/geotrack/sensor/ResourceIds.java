/*
 * Gathers the string resource ids this package uses into one nested class, so code here refers to
 * ResourceIds.StringIds rather than R.string directly.
 */
package com.valsara.geotrack.sensor;

public final class ResourceIds {
    /**
     * Each field holds the same int as the R.string entry with the same name. The class is a flat
     * table with no logic, and its values change only when the resources are regenerated.
     */
    public static final class StringIds {
        /**
         * The KeyList entries, together with the PrefKey unit entries below, name keys that are
         * not read anywhere in this package.
         */
        public static final int KeyListAlt = R.string.KeyListAlt;
        public static final int KeyListDistance = R.string.KeyListDistance;
        public static final int KeyListSpeed = R.string.KeyListSpeed;
        public static final int PrefKeyFeet = R.string.PrefKeyFeet;
        public static final int PrefKeyKilometer = R.string.PrefKeyKilometer;
        public static final int PrefKeyKilometerHour = R.string.PrefKeyKilometerHour;
        public static final int PrefKeyKnots = R.string.PrefKeyKnots;
        public static final int PrefKeyMeter = R.string.PrefKeyMeter;
        public static final int PrefKeyMiles = R.string.PrefKeyMiles;
        public static final int PrefKeyMilesHour = R.string.PrefKeyMilesHour;
        public static final int PrefKeyNautic = R.string.PrefKeyNautic;
        public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;
        public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
        public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
        public static final int abc_action_mode_done = R.string.abc_action_mode_done;
        public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
        public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
        public static final int abc_capital_off = R.string.abc_capital_off;
        public static final int abc_capital_on = R.string.abc_capital_on;
        public static final int abc_menu_alt_shortcut_label = R.string.abc_menu_alt_shortcut_label;
        public static final int abc_menu_ctrl_shortcut_label = R.string.abc_menu_ctrl_shortcut_label;
        public static final int abc_menu_delete_shortcut_label = R.string.abc_menu_delete_shortcut_label;
        public static final int abc_menu_enter_shortcut_label = R.string.abc_menu_enter_shortcut_label;
        public static final int abc_menu_function_shortcut_label = R.string.abc_menu_function_shortcut_label;
        public static final int abc_menu_meta_shortcut_label = R.string.abc_menu_meta_shortcut_label;
        public static final int abc_menu_shift_shortcut_label = R.string.abc_menu_shift_shortcut_label;
        public static final int abc_menu_space_shortcut_label = R.string.abc_menu_space_shortcut_label;
        public static final int abc_menu_sym_shortcut_label = R.string.abc_menu_sym_shortcut_label;
        public static final int abc_prepend_shortcut_label = R.string.abc_prepend_shortcut_label;
        public static final int abc_search_hint = R.string.abc_search_hint;
        public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
        public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
        public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
        public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
        public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
        public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
        public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
        public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;
        public static final int common_google_play_services_enable_button = R.string.common_google_play_services_enable_button;
        public static final int common_google_play_services_enable_text = R.string.common_google_play_services_enable_text;
        public static final int common_google_play_services_enable_title = R.string.common_google_play_services_enable_title;
        public static final int common_google_play_services_install_button = R.string.common_google_play_services_install_button;
        public static final int common_google_play_services_install_text = R.string.common_google_play_services_install_text;
        public static final int common_google_play_services_install_title = R.string.common_google_play_services_install_title;
        public static final int common_google_play_services_notification_channel_name = R.string.common_google_play_services_notification_channel_name;
        public static final int common_google_play_services_notification_ticker = R.string.common_google_play_services_notification_ticker;
        public static final int common_google_play_services_unknown_issue = R.string.common_google_play_services_unknown_issue;
        public static final int common_google_play_services_unsupported_text = R.string.common_google_play_services_unsupported_text;
        public static final int common_google_play_services_update_button = R.string.common_google_play_services_update_button;
        public static final int common_google_play_services_update_text = R.string.common_google_play_services_update_text;
        public static final int common_google_play_services_update_title = R.string.common_google_play_services_update_title;
        public static final int common_google_play_services_updating_text = R.string.common_google_play_services_updating_text;
        public static final int common_google_play_services_wear_update_text = R.string.common_google_play_services_wear_update_text;
        public static final int common_open_on_phone = R.string.common_open_on_phone;
        public static final int common_signin_button_text = R.string.common_signin_button_text;
        public static final int common_signin_button_text_long = R.string.common_signin_button_text_long;
        public static final int copy = R.string.copy;
        public static final int dont_ask_confirmation_again = R.string.dont_ask_confirmation_again;
        public static final int dont_ask_help = R.string.dont_ask_help;
        public static final int expand_button_title = R.string.expand_button_title;
        public static final int not_set = R.string.not_set;
        /**
         * These two keys are the only entries read by RecordPreferencesKt and StepSensor. Renaming
         * either resource breaks both the preference lookups and StepSensor's change filter.
         */
        public static final int prefRecordFineKey = R.string.prefRecordFineKey;
        public static final int prefRecordStepKey = R.string.prefRecordStepKey;
        public static final int preference_copied = R.string.preference_copied;
        public static final int search_menu_title = R.string.search_menu_title;
        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
        public static final int summary_collapsed_preference_list = R.string.summary_collapsed_preference_list;
        public static final int v7_preference_off = R.string.v7_preference_off;
        public static final int v7_preference_on = R.string.v7_preference_on;
    }
}
