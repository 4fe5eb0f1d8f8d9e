/*
 * Holds fixed int identifiers for string resources, grouped in the nested Strings class so callers
 * write AppResources.Strings.name and pass the value to Context.getString to get the text. Nothing
 * is computed at run time: every field is a static final int constant, so the compiler copies its
 * value into each caller. EditorView reads five of them to build its save-before-load dialog:
 * askSaveTitle, askSaveMessage, saveOK, saveCancel and saveIgnore.
 */
package com.norrifen.editor;

public final class AppResources {

    /**
     * A static holder with no instance members whose fields are only read. A string lookup is
     * keyed by the number alone, so two names with the same value would fetch the same text.
     */
    public static final class Strings {

        /**
         * Values rise with the names. They are consecutive within the abc_ block and have gaps
         * after it, so the numbers are not a dense index and do not fit as array positions.
         */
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
        public static final int askSaveMessage = 2131820751;
        public static final int askSaveTitle = 2131820752;
        public static final int dont_ask_confirmation_again = 2131820811;
        public static final int dont_ask_help = 2131820812;
        public static final int errLoading = 2131820818;
        public static final int errSaving = 2131820819;
        public static final int inputText = 2131820865;
        public static final int noFile = 2131820885;
        public static final int saveCancel = 2131820987;
        public static final int saveIgnore = 2131820988;
        public static final int saveOK = 2131820989;
        public static final int search_menu_title = 2131820996;
        public static final int status_bar_notification_info_overflow = 2131821009;
        public static final int wait = 2131821030;
    }
}
