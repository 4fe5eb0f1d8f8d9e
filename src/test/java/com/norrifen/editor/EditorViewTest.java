/*
 * Drives EditorView inside a Robolectric activity through loading, editing and saving real files
 * in a temporary folder. It also drives the Save / Ignore / Cancel dialog the view shows before
 * loading over unsaved edits. Loads and saves finish in background work, so each step is followed
 * by settle, which sleeps and drains the main looper until a condition holds. The tests then
 * compare the EditText with the files on disk. A loaded file is expected to show a line separator
 * after its last line, while saving writes the text as shown.
 */
package com.norrifen.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.norrifen.smartalert.SmartAlertDialog;
import com.norrifen.smartalert.SmartAlertDialogTest.HostActivity;
import com.valsara.geotrack.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditorViewTest {
    /**
     * Loaded text is expected to end its lines with the platform separator, so expected strings
     * are built with it.
     */
    private static final String NL = System.lineSeparator();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EditorView editor;
    private EditText text;
    private File first;
    private File second;

    @Before
    public void setUp() throws IOException {
        // The dialog tests' AppCompatActivity with the Theme.AppCompat theme
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        editor = new EditorView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(editor);
        // The EditText is taken as the editor's first child; tests read it and append to it
        // directly.
        text = (EditText) editor.getChildAt(0);
        // The two files differ, so the text shown tells which load arrived.
        first = write("first.txt", "first");
        second = write("second.txt", "second");
    }

    private File write(String name, String content) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * Returns null instead of throwing when the file is missing or unreadable.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    /** Runs the main looper until the model's background work has posted what done waits for. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 10 ms, about three seconds, before the assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
        // Five more rounds after the condition holds let work posted later by the same step finish
        // before the test goes on.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void loadShowsText(File file, String shown) throws InterruptedException {
        editor.loadFile(file);
        settle(() -> text.getText().toString().equals(shown));
    }

    /** Starts a load over unsaved text and answers the Save / Ignore / Cancel question. */
    private void loadAndAnswer(File file, int button) throws InterruptedException {
        // Clearing the shadow's record makes getLatestDialog return the dialog this load opens,
        // not one from an earlier step.
        ShadowDialog.reset();
        editor.loadFile(file);
        SmartAlertDialog dialog = (SmartAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unsaved changes", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The button id picks the answer, and the dialog must close afterwards.
        dialog.findViewById(button).performClick();
        settle(() -> !dialog.isShowing());
    }

    @Test
    public void loadsEditsSavesAndAsksBeforeLoadingOverUnsavedText() throws InterruptedException {
        // The file holds "first" with no newline, yet the editor shows a trailing separator.
        loadShowsText(first, "first" + NL);
        editor.setEditMode(true);
        text.getText().append("edit");
        // The saved file holds the shown text, "first" + NL + "edit", with nothing added.
        editor.saveToFile(first);
        settle(() -> read(first).equals("first" + NL + "edit"));

        text.getText().append("!");
        // Negative is Cancel: the load is dropped and the unsaved "!" stays in the editor.
        loadAndAnswer(second, R.id.negative_button);
        assertEquals("first" + NL + "edit!", text.getText().toString());

        // Neutral is Ignore: second loads, and first on disk still lacks the "!".
        loadAndAnswer(second, R.id.neutral_button);
        settle(() -> text.getText().toString().equals("second" + NL));
        assertEquals("first" + NL + "edit", read(first));

        text.getText().append("2");
        // Positive is Save: the text goes into second, the open file, before first loads.
        loadAndAnswer(first, R.id.positive_button);
        settle(() -> text.getText().toString().equals("first" + NL + "edit" + NL));
        assertEquals("second" + NL + "2", read(second));
    }

    @Test
    public void aFailedSaveKeepsTheEditsInsteadOfLoadingOverThem() throws InterruptedException {
        loadShowsText(first, "first" + NL);
        editor.setEditMode(true);
        text.getText().append("edit");
        // A directory in the file's place cannot be written.
        assertTrue(first.delete() && first.mkdir());
        // Save is chosen, but the save fails because a directory now sits where the file was, so
        // second must not be loaded.
        loadAndAnswer(second, R.id.positive_button);
        // A condition that is true at once just drains pending work for a few rounds.
        settle(() -> true);
        assertEquals("first" + NL + "edit", text.getText().toString());
    }

    @Test
    public void autoSaveWithAKnownFileSavesAndLoadsWithoutAsking() throws InterruptedException {
        loadShowsText(first, "first" + NL);
        // With auto-save on, no dialog may appear. first then holds the shown text, trailing
        // separator included, which shows it was written back before second loaded.
        editor.setAutoSave(true);
        ShadowDialog.reset();
        loadShowsText(second, "second" + NL);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("first" + NL, read(first));
    }

    @Test
    public void outsideEditModeTheTextIsLockedAndUnchangedTextIsNotSaved() throws InterruptedException {
        // A new editor starts outside edit mode with the EditText disabled.
        assertFalse(text.isEnabled());
        editor.setEditMode(true);
        assertTrue(text.isEnabled());
        text.getText().append("note");
        editor.saveToFile(first);
        // Shorter than the file it replaces: the rest of the old text must not stay behind.
        settle(() -> read(first).equals("note"));

        editor.setEditMode(false);
        assertFalse(text.isEnabled());
        File copy = new File(tmp.getRoot(), "copy.txt");
        editor.saveToFile(copy);
        settle(() -> true);
        // After the save above the text counts as unchanged, so saveToFile does not create the new
        // file.
        assertFalse(copy.exists());
    }
}
