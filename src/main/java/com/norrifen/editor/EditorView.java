/*
 * Shows and edits one text document as a scrolling view that wraps a single EditText, with loading
 * and saving handed to a NotepadModel the view creates for itself. Text flows both ways through
 * the model's text holder: a load fills it and textObserver copies it into the EditText, while
 * each keystroke writes the whole EditText string back into it. Loads and saves by Uri first pass
 * through resolveUri, which turns a content Uri into a file Uri when the path behind it is
 * readable. The edit-mode flag decides whether the EditText is enabled and typeable, and it is
 * wrapped into the saved instance state and restored from it.
 */
package com.norrifen.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.norrifen.livedata.DistinctBooleanLiveData;
import com.norrifen.smartalert.ActivityContextKt;
import com.norrifen.smartalert.AlertStyle;
import com.norrifen.smartalert.SmartAlertDialog;

import java.io.File;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class EditorView extends NestedScrollView {
    private EditText textView;
    /**
     * The model's status object, taken once in the constructor and returned by getDirtyLiveData.
     */
    private DistinctBooleanLiveData dirtyLiveData;
    private NotepadModel controller;
    private FragmentActivity owner;
    /**
     * Starts false, so a new view is not editable until setEditMode(true) is called. It changes
     * only through setEditMode.
     */
    private boolean editMode;
    /**
     * Set in the constructor and passed to every observe call in loadUri. getTextObserver throws
     * if it is read while still unset.
     */
    private Observer<CharSequence> textObserver;
    public static final EditorView.Companion companion = new EditorView.Companion((DefaultConstructorMarker) null);

    /**
     * Applies a mode to the EditText without touching the editMode field, so callers must keep the
     * two in step. Its only callers are setEditMode and the constructor.
     */
    private final void applyEditMode(boolean editMode) {
        if (editMode) {
            // Moves the caret to the first character of the line at the top of the visible area.
            // For example, when scrolled 400 px down, getLineForVertical(400) gives the line at
            // that height and getOffsetForHorizontal(line, 0) gives its first offset.
            int scrollY = this.getScrollY();
            EditText layoutView = this.textView;
            Intrinsics.checkExpressionValueIsNotNull(layoutView, "textView");
            // getLayout() is null until the EditText has been laid out; in that case the caret is
            // left where it is.
            if (layoutView.getLayout() != null) {
                EditText lineView = this.textView;
                Intrinsics.checkExpressionValueIsNotNull(lineView, "textView");
                int line = lineView.getLayout().getLineForVertical(scrollY);
                EditText offsetView = this.textView;
                Intrinsics.checkExpressionValueIsNotNull(offsetView, "textView");
                int offset = offsetView.getLayout().getOffsetForHorizontal(line, 0.0F);
                this.textView.setSelection(offset);
            }

            EditText inputTypeView = this.textView;
            Intrinsics.checkExpressionValueIsNotNull(inputTypeView, "textView");
            // A multi-line plain text keyboard and a monospace font are applied each time edit
            // mode is entered.
            inputTypeView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            EditText monospaceView = this.textView;
            Intrinsics.checkExpressionValueIsNotNull(monospaceView, "textView");
            monospaceView.setTypeface(Typeface.MONOSPACE);
            EditText typefaceView = this.textView;
            Intrinsics.checkExpressionValueIsNotNull(typefaceView, "textView");
            typefaceView.setTypeface(Typeface.MONOSPACE);
        } else {
            // 0 is InputType.TYPE_NULL, so no text keyboard is offered, and clearing focus drops
            // the caret.
            this.textView.setRawInputType(0);
            this.textView.clearFocus();
        }

        // Runs for both branches, so the enabled state always matches the mode passed in.
        EditText enabledView = this.textView;
        Intrinsics.checkExpressionValueIsNotNull(enabledView, "textView");
        enabledView.setEnabled(editMode);
    }


    /**
     * These static accessors let the listener classes inside loadUri reach the private fields of
     * the enclosing view.
     */
    public static final NotepadModel getController(EditorView view) {
        return view.controller;
    }

    public static final FragmentActivity getOwner(EditorView view) {
        return view.owner;
    }

    public static final Observer getTextObserver(EditorView view) {
        Observer observer = view.textObserver;
        // Throws instead of returning null when textObserver was never set, as happens with the
        // no-argument constructor.
        if (observer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textObserver");
        }

        return observer;
    }

    /**
     * Saves the model's text to the uri only when controller.isReadOnly() is true; otherwise it
     * returns without writing anything.
     */
    private final void writeUri(Uri uri) {
        if (!this.controller.isReadOnly()) {
            return;
        }
        NotepadModel model = this.controller;
        Context context = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        ContentResolver resolver = context.getContentResolver();
        Intrinsics.checkExpressionValueIsNotNull(resolver, "context.contentResolver");
        model.save(uri, resolver);
    }

    private final Uri resolveUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            Intrinsics.throwNpe();
        }

        if (StringsKt.equals(scheme, "content", true)) {
            UriPathResolver pathResolver = UriPathResolver.INSTANCE;
            Context context = this.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            String path = pathResolver.getPath(context, uri);
            if (path != null) {
                File file = new File(path);
                if (file.canRead()) {
                    uri = Uri.fromFile(file);
                    Intrinsics.checkExpressionValueIsNotNull(uri, "Uri.fromFile(file)");
                }
            }
        }

        return uri;
    }

    /**
     * The Uri is resolved once, and every branch uses that result. If the model is read-only and
     * either isReady() is false or no file Uri is set, a dialog offers save-then-load, load
     * without saving, or cancel. If it is read-only, isReady() is true and a file is set, it saves
     * and loads at once. Otherwise it just loads. Each load path first registers textObserver so
     * the loaded text reaches the EditText.
     */
    public final void loadUri(Uri uriToLoad) {
        Intrinsics.checkParameterIsNotNull(uriToLoad, "uriToLoad");
        Uri resolved = this.resolveUri(uriToLoad);
        if (this.controller.isReadOnly()) {
            if (!this.isReady() || this.controller.getFileUri() == null) {
                // Positive button: registers the observer, then saves and loads the Uri resolved
                // above.
                class SaveOkListener extends Lambda implements Function1 {
                    SaveOkListener() {
                        super(1);
                    }

                    @Override
                    public Object invoke(Object dialog) {
                        return this.onConfirm((SmartAlertDialog) dialog);
                    }

                    public final boolean onConfirm(SmartAlertDialog it) {
                        Intrinsics.checkParameterIsNotNull(it, "it");
                        EditorView.getController(EditorView.this).getText().observe((LifecycleOwner) EditorView.getOwner(EditorView.this),
                                EditorView.getTextObserver(EditorView.this));
                        NotepadModel model = EditorView.getController(EditorView.this);
                        Uri uri = resolved;
                        Context context = EditorView.this.getContext();
                        Intrinsics.checkExpressionValueIsNotNull(context, "context");
                        ContentResolver resolver = context.getContentResolver();
                        Intrinsics.checkExpressionValueIsNotNull(resolver, "context.contentResolver");
                        model.saveAndLoad(uri, resolver);
                        return true;
                    }
                }

                // Neutral button: registers the observer and loads the resolved Uri without
                // saving.
                class SaveIgnoreListener extends Lambda implements Function1 {
                    SaveIgnoreListener() {
                        super(1);
                    }

                    @Override
                    public Object invoke(Object dialog) {
                        return this.onConfirm((SmartAlertDialog) dialog);
                    }

                    public final boolean onConfirm(SmartAlertDialog it) {
                        Intrinsics.checkParameterIsNotNull(it, "it");
                        EditorView.getController(EditorView.this).getText().observe((LifecycleOwner) EditorView.getOwner(EditorView.this),
                                EditorView.getTextObserver(EditorView.this));
                        NotepadModel model = EditorView.getController(EditorView.this);
                        Uri uri = resolved;
                        Context context = EditorView.this.getContext();
                        Intrinsics.checkExpressionValueIsNotNull(context, "context");
                        ContentResolver resolver = context.getContentResolver();
                        Intrinsics.checkExpressionValueIsNotNull(resolver, "context.contentResolver");
                        model.load(uri, resolver);
                        return true;
                    }
                }

                Object dialogCompanion = SmartAlertDialog.companion;
                Context context = this.getContext();
                Intrinsics.checkExpressionValueIsNotNull(context, "context");
                AlertStyle style = AlertStyle.Warning;
                SmartAlertDialog dialog = (new SmartAlertDialog(context, style, false, false, false)).setTitleText((CharSequence) this.getContext().getString(AppResources.Strings.askSaveTitle)).setMessageText((CharSequence) this.getContext().getString(AppResources.Strings.askSaveMessage)).setPositiveButton((CharSequence) this.getContext().getString(AppResources.Strings.saveOK), (Function1) (new SaveOkListener()));
                CharSequence cancelText = (CharSequence) this.getContext().getString(AppResources.Strings.saveCancel);
                // The negative button gets no listener, so choosing it starts no load and leaves
                // the model as it is.
                dialog = dialog.setNegativeButton(cancelText, (Function1) null).setNeutralButton((CharSequence) this.getContext().getString(AppResources.Strings.saveIgnore), (Function1) (new SaveIgnoreListener()));
                dialog.show();
            } else {
                this.controller.getText().observe((LifecycleOwner) this.owner, this.textObserver);
                NotepadModel model = this.controller;
                Context context = this.getContext();
                Intrinsics.checkExpressionValueIsNotNull(context, "context");
                ContentResolver resolver = context.getContentResolver();
                Intrinsics.checkExpressionValueIsNotNull(resolver, "context.contentResolver");
                model.saveAndLoad(resolved, resolver);
            }
        } else {
            this.controller.getText().observe((LifecycleOwner) this.owner, this.textObserver);
            NotepadModel model = this.controller;
            Context context = this.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            ContentResolver resolver = context.getContentResolver();
            Intrinsics.checkExpressionValueIsNotNull(resolver, "context.contentResolver");
            model.load(resolved, resolver);
        }

    }

    /**
     * Goes through loadUri with a file Uri, which resolveUri leaves unchanged, so the same prompts
     * apply.
     */
    public final void loadFile(File file) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        Uri uri = Uri.fromFile(file);
        Intrinsics.checkExpressionValueIsNotNull(uri, "Uri.fromFile(file)");
        this.loadUri(uri);
    }

    /**
     * Uses the trimmed length, so text made only of whitespace counts as empty: "  \n " trims to
     * "" and getSize() returns 0.
     */
    public final boolean isEmpty() {
        return this.getSize() == 0;
    }

    public final void saveToUri(Uri uriToSave) {
        Intrinsics.checkParameterIsNotNull(uriToSave, "uriToSave");
        // Resolves the Uri before writing, so a readable content Uri is saved through its file
        // path.
        this.writeUri(this.resolveUri(uriToSave));
    }

    public final void saveToFile(File file) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        Uri uri = Uri.fromFile(file);
        Intrinsics.checkExpressionValueIsNotNull(uri, "Uri.fromFile(file)");
        this.saveToUri(uri);
    }

    /**
     * Reports the model's isDirty() value; loadUri uses it to decide whether to prompt.
     */
    public final boolean isReady() {
        return this.controller.isDirty();
    }

    public final DistinctBooleanLiveData getDirtyLiveData() {
        return this.dirtyLiveData;
    }

    public final boolean getEditMode() {
        return this.editMode;
    }

    /**
     * Length of the EditText text after Kotlin trim removes leading and trailing whitespace. Inner
     * whitespace still counts, so " a b " gives 3.
     */
    public final int getSize() {
        EditText view = this.textView;
        Intrinsics.checkExpressionValueIsNotNull(view, "textView");
        CharSequence text = (CharSequence) view.getText();
        Intrinsics.checkExpressionValueIsNotNull(text, "textView.text");
        text = (CharSequence) StringsKt.trim(text);
        return text.toString().length();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        Parcelable restored;
        if (state instanceof EditorView.EditorSavedState) {
            EditorView.EditorSavedState savedState = (EditorView.EditorSavedState) state;
            this.setEditMode(savedState.isEditMode());
            restored = savedState.getSuperState();
        } else {
            restored = state;
        }

        super.onRestoreInstanceState(restored);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (superState == null) {
            Intrinsics.throwNpe();
        }

        EditorView.EditorSavedState savedState = new EditorView.EditorSavedState(superState);
        savedState.setEditMode(this.editMode);
        return (Parcelable) savedState;
    }

    /**
     * Passes the flag straight to the model's setDirty.
     */
    public final void setAutoSave(boolean autoSave) {
        this.controller.setDirty(autoSave);
    }

    public final void setEditMode(boolean value) {
        // Equal values return early, so applyEditMode runs only on a real change.
        if (value == this.editMode) {
            return;
        }
        this.editMode = value;
        this.applyEditMode(value);
    }

    /**
     * Records the target Uri in the model without loading it or passing it through resolveUri.
     */
    public final void setFile(Uri uri) {
        Intrinsics.checkParameterIsNotNull(uri, "uri");
        this.controller.setFileUri(uri);
    }

    public final void setFile(File file) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        Uri uri = Uri.fromFile(file);
        Intrinsics.checkExpressionValueIsNotNull(uri, "Uri.fromFile(file)");
        this.setFile(uri);
    }


    /**
     * Hands the parent a null Context and sets no field, so controller, textView and textObserver
     * stay null.
     */
    protected EditorView() {
        super((Context) null);
    }

    /**
     * Inflated from a layout. Each view keeps its own model; loaded text reaches the EditText
     * through textObserver, and every edit is copied back into the model's text.
     */
    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The owning activity is found from the context and cast to FragmentActivity. It is the
        // lifecycle owner for every text observation in loadUri.
        this.owner = (FragmentActivity) ActivityContextKt.findActivity(context);
        this.controller = new NotepadModel();
        this.dirtyLiveData = this.controller.getStatus();
        this.textView = new EditText(context);
        // The EditText is the scroll view's only child, full width and as tall as its text, so the
        // NestedScrollView does the scrolling.
        this.addView(this.textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Skips text the EditText already shows, so an edit copied into the model is not set back.
        this.textObserver = text -> {
            if (!TextUtils.equals(text, this.textView.getText())) {
                this.textView.setText(text);
            }
        };
        this.textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including one caused by setText inside textObserver, writes the
                // full string into the model.
                controller.getText().setValue(s.toString());
            }
        });
        // Applies the initial false mode, leaving the new view disabled and without keyboard
        // input.
        this.applyEditMode(this.editMode);
    }

    /**
     * Carries the edit-mode flag alongside the parent's saved state between onSaveInstanceState
     * and onRestoreInstanceState.
     */
    private static final class EditorSavedState extends View.BaseSavedState {
        private boolean editMode;

        public EditorSavedState(Parcelable superState) {
            super(superState);
        }

        public final void setEditMode(boolean editMode) {
            this.editMode = editMode;
        }

        public final boolean isEditMode() {
            return this.editMode;
        }
    }

    /**
     * Has no members. The public constructor that takes a marker only forwards to the private one.
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
