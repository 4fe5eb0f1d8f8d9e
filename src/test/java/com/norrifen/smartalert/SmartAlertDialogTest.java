/*
 * Exercises SmartAlertDialog on a Robolectric AppCompat activity. It covers each style's texts,
 * frames and buttons, and button actions whose boolean return decides whether the dialog closes.
 * It also covers the result code left by a press, the don't-ask box, both progress modes,
 * cancellation with orientation locking, auto-dismiss, and custom views and images. Presses go
 * into the shared pressed list, and idle advances the main looper so posted dismissals and delays
 * finish before the checks. HostActivity also hosts the editor tests.
 */
package com.norrifen.smartalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartAlertDialogTest {
    /**
     * The theme is set before super.onCreate so it is in place when the activity builds its window
     * and the dialogs inflate their AppCompat views.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    private HostActivity activity;
    /**
     * Written by every button action; tests read its last entry.
     */
    private final List<String> pressed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Each action records its name and returns close. ArrayList.add returns true, so the result is
     * exactly close, and false keeps the dialog open.
     */
    private SmartAlertDialog threeButtons(SmartAlertDialog dialog, boolean close) {
        return dialog.setPositiveButton("Yes", d -> pressed.add("yes") && close)
                .setNegativeButton("No", d -> pressed.add("no") && close)
                .setNeutralButton("Later", d -> pressed.add("later") && close);
    }

    private static String text(SmartAlertDialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a view that is not visible, so a hidden text is told apart from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void idle() {
        // Three seconds is longer than the 1000 ms auto-dismiss used below, so delayed work has
        // run when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void eachStyleShowsItsTextsAndButtonsAndRunsThePressedButton() {
        // frames[i] is the view expected to be visible for the style with ordinal i; 0 means none
        // is checked.
        int[] frames = {0, R.id.error_frame, R.id.success_frame, R.id.warning_frame, R.id.custom_image, R.id.progress_dialog};
        int[] buttons = {R.id.positive_button, R.id.negative_button, R.id.neutral_button};
        String[] actions = {"yes", "no", "later"};
        for (AlertStyle style : AlertStyle.values()) {
            int i = style.ordinal();
            SmartAlertDialog dialog = threeButtons(new SmartAlertDialog(activity, style), true)
                    .setTitleText("Title " + style).setMessageText("Message " + style)
                    .setCustomImageRes(R.drawable.smart_warning_sigh);
            dialog.show();
            assertEquals("Title " + style, text(dialog, R.id.title_text));
            assertEquals("Message " + style, text(dialog, R.id.content_text));
            assertEquals("Yes", text(dialog, R.id.positive_button));
            assertEquals("No", text(dialog, R.id.negative_button));
            assertEquals("Later", text(dialog, R.id.neutral_button));
            if (frames[i] != 0) assertEquals(View.VISIBLE, dialog.findViewById(frames[i]).getVisibility());

            // Presses buttons[i % 3]. For example, ordinal 4 presses the negative button and
            // expects "no" and result code 2; positive, negative and neutral give 1, 2 and 3.
            dialog.findViewById(buttons[i % 3]).performClick();
            idle();
            assertEquals(actions[i % 3], pressed.get(pressed.size() - 1));
            assertFalse(dialog.isShowing());
            assertEquals(i % 3 + 1, dialog.getResultCode());
        }
    }

    @Test
    public void dontAskBoxReportsItsStateAndKeepsTheDialogOpen() {
        List<Boolean> states = new ArrayList<>();
        // The first click reports true, so the box starts unchecked.
        SmartAlertDialog dialog = new SmartAlertDialog(activity, AlertStyle.Warning)
                .setDontAsk(true, false, (d, checked) -> { states.add(checked); return Unit.INSTANCE; });
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.dont_ask_reset_text).getVisibility());
        dialog.findViewById(R.id.dont_ask_again_chk).performClick();
        dialog.findViewById(R.id.dont_ask_again_chk).performClick();
        idle();
        assertEquals(List.of(true, false), states);
        // Toggling the box reports each state without closing the dialog.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void determinateProgressShowsItsPercentAndStep() {
        SmartAlertDialog dialog = new SmartAlertDialog(activity, AlertStyle.Progress).setIndeterminate(false).setMaxProgress(200);
        dialog.show();
        // Progress and step are set after show and must update the visible views at once.
        dialog.setProgress(50).setProgressStep("Step 2");
        assertEquals(50, ((ProgressBar) dialog.findViewById(R.id.progressDeterminate)).getProgress());
        // Progress 50 of a maximum of 200 shows as 50/200 = 25 %, not 50 %.
        assertEquals("25 %", text(dialog, R.id.progressPerCent));
        assertEquals("Step 2", text(dialog, R.id.progressStep));
        assertEquals(View.GONE, dialog.findViewById(R.id.progressIndeterminate).getVisibility());

        // Switching to indeterminate shows the spinner and hides the whole determinate frame,
        // percentage included.
        dialog.setIndeterminate(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressIndeterminate).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.progressDeterminateFrame).getVisibility());
    }

    @Test
    public void anActionReturningFalseKeepsTheDialogAndAnEmptyTextHidesItsButton() {
        SmartAlertDialog dialog = threeButtons(new SmartAlertDialog(activity), false);
        dialog.show();
        // The action returns false, so the press is recorded, but the dialog stays open and its
        // result code stays 0.
        dialog.findViewById(R.id.positive_button).performClick();
        // A null text hides the button, even while the dialog is showing.
        dialog.setNeutralButton(null, null);
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(0, dialog.getResultCode());
        assertEquals(View.GONE, dialog.findViewById(R.id.neutral_button).getVisibility());
    }

    @Test
    public void cancelKeepsTheResultCodeAndRunsTheDismissListenerAndRestoresOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        List<Integer> results = new ArrayList<>();
        // With these constructor flags the dialog locks the orientation while shown (checked
        // below) and restores the activity's earlier request when it closes.
        SmartAlertDialog dialog = new SmartAlertDialog(activity, AlertStyle.Normal, true, false, true)
                .setOnDismissListener(d -> { results.add(d.getResultCode()); return Unit.INSTANCE; });
        dialog.show();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        // cancel, unlike a button press, leaves the result code at 0, and the dismiss listener
        // still receives it.
        dialog.cancel();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of(0), results);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void autoDismissClosesAfterItsDelay() {
        SmartAlertDialog dialog = new SmartAlertDialog(activity).setAutoDismiss(1000);
        dialog.show();
        // At 900 ms of the 1000 ms delay the dialog must still be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(dialog.isShowing());
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aButtonPressedBeforeTheAutoDismissKeepsItsResultCode() {
        SmartAlertDialog dialog = threeButtons(new SmartAlertDialog(activity), true).setAutoDismiss(1000);
        dialog.show();
        // The press closes the dialog with code 1, and the timer's later expiry must not change
        // that code.
        dialog.findViewById(R.id.positive_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, dialog.getResultCode());
    }

    @Test
    public void aCustomViewAndAMessageReplaceEachOther() {
        TextView custom = new TextView(activity);
        // The custom view is set after the message, so it replaces the message; setting a message
        // again below hides the custom view.
        SmartAlertDialog dialog = new SmartAlertDialog(activity).setMessageText("Message").setCustomView(custom);
        dialog.show();
        assertNull(text(dialog, R.id.content_text));
        assertEquals(custom, ((android.view.ViewGroup) dialog.findViewById(R.id.content_view)).getChildAt(0));
        dialog.setMessageText("Again");
        assertEquals("Again", text(dialog, R.id.content_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.content_view).getVisibility());
    }

    @Test
    public void aOneColourIconIsTintedAndAColourfulOneIsNot() {
        // colorFull is the constructor's last argument: a colourful image has no colour filter,
        // while a one-colour image is tinted.
        for (boolean colorFull : new boolean[] {true, false}) {
            SmartAlertDialog dialog = new SmartAlertDialog(activity, AlertStyle.CustomImage, true, false, false, colorFull)
                    .setCustomImageRes(R.drawable.smart_warning_sigh);
            dialog.show();
            assertEquals(colorFull, ((ImageView) dialog.findViewById(R.id.custom_image)).getColorFilter() == null);
        }
    }
}
