/*
 * Holds integer identifiers for string resources in the nested StringIds class, so callers such as
 * AlertManager can pass them to dialog builders instead of literal text. Every value is a static
 * final int, so code that reads one compiles the number into itself: a changed value reaches
 * callers only once they are rebuilt, and each number must stay equal to the id the app's resource
 * table assigns to that string.
 */
package com.norrifen.billing;

public final class ResourceIds {

    /**
     * These constants are plain ids, not text; turning one into a string needs a Context, for
     * example through getString, at the moment it is shown.
     */
    public static final class StringIds {

        /**
         * The Error ids supply titles and messages for queued alerts, in pairs such as
         * ErrorCancelledTitle and ErrorCancelledMessage.
         */
        public static final int ErrorAPurchaseIsGoingOn = 2131820558;
        public static final int ErrorAcknoledgeMessage = 2131820559;
        public static final int ErrorAlreadyBroughtMessage = 2131820560;
        public static final int ErrorBillNotSupportedMessage = 2131820561;
        public static final int ErrorCancelledMessage = 2131820562;
        public static final int ErrorCancelledTitle = 2131820563;
        public static final int ErrorCannotConsumeMessage = 2131820564;
        public static final int ErrorCantStartPurchase = 2131820565;
        public static final int ErrorClientDisconnectedMessage = 2131820566;
        public static final int ErrorConnectingClientMessage = 2131820567;
        public static final int ErrorInterruptedMessage = 2131820568;
        public static final int ErrorItemNotFoundMessage = 2131820569;
        public static final int ErrorNotAvailableMessage = 2131820570;
        public static final int ErrorTitleHoops = 2131820571;
        public static final int ErrorTitleSorry = 2131820572;
        /**
         * The Signature and Test ids below do not continue the Error block's run of values, so no
         * code should derive one id from another by arithmetic.
         */
        public static final int SignatureKO = 2131820677;
        public static final int SignatureOK = 2131820678;
        public static final int SignatureUncheck = 2131820679;
        public static final int TestItemConsumed = 2131820690;
        public static final int TestItemNotConsumed = 2131820691;
        public static final int TestItemNotOwned = 2131820692;
        public static final int TestItemOwned = 2131820693;
        public static final int TestTitle = 2131820694;
        /**
         * The abc_ ids and the ones after them share this class with the billing ids, so each
         * resource name maps to exactly one number here.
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
        /**
         * AlertManager uses close as the label of the positive button on every alert it shows.
         */
        public static final int close = 2131820770;
        public static final int dont_ask_confirmation_again = 2131820811;
        public static final int dont_ask_help = 2131820812;
        public static final int search_menu_title = 2131820996;
        public static final int status_bar_notification_info_overflow = 2131821009;
    }
}
