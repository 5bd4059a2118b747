/*
 * Opens a document in one editor tab and saves it back. Loading runs on worker threads:
 * loadContent picks the text source, onFileContentLoaded hands the text to
 * confirmIfLargeAndApplyContent, and the text is then put into the HistoryEditText on the UI
 * thread, where onFinishedLoading completes the setup. Large files get a confirmation dialog and a
 * blocking overlay driven by showLoading, and every load failure ends with a dialog and the tab's
 * removal. Saving goes through the subclass's writeToUri, after save() has copied this tab's
 * charset onto the activity, and falls back to a "save as" dialog on permission or IO errors.
 * Scroll position and the editor state are kept in fields so restoreState can rebuild the tab
 * later.
 */
package com.solvelin.texteditor.activities.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.SuggestionSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvelin.appsupport.activity.state.AutoPersistable;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.data.FilepathParts;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.appsupport.helper.ThreadHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.subclasses.ObjectSerializable;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.solvelin.texteditor.data.SaveFormat;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.helpers.TextShare;
import com.solvelin.texteditor.spans.ExtStandardAlignmentSpan;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.threads.SearcherThread;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;

/**
 * Subclasses supply the format-specific reading (loadFileContent) and writing (writeToUri). Fields
 * marked transient hold views and threads, which are rebuilt by createContentView rather than
 * serialized with the tab.
 */
abstract public class TEApplicationTab<APP extends TEApplication>
        extends TabbedBaseActivityTab<TEEditorActivity<APP>> {
    private static final long serialVersionUID = -3807372923526995558L;

    public static final boolean useHardwareAcceleration = false;

    /**
     * Parent of the editor; setTextWrappedAndUpdateViewParents re-attaches the editor here with
     * new layout params.
     */
    public transient FrameLayout editorFrameLayout;
    /**
     * Shown both when showLoading catches an OutOfMemoryError and from the editor's own OOM
     * runnable set in createContentView.
     */
    private String OOM_MESSAGE = "File is too big to load on this device";
    /**
     * Name without extension, with invisible characters removed by setNameAndExtension;
     * getFilename and getSaveBaseFilename build on it.
     */
    public String baseName;
    /**
     * Extension without the dot; it decides the default save format and is appended by
     * getFilename.
     */
    private String nameExtension;
    /**
     * Kept in step with the editor text size by updateZoom.
     */
    private int fontSize = TEApplication.DEFAULT_FONT_SIZE;
    private boolean textWrapped = true;
    /**
     * Charset name for this tab; save() copies it to the activity, whose value writeTxtToUri later
     * reads.
     */
    public String charset;

    /**
     * Exposed only through __getDeprecatedUri; the rest of this class reads the location through
     * getUri().
     */
    @Deprecated public ObjectSerializable<Uri> uri;
    /**
     * Selects the confirmation dialog and overlay path in confirmIfLargeAndApplyContent and
     * applyContentOnUiThread.
     */
    public boolean isLargeFile;

    /**
     * Set in createContentView; most methods here dereference it without a null check, so they
     * need the content view to exist.
     */
    public transient HistoryEditText editor;

    /**
     * Set when showLoading's work throws; onFinishedLoading then removes the tab instead of
     * finishing setup, and restoreState skips restoring the scroll.
     */
    boolean loadingFailed;
    private transient LinearLayout loading;
    private transient MaterialButton loadingMaterialButton;

    /**
     * Scroll offsets captured by onPersistState and re-applied by restoreScroll after a restore.
     */
    private int persistScrollX, persistScrollY;

    /**
     * HIDDEN shows neither option bar, SEARCH shows the search bar, and SEARCH_REPLACE shows both
     * bars (see updateViews).
     */
    public enum SearchReplaceMode {HIDDEN, SEARCH, SEARCH_REPLACE}

    private transient ViewGroup searchReplaceOptions;
    private transient ViewGroup replaceOptions;
    /**
     * Created in createContentView after the text listener is added; the listener reads this field
     * on each edit.
     */
    private transient SearcherThread searcherThread;

    /**
     * Checked before loaded content is applied, so text read for a closed tab is dropped.
     */
    public boolean isClosed = false;
    public boolean useDelayedTextChangeLayoutRecreate = true;
    /**
     * Holds the editor snapshot taken by updateEditorState, which restoreState feeds back into
     * editor.setState.
     */
    public AutoPersistable<HistoryEditText.State> editorState = new AutoPersistable<>(TEApplication.getApp());

    public TEApplicationTab(String title) {    super(title, R.drawable.baseline_edit_24); }

    public void set(TextShare textShare) {
        set(getActivity(), textShare);
    }

    /**
     * Sets the uri first, then the title, base name and extension taken from the share.
     */
    public void set(Context context, TextShare textShare) {
        setUri(context, textShare.getUri());
        setNameAndExtension(textShare.getTitle(), textShare.getBaseName(), textShare.getExtension());
    }

    public static String SAVE_FORMAT_RTD_DOC = "document.html";

    @Override
    public void loadContentAsync() {
        // The share is built from the tab's current uri only; loadContent decides where the text
        // actually comes from.
        TextShare textShare = new TextShare(getUri(), -1, TEApplication.getApp());
        _startLoadFileAsync(textShare);
    }

    /**
     * Entry point for loading. Runs loadFileAsync on a new handled thread; if that throws, the
     * error dialog is shown, and on completion the tab is dropped both from the recents list and
     * from the activity on the UI thread.
     */
    public void _startLoadFileAsync(final TextShare textShare) {
        D.wc("");
        ThreadHelper.runOnNewThreadHandled(TEApplication.getApp(), "loadFileAsyncThread", new Runnable() {
            @Override  public void run() {
                D.w("BT called by _startLoadFileAsync()");
                try {
                    loadFileAsync(textShare);
                } catch(final Throwable e) {
                    e.printStackTrace();
                    TEApplicationTab.this._showLoadError(e, textShare, new CompletionListener() {
                        @Override  public void onComplete(boolean success, Throwable error) {
                            ((TEEditorActivity)getActivity()).runOnUiThreadHandled(new Runnable() {
                                @Override public void run() {
                                    // The activity may have gone while the dialog was open, so the
                                    // tab is removed only if one is still attached.
                                    final TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
                                    if (activity != null) {
                                        // Both this file's recents entry (found by its uri,
                                        // if listed) and the tab itself are removed after a
                                        // failed load.
                                        TEApplication.getApp().hideFromLastOpenedList(getUri());
                                        activity.removeTab(TEApplicationTab.this);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * True if the text has any alignment span, or any character style other than a keyboard
     * SuggestionSpan; empty or null text is never styled. getRecommendedSaveFormat uses this to
     * choose HTML over TXT.
     */
    public boolean hasStyling() {
        // Clears an in-progress keyboard composition first, so spans it leaves on the text are not
        // counted as styling.
        editor.clearComposingText();
        Editable text = editor.getText();
        if(text == null || text.length() == 0) {
            return false;
        }
        {
            // Any alignment span at all counts as styling.
            ExtStandardAlignmentSpan[] spans = SpannedHelper.getSpans(editor.getText(), ExtStandardAlignmentSpan.class);
            if(spans.length > 0) {
                return true;
            }
        }
        {
            // Suggestion spans are skipped via isAutomaticCharacterStyle, so misspelling marks
            // alone keep the recommended format TXT.
            CharacterStyle[] spans = SpannedHelper.getSpans(editor.getText(), CharacterStyle.class);
            if(spans.length > 0) {
                for (CharacterStyle span : spans) {
                    if (!isAutomaticCharacterStyle(span)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasImages() {
        return SpannedHelper.getSpans(editor.getText(), TEImageSpan.class).length > 0;
    }

    /**
     * Only SuggestionSpan counts as automatic; every other CharacterStyle is treated as user
     * styling.
     */
    private boolean isAutomaticCharacterStyle(CharacterStyle span) {
        return span instanceof SuggestionSpan;
    }

    /**
     * Called by loadContent on a worker thread when the share carries no inline text; it must
     * return non-null, or loadFileAsync treats the load as failed.
     */
    public abstract CharSequence loadFileContent(TEApplicationTab tab, TextShare textShare) throws IOException;

    /**
     * Called by save(SaveFormat); any exception it throws leaves the tab marked unsaved.
     */
    public abstract void writeToUri(Context context, Uri uri, SaveFormat saveFormat) throws JSONException, IOException;

    /**
     * Chooses the text source in a fixed order: plain text carried by the intent, then intent HTML
     * converted to styled text, then the subclass's file reader. An invalid share throws before
     * any of these is tried.
     */
    public CharSequence loadContent(TEApplicationTab tab, TextShare textShare) throws IOException {
        final CharSequence result;
        if(!textShare.isValid()) {
            throw new RuntimeException("Invalid text share");
        } else if(textShare.intentPlainContent != null) {
            result = textShare.intentPlainContent;
        } else if(textShare.intentHtmlContent != null) {
            result = TextShare.fromHtmlNative(tab.getActivity(), textShare.intentHtmlContent);
        } else {
            result = loadFileContent(tab, textShare);
        }
        return result;
    }

    /**
     * Returns at once if no activity is attached. Otherwise it reads the content on a second
     * worker thread and sorts failures into three cases: an invalid zip (offer to read as plain
     * text), a read-permission or wrong-path error (explain and offer the file picker), and
     * anything else (generic error dialog). All three cases end with the tab removed unless the
     * user's retry succeeds.
     */
    private void loadFileAsync(final TextShare textShare) {
        D.wc("textShare="+textShare);
        final TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
        if (activity == null) {
            D.e("aborting: no activity");
            return;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                D.w("BT called by loadFileAsync()");

                try {
                    final CharSequence content = loadContent(TEApplicationTab.this, textShare);
                    if(content == null) {
                        // A null result is turned into an error, so it reaches the same failure
                        // handling as a thrown exception.
                        throw new Error("Invalid content="+content+" for textShare="+textShare);
                    }
                    if(!isClosed) {
                        onFileContentLoaded(content);
                    }
                } catch (final Throwable e) {
                    e.printStackTrace();
                    A.sendNonFatalException(e);
                    // An invalid zip gets its own prompt, which can retry the file as plain text
                    // instead of closing.
                    if(e instanceof TextShare.InvalidZipError) {
                        showInvalidRtdMessage(activity, textShare);
                    } else {
                        final boolean isWrongPath = IS.isWrongPath(e);
                        final boolean isReadPermissionDenial = IS.isReadPermissionDenial(e);

                        // Both cases mean the stored location can no longer be opened, so the file
                        // is dropped from the recents list before the dialog is shown.
                        if (isReadPermissionDenial || isWrongPath) {
                            ((TEEditorActivity)getActivity()).runOnUiThreadHandled(new Runnable() {
                                @Override public void run() {
                                    TEApplication.getApp().hideFromLastOpenedList(getUri());
                                    final String title = (isReadPermissionDenial) ? "Permission denied" : "Wrong file location";
                                    final String text = "Permission to open file might have expired. It was opened from:\n" + AH.getReadableUriPath(getUri()) + "\n\n" + getLostFileInstructions(activity);
                                    DialogConfirm.show(activity, title, text, activity.getString(R.string.t_Open), activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener() {
                                        @Override public void onFinished(boolean result) {
                                            if (result) {
                                                D.w();
                                                // Choosing Open returns to the main activity and, in
                                                // a delayed call, starts its file picker only if the
                                                // main activity exists by then.
                                                TEApplication.getApp().switchToMainActivity(getActivity());
                                                AH.runOnUIDelayed(1000, new Runnable() {
                                                    @Override public void run() {
                                                        if(TEApplication.getApp().mainActivity != null) {
                                                            TEApplication.getApp().mainActivity.startFilePickerToOpenFile();
                                                        }
                                                    }
                                                });
                                            }
                                            // Runs whichever button was pressed, so this tab is
                                            // closed in both cases.
                                            TEApplicationTab.this.removeTabOnUI(); // always close no matter what user selected
                                        }
                                    });
                                }
                            });
                        } else {
                            // Errors outside the special cases close the tab once the error dialog
                            // completes.
                            _showLoadError(e, textShare, new CompletionListener() {
                                @Override public void onComplete(boolean success, Throwable error) {
                                    removeTabOnUI();
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the removal through the activity's handled UI-thread runner, so worker threads and
     * dialog callbacks can call it.
     */
    void removeTabOnUI() {
        D.w();
        ((TEEditorActivity)getActivity()).runOnUiThreadHandled(new Runnable() {
            @Override public void run() {
                ((TEEditorActivity)getActivity()).removeTab(TEApplicationTab.this);  // close doc
            }
        });
    }

    /**
     * Offers to reread the file with TextShare.readTxt on a new thread. Cancel, or a failed retry
     * followed by its info dialog, removes the tab; a successful retry goes through
     * onFileContentLoaded like a normal load.
     */
    private void showInvalidRtdMessage(final TEEditorActivity activity, final TextShare textShare) {
        AH.runOnUI(new Runnable() {
            @Override public void run() {
                DialogConfirm.show(activity, "Invalid RTD file", "Content could not be read", "Try to open as plain text", activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener() {
                    @Override public void onFinished(boolean result) {
                        if (result) {
                            new Thread(new Runnable() {
                                @Override public void run() {
                                    try {
                                        String content = TextShare.readTxt(TEApplicationTab.this, textShare);
                                        if(!isClosed) {
                                            onFileContentLoaded(content);
                                        }
                                    } catch (final Throwable e) {
                                        e.printStackTrace();
                                        A.sendNonFatalException(e);
                                        DialogInfo.show(activity, "Error loading", "Content could not be read:\n\n" + AH.getErrorFullMessage(e), new CompletionListener() {
                                            @Override protected void onSuccess() {
                                                removeTabOnUI();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                        else {
                            TEApplicationTab.this.removeTabOnUI();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from worker threads; the large-file check and any UI work happen inside
     * confirmIfLargeAndApplyContent.
     */
    public void onFileContentLoaded(CharSequence content) {
        D.w("");
        confirmIfLargeAndApplyContent(content, isLargeFile);
    }

    public static String getLostFileInstructions(Context context) {
        return "1. If you have opened or created it from this app, press 'Open', navigate to the location on the storage where the file was saved, and select it.\n" +
                "\n" +
                "2. If you have opened it from a file manager app, open that app and re-open the file from there.\n";
    }

    /**
     * Skipped while the editor is missing or a load is in progress, so a partly applied text never
     * replaces the stored state.
     */
    private void updateEditorState() {
        if(editor == null || isLoading) {
            return;
        }
        final HistoryEditText.State state = editor.getState();
        editorState.set(state);
    }

    /**
     * Runs after the loaded text is in the editor: the caret goes to the start and the history is
     * cleared so the load itself cannot be undone. The tab is then marked saved, because the text
     * watcher may have flagged the setText as an edit.
     */
    protected void onFileContentApplied() {
        editor.normalizeSpans();
        editor.setSelection(0);
        editor.clearHistory();
        updateEditorState();
        setIsSaved(true);
    }

    /**
     * Text that is not large is applied directly. Large text is opened only if the app's
     * openLargeFiles setting is on and the user confirms; if the setting is off, an info dialog is
     * shown and the tab is then removed.
     */
    protected void confirmIfLargeAndApplyContent(final CharSequence content, final boolean isLargeFile) {
        D.w("contents="+ AH.shrink(content, 100));
        if(isLargeFile) {
            final TEEditorActivity activity = (TEEditorActivity)getActivity();
            if(TEApplication.getApp().openLargeFiles) {
                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity).setTitle("Large file")
                        .setMessage("The file is very large and will freeze app if screen is touched or closed while loading.")
                        .setPositiveButton("Open (do not touch screen)", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                applyContentOnUiThread(content);
                                dialog.dismiss();
                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                final TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
                                if (activity != null) {
                                    activity.removeTab(TEApplicationTab.this);
                                }
                            }
                        });
                // The dialog is built on the calling thread but shown on the UI thread, and only
                // while the activity is not finishing or destroyed.
                AH.runOnUiThread(activity, new Runnable() {
                    @Override public void run() {
                        if (!activity.isFinishingOrDestroyed()) {
                            builder.create().show();
                        }
                    }
                });
            } else {
                final String msg = "The file is very large and will freeze app if screen is touched or closed while loading.";
                DialogInfo.show(activity, "Large file", msg+"\n\nYou can enable opening large files from Settings.", "Close", new CompletionListener() {
                    @Override public void onComplete(boolean success, Throwable error) {
                        AH.runOnUiThread(activity, new Runnable() {
                            @Override public void run() {
                                final TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
                                if (activity != null) {
                                    activity.removeTab(TEApplicationTab.this);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            applyContentOnUiThread(content);
        }
    }

    /**
     * Wraps the setText and onFileContentApplied in one runnable. Large files run it inside
     * showLoading, which ends by calling onFinishedLoading through onEndLargeFileLoading; other
     * files run it directly and then call onFinishedLoading themselves.
     */
    private void applyContentOnUiThread(final CharSequence content) {
        D.wc("contents="+AH.shrink(content, 100));
        final TEEditorActivity activity = (TEEditorActivity)getActivity();
        final Runnable applyContentRunnable = new Runnable() {
            @Override
            public void run() {
                // The ignoreChanges flag is raised only for the duration of this setText.
                editor.ignoreChanges = true;
                editor.setText(content);
                editor.ignoreChanges = false;
                onFileContentApplied();
            }
        };

        final int length = content.length();
        // The character count is divided by 1024, e.g. 20480 characters give 20.0, before the
        // helper turns it into the reported value.
        final int lengthKB = MH.getBase2ExponentialInt(length / 1024.0f);
        if(isLargeFile) {
            // Reported only for large files of more than 10*1024 = 10240 characters.
            if(length > 10*1024) {
                A.sendBehaviorEvent("opened_large_file_kb", String.valueOf(lengthKB), true, 1.0f);
            }

            activity.runOnUiThread(new Runnable() {
                @Override  public void run() {
                    showLoading(applyContentRunnable, null);
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override  public void run() {
                    applyContentRunnable.run();
                    onFinishedLoading();
                }
            });
        }
    }

    /**
     * Builds an HTML message that names the file and its path when the share has a uri, then adds
     * the exception message in gray italics. The completion listener is passed to the dialog, so
     * the caller decides what happens after it closes.
     */
    private void _showLoadError(final Throwable e, final TextShare textShare, final CompletionListener completionListener) {
        final TEEditorActivity activity = (TEEditorActivity)getActivity();
        e.printStackTrace();

        final Uri uri = textShare.getUri();
        final String uriDesc = (uri != null ? "'" + DocumentHelper.getUriDisplayName(activity, uri) + "' from:\n<br/>" + uri.getPath() : null);

        String reason;
        // The reason text depends on the root error: a FileNotFoundException anywhere at the root
        // gives "File not found", and every other error gives "Could not open file".
        final Throwable cause = AH.getRootError(e);
        if(cause instanceof FileNotFoundException) {
            reason = "File not found";
        } else {
            reason = "Could not open file";
        }
        String msg = (textShare.getUri() != null ? reason + " " + uriDesc : reason);
        msg += "<br><br><i><font color=gray>" + e.getMessage() + "</font></i>";

        DialogInfo.show(activity, "Could not open", Html.fromHtml(msg), activity.getText(R.string.t_Close), completionListener);
    }

    /**
     * Detaches the view from whatever parent it has, then appends it to newParent (index -1) with
     * the given params; a null newParent just detaches it. Re-adding to the same parent is how new
     * layout params get applied.
     */
    private static void setParent(View view, ViewGroup newParent, ViewGroup.LayoutParams lp) {
        ViewParent vp = view.getParent();
        if(vp != null) {
            ((ViewGroup) vp).removeView(view);
        }
        if(newParent != null) {
            newParent.addView(view, -1, lp);
        }
    }

    public SearchReplaceMode getSearchReplaceMode() {    return searchReplaceMode; }
    /**
     * Field initializers run left to right, so prevSearchReplaceMode starts as HIDDEN too.
     */
    public SearchReplaceMode searchReplaceMode = SearchReplaceMode.HIDDEN, prevSearchReplaceMode=searchReplaceMode;
    /**
     * From HIDDEN this opens SEARCH; from SEARCH or SEARCH_REPLACE it hides everything.
     */
    public void toggleSearch() {
        final boolean selected = searchReplaceMode == SearchReplaceMode.HIDDEN;
        toggleSearch(selected);
    }
    public void toggleSearch(boolean selected) {
        searchReplaceMode = (selected ? SearchReplaceMode.SEARCH : SearchReplaceMode.HIDDEN);
        updateViews();
    }
    /**
     * From HIDDEN or SEARCH this opens SEARCH_REPLACE; from SEARCH_REPLACE it hides everything
     * rather than falling back to SEARCH.
     */
    public void toggleReplace() {
        final boolean selected = searchReplaceMode != SearchReplaceMode.SEARCH_REPLACE;
        toggleReplace(selected);
    }
    public void toggleReplace(boolean selected) {
        searchReplaceMode = (selected ? SearchReplaceMode.SEARCH_REPLACE : SearchReplaceMode.HIDDEN);
        updateViews();
    }

    public void updateZoom() {
        final TEApplication app = TEApplication.getApp();
        // The size follows the app-wide zoom, not this tab's previous size; e.g. a default of 16
        // at zoom 1.25 rounds to 20.
        int newSize = Math.round(TEApplication.DEFAULT_FONT_SIZE * app.zoom);
        editor.setTextSize(newSize);
        fontSize = newSize;
    }

    /**
     * Wrapping is done by turning off horizontal scrolling and keeping the editor at the frame's
     * width. Without wrapping the editor gets a very wide fixed width. Both cases re-attach the
     * editor with 16dp left padding on the frame.
     */
    public void setTextWrappedAndUpdateViewParents(boolean wrapped) {
        D.w("wrapped="+wrapped);
        textWrapped = wrapped;
        editor.setHorizontallyScrolling(!wrapped);
        int pl = DIM.px(16);
        editorFrameLayout.setPadding(pl, 0, 0, 0);
        // 1024*1024 = 1,048,576 pixels wide when unwrapped, so long lines are no longer limited to
        // the parent's width.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(wrapped ? ViewGroup.LayoutParams.MATCH_PARENT : 1024*1024, ViewGroup.LayoutParams.MATCH_PARENT);
        TEApplicationTab.setParent(editor, editorFrameLayout, lp);
    }

    public boolean getTextWrapped() {    return textWrapped;    }

    /**
     * Needs editor to be set. The kbNumbers setting decides both the input type variation and the
     * value passed on to the searcher.
     */
    public void updateInputType() {
        D.w();
        final boolean suggestions = TEApplication.getApp().kbNumbers;
        // Adds the visible-password variation only when the setting is on; class text and
        // multi-line are always added below.
        int inputType = (suggestions ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : 0);
        inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        editor.setInputType(inputType);
        updateDefaultFont();
        // Null while createContentView runs, because the searcher is created after this call
        // there.
        if(searcherThread!= null) {
            searcherThread.setTextSuggestions(suggestions);
        }
    }

    void updateDefaultFont() {
        if(editor != null) {
            final Typeface defaultTypeface = TEApplication.DEFAULT_TYPEFACE;
            // Sets the typeface only when it differs from the default, which avoids a redundant
            // setTypeface on each settings pass.
            if(editor.getTypeface() != defaultTypeface)
                editor.setTypeface(defaultTypeface);
        }
    }

    @Override
    public void applySettings() {
        super.applySettings();
        updateDefaultFont();
    }

    /**
     * Renames the tab from the content resolver's display name; if there is none, the current name
     * stays. Parts the file pattern leaves empty fall back to the whole display name, or to no
     * extension.
     */
    @Override  protected void updateName(final Context context) {
        final String inputName = DocumentHelper.getContentResolverUriDisplayName(context, this.getUri());
        D.w("nameWithExtension="+inputName);
        if(inputName == null) {
            return;
        }

        String name = inputName;
        String baseName = inputName;
        String extension = null;
        final FilepathParts filePathParts = FilepathParts.getFilepathParts(TEApplication.getApp().getFileItemPattern(), inputName);
        if(filePathParts != null) {
            name = !Str.isEmpty(filePathParts.filename) ? filePathParts.filename : inputName; // use input if invalid parts
            baseName = !Str.isEmpty(filePathParts.baseName) ? filePathParts.baseName : inputName;
            extension = !Str.isEmpty(filePathParts.extension) ? filePathParts.extension : null;
        }
        setNameAndExtension(name, baseName, extension);
    }

    /**
     * A tab without a uri has never been saved; save(SaveFormat) throws in that case.
     */
    public boolean hasSaveLocation() {
        return getUri() != null;
    }

    public SaveFormat getSaveFormatOrDefault() {
        return SaveFormat.getByExtensionOrDefault(this.nameExtension);
    }

    /**
     * The tab's charset must reach the activity before writing, because writeTxtToUri reads the
     * charset from the activity.
     */
    @Override  public boolean save() {
        ((TEEditorActivity)getActivity()).userChosenCharset = charset;
        return save(getSaveFormatOrDefault());
    }

    /**
     * The result is true only when writeToUri succeeds. A permission or IO error marks the tab
     * unsaved and offers "save as", and other errors go to the activity's exception handler. A
     * missing uri throws before the try, so the caller receives that exception.
     */
    public boolean save(SaveFormat saveFormat) {
        D.w("format="+saveFormat);
        if(getUri() == null) {
            throw new RuntimeException("Invalid getUri()=" + getUri());
        }

        try {
            final TEEditorActivity activity = (TEEditorActivity)getActivity();
            try {
                writeToUri(activity, getUri(), saveFormat);
                onSaved(saveFormat); // only if no error
            } catch(Throwable e) {
                e.printStackTrace();
                setIsSaved(false);
                final boolean isPermission = IS.isWritePermissionDenial(e);
                D.w("isWritePermissionDenial=" + isPermission);
                // Only permission denials and IOExceptions get the recovery dialog; all other
                // errors are rethrown to the outer handler.
                if(isPermission || e instanceof IOException) {
                    String msg = "Cannot save to " + getFilename() + ". " + "\n\nSave as other file?";
                    // Content uris get an extra hint and a neutral button that opens the
                    // document's path through selectFileLocation.
                    final boolean isContentUri = StorageHelper.isContentUri(getUri());
                    if(isContentUri) {
                        msg += "\n\nIf you opened this file from a file manager app that did not give save permission, you can use Files Manager instead.";
                    }
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setTitle(isPermission ? "Permission denied" : "Can not save");
                    builder.setMessage(msg);
                    builder.setPositiveButton(activity.getString(R.string.t_SaveAsButton), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) {
                            activity.showSaveAsNew(TEApplicationTab.this, null);
                        }
                    });
                    if(isContentUri) {
                        builder.setNeutralButton("Open from Files Manager", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                final String path = DocumentHelper.getDocumentPath(activity, getUri());
                                TEEditorActivity.selectFileLocation(activity, path);
                            }
                        });
                    }
                    builder.create().show();
                } else {
                    throw e;
                }
            }
            // Reflects whichever branch ran: true after onSaved, false after the recovery dialog.
            return isSaved();
        } catch(Throwable e) {
            ((TEEditorActivity)getActivity()).handleException(e);
        }
        return false;
    }

    /**
     * Writes the editor's plain text with the charset chosen on the activity (see save()); styling
     * is not written.
     */
    protected void writeTxtToUri(Context context, Uri uri) throws JSONException, IOException {
        D.w("#TXT");
        final Editable data = editor.getText();
        D.w("output text="+data);
        if(data != null) {
            IS.writeToUri(uri, data, context, getUserSelectedCharset());
        } else {
            throw new Error("Invalid text=" + data);
        }
    }

    /**
     * Marks the tab saved and refreshes its recents entry. A review prompt replaces the plain
     * "Saved" message when the app allows one and either the save was TXT or at least three tabs
     * are open.
     */
    private void onSaved(SaveFormat saveFormat) {
        final TEEditorActivity activity = (TEEditorActivity)getActivity();

        setIsSaved(true);
        TEApplication.getApp().addToLastOpenedListAndRefreshAsync(getUri());
        final boolean promptForReview = activity.app.canPromptUserToReviewApp() && (saveFormat == SaveFormat.TXT || activity.getTabs().size() >= 3);
        if(promptForReview) {
            AH.showActionMessage(activity.getWindow().getDecorView(), activity.getString(R.string.t_Saved), "OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.app.promptUserToReviewApp(activity);
                }
            });
        } else {
            activity.showMessage(R.string.t_Saved);
        }
    }

    public String getNameExtension() {    return nameExtension;    }

    public Charset getUserSelectedCharset() {
        return getCharsetOrDefault(((TEEditorActivity)getActivity()).userChosenCharset);
    }

    /**
     * A null name gives the platform default charset; otherwise the named charset is looked up.
     */
    public Charset getCharsetOrDefault(String charset) {
        Charset c;
        if(charset == null) {
            c = Charset.defaultCharset();
        } else {
            c = Charset.forName(charset);
            if(c == null) {
                c = Charset.defaultCharset();
            }
        }
        D.w("_charset="+c);
        return c;
    }

    public SaveFormat getRecommendedSaveFormat() {
        return hasStyling() ? SaveFormat.HTML : SaveFormat.TXT;
    }

    /**
     * Missing parts only raise warnings. A null base name becomes empty, and invisible characters
     * are removed, e.g. "notes" followed by a zero-width space becomes "notes". When
     * removeFilenameExtension is set, the shown name is the base name; otherwise it is the given
     * name, cleaned the same way.
     */
    public void setNameAndExtension(String name, String baseName, String nameExtension) {
        D.w("name="+name);
        D.w("baseName="+baseName);
        D.w("nameExtension="+nameExtension);
        if(name == null || name.equals("")) {
            D.c(99, "WARNING: name="+name);
        }
        if(baseName == null || baseName.equals("")) {
            D.c(99, "WARNING: baseName="+baseName);
        }
        if(nameExtension == null || nameExtension.equals("")) {
            D.c(99, "WARNING: nameExtension="+nameExtension+",");
        }
        D.w("this.name="+this.name);
        this.baseName = (baseName != null ? baseName : "").replaceAll("\\p{C}+", ""); // remove invisible characters
        this.nameExtension = nameExtension;
        D.w("nameExtension="+this.nameExtension);
        if(TEApplication.removeFilenameExtension) {
            this.name = this.baseName;
        } else {
            name = (name != null ?	name : "");
            this.name = name.replaceAll("\\p{C}+", ""); // remove invisible characters
        }
        D.w("this.name="+this.name);
        // Tab labels and the window title are refreshed only while an activity is attached.
        final TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
        if(activity != null) {
            activity.updateTabs();
            ((TEEditorActivity)getActivity()).updateTitle();
        }
    }

    /**
     * Prefers baseName, then the uri's display name, then the default tab name. Characters that
     * cannot appear in file names are then replaced.
     */
    public String getSaveBaseFilename() {
        String newBase;
        if(baseName != null && baseName.length() > 0) {
            // Removes a trailing extension plus an optional space-number before it, e.g. "report
            // 2.txt" and "report.txt" both become "report"; "report" is unchanged.
            newBase = baseName.replaceFirst("( \\d*)?\\.(\\w+)$", "");
        } else {
            String newName = (getUri() != null ? DocumentHelper.getUriDisplayName(getActivity(), getUri()) : null);
            if(newName != null && newName.length() > 0) {
                // Keeps the part after the last slash and drops its extension, e.g.
                // "docs/report.txt" becomes "report".
                newBase = newName.replaceFirst("^.*/", "").replaceFirst("\\.\\w+$", "");
            } else {
                newBase = DEFAULT_TAB_NAME;
            }
        }
        // validate name
        newBase = newBase.replaceAll("[\\p{C}\\\\/:*?\"<>|]+", "_");
        return newBase;
    }

    /**
     * Subclasses add their views in addExtraViews; updateViews then applies the current search
     * mode to the option bars.
     */
    @Override
    public void addExtraContentView() {
        addExtraViews();
        updateViews();
    }

    public void addExtraViews() {
    }

    /**
     * Captures scroll and editor state so that restoreState can rebuild the tab from the persisted
     * fields.
     */
    @Override public void onPersistState() {
        D.wc("isSaved="+isSaved());
        updatePersistScrollXY();
        updateEditorState();
    }

    /**
     * Does nothing without an activity or a stored state. Otherwise it applies the state behind
     * the loading overlay, keeps the saved flag as it was before setState, and restores the scroll
     * afterwards unless the load failed.
     */
    @Override public void restoreState() {
        D.w("this="+this);
        final HistoryEditText.State state = editorState.get();
        final TEEditorActivity activity = (TEEditorActivity)getActivityIfAny();
        if(activity == null) {
            D.w("no activity; cancel restoring state");
            return;
        }
        if(state != null) {
            // With a null baseName, name is taken as the base and the extension is added to it,
            // e.g. "notes" and "txt" give base "notes" and name "notes.txt".
            if(baseName == null) {
                baseName = name;
                name = name + "." + nameExtension;
                D.w("this.name="+this.name);
            }
            showLoading(new Runnable() {
                @Override public void run() {
                    D.w("tmp:isSaved="+isSaved());
                    // setState can fire the span or text listeners that mark the tab unsaved, so
                    // the flag from before is put back.
                    final boolean tmp = isSaved();
                    editor.setState(state);
                    if(tmp != isSaved()) {
                        setIsSaved(tmp);
                    }
                    D.w("tmp>isSaved="+isSaved());
                }
            }, new Runnable() {
                @Override public void run() {
                    if(!loadingFailed) {
                        AH.runOnUI(new Runnable() {
                            @Override public void run() {
                                restoreScroll();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Must be paired with onEndLargeFileLoading: it sets isLoading so text changes are not treated
     * as edits, shows the overlay, and sets the keep-screen-on flag.
     */
    private void onStartLargeFileLoading() {
        this.isLoading = true;
        loading.setVisibility(View.VISIBLE);
        AH.setKeepScreenOn(getActivity(), true);
        loadingMaterialButton.setText("Loading…\nDo not touch or close screen\nor app will freeze!");
        loadingMaterialButton.setIcon(ATR.getDrawable(getActivity(), R.drawable.baseline_access_time_filled_24));
    }

    /**
     * Reverses the overlay and keep-screen-on, then runs onFinishedLoading, which removes the tab
     * if loadingFailed is set.
     */
    private void onEndLargeFileLoading() {
        D.w();
        loadingMaterialButton.setIcon(null);
        loading.setVisibility(View.GONE);
        AH.setKeepScreenOn(getActivity(), false);
        onFinishedLoading();
    }

    /**
     * A failed load removes the tab here. Otherwise the tab becomes ready, is added to recents
     * unless it is an unsaved new file, and then prompts for a save if one is needed, after which
     * onFinishedSaveIfNeeded runs.
     */
    @Override
    public void onFinishedLoading() {
        D.w();
        if (this.loadingFailed) {
            TEEditorActivity activity = (TEEditorActivity) getActivity();
            activity.removeTab(this);
            return;
        }

        // The count is 0 when there is no text; otherwise characters divided by 1024.
        final int lengthKB = MH.getBase2ExponentialInt(editor.getText() != null ? editor.getText().length() / 1024.0f : 0);
        A.sendBehaviorEvent("openedTxtKb", String.valueOf(lengthKB), true, 0.01f);

        onReady();
        if((TEEditorActivity)getActivityIfAny() != null && !isUnsavedNewFile()) {
            TEApplication.getApp().addToLastOpenedListAndRefreshAsync(getUri());
        }

        promptIfSaveIsNeeded(new LIS.OnFinishedListener() {
            @Override public void onFinished(boolean result) {
                onFinishedSaveIfNeeded();
            }
        });
    }

    /**
     * The editor is made visible before the base class finishes its ready handling.
     */
    @Override
    public void onReady() {
        editor.setVisibility(View.VISIBLE);
        super.onReady();
    }

    /**
     * Hook for subclasses, called after promptIfSaveIsNeeded completes.
     */
    protected void onFinishedSaveIfNeeded() {

    }

    /**
     * Shows the overlay, then runs the work in a delayed UI call, so the overlay can appear before
     * a long setText. On success the overlay is removed and onFinishedRunnable runs. On failure
     * loadingFailed is set and an error dialog is shown; when it closes, the same two steps run,
     * and the tab is then removed.
     */
    private void showLoading(final Runnable onLoadingRunnable, final Runnable onFinishedRunnable) {
        D.w();
        onStartLargeFileLoading();
        AH.runOnUIDelayed(100, new Runnable() {
            @Override public void run() {
                try {
                    onLoadingRunnable.run();
                    onEndLargeFileLoading();
                    if(onFinishedRunnable != null) {
                        onFinishedRunnable.run();
                    }
                } catch (final Throwable t) {
                    t.printStackTrace();
                    loadingFailed = true;
                    D.w(">loadingFailed="+loadingFailed);
                    String errorMsg = t.getMessage();
                    // An OutOfMemoryError is shown with the fixed size message instead of its own
                    // message.
                    if(t instanceof OutOfMemoryError) {
                        errorMsg = OOM_MESSAGE;
                    }
                    DialogInfo.show(getActivity(), "Error loading", errorMsg, new CompletionListener() {
                        @Override public void onComplete(boolean success, Throwable error) {
                            onEndLargeFileLoading();
                            if (onFinishedRunnable != null) {
                                onFinishedRunnable.run();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The order of steps matters: editor must be set before updateInputType, and editorFrameLayout
     * before the wrap setup, which re-parents the editor into it.
     */
    @Override public View createContentView(ViewGroup parent) {
        D.w("inflating R.layout.tab");

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab, null);
        // The tab's views render in a software layer.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        editor = (HistoryEditText)view.findViewById(R.id.editor);
        updateInputType();
        // The platform's own view-state saving is off; the tab restores the editor through
        // editorState instead.
        editor.setSaveEnabled(false);
        loading = (LinearLayout)view.findViewById(R.id.loading);
        loadingMaterialButton = (MaterialButton)view.findViewById(R.id.loadingMaterialButton);

        editorFrameLayout = (FrameLayout)view.findViewById(R.id.editorFrameLayout);
        setTextWrappedAndUpdateViewParents(TEApplication.getApp().textWrapped);
        updateZoom();

        // If the editor reports running out of memory, the tab is closed and the size message is
        // shown.
        editor.setOnOomRunnable(new Runnable() {
            @Override  public void run() {
                D.w();
                ((TEEditorActivity)getActivity()).removeTab(TEApplicationTab.this);
                ((TEEditorActivity)getActivity()).showMessage(OOM_MESSAGE);
            }
        });

        // Edits mark the tab unsaved except while isLoading is set. The changed range goes to the
        // searcher twice: the old range before the change and the new range after it. For example,
        // replacing 2 characters at 10 with 3 gives (10, 12) before and (10, 13) after.
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isLoading) {
                    setIsSaved(false);
                }
                searcherThread.onTextChanged(start, count+start);
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
                    searcherThread.beforeTextChanged(start, count+start);
                } catch (Throwable e) {
                    ((TEEditorActivity)getActivity()).handleException(e, false);
                }
            }
            @Override public void afterTextChanged(Editable s) {
            }
        });
        // Span-only changes, such as applied styles, also mark the tab unsaved.
        editor.addSpansChangedListener(new HistoryEditText.OnSpansChangedListener() {
            @Override public void onSpansChanged() {
                setIsSaved(false);
            }
        });

        searcherThread = new SearcherThread(this, view);
        searchReplaceOptions = (ViewGroup)view.findViewById(R.id.options_search_replace);
        replaceOptions = (ViewGroup)view.findViewById(R.id.options_replace);

        return view;
    }

    void updatePersistScrollXY() {
        if(editor != null) {
            persistScrollX = editor.getScrollX();
            persistScrollY = editor.getScrollY();
        }
    }

    /**
     * Does nothing until createContentView has found both option bars. The search bar shows in
     * SEARCH and SEARCH_REPLACE; the replace bar shows only in SEARCH_REPLACE.
     */
    public void updateViews() {
        if(searchReplaceOptions == null || replaceOptions == null) {
            return;
        }
        searchReplaceOptions.setVisibility(searchReplaceMode != SearchReplaceMode.HIDDEN ? View.VISIBLE : View.GONE);
        replaceOptions.setVisibility(searchReplaceMode != SearchReplaceMode.SEARCH_REPLACE ? View.GONE : View.VISIBLE);
    }

    private void restoreScroll() {
        editor._scrollTo(persistScrollX, persistScrollY);
    }

    /**
     * Whitespace-only text counts as empty. If reading the text throws, the tab is treated as
     * having content.
     */
    @Override
    public boolean hasContent() {
        try {
            final Editable text = editor.getText();
            if (text == null) {
                return false;
            }
            final String s = String.valueOf(text);
            final int length = s.trim().length(); // prevent non-visible characters
            return length > 0;
        } catch(Throwable e) {
            return true;
        }
    }

    /**
     * A tab with a uri is closed and reloaded from storage after confirmation. A tab that was
     * never saved can only have its text cleared.
     */
    @Override
    public void promptToRevertToSaved() {
        if (getUri() != null) {
            final Activity activity = getActivity();
            DialogConfirm.show(activity, "Reopen last save", activity.getString(R.string.t_This_will_close_and_reopen_this_file) + ". " + activity.getString(R.string.t_You_will_lose_unsaved_changes) + getChangesDescription(), "Reopen", activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener() {
                @Override
                public void onFinished(boolean pos) {
                    if (pos) {
                        revert();
                    }
                }
            });
        } else {
            DialogConfirm.show(getActivity(), "Unsaved file", "This new document was never saved. Clear changes instead?", "Revert changes", "Cancel", new LIS.OnFinishedListener() {
                @Override
                public void onFinished(boolean result) {
                    if (result) {
                        clearContent();
                    }
                }
            });
        }
    }

    /**
     * Clears the history as well, so the clearing cannot be undone.
     */
    @Override
    public void clearContent() {
        editor.setText("");
        editor.clearHistory();
    }

    /**
     * The uri is read before the tab is removed. The reload then gets a new share carrying the
     * same name, base name and extension, so the reopened tab keeps its title.
     */
    @Override
    public void revert() {
        final Uri uri = getUri();
        final TEEditorActivity activity = (TEEditorActivity)getActivity();
        activity.removeTab(TEApplicationTab.this);  // close doc
        activity.runOnUiThread(new Runnable() {
            @Override  public void run() {
                final TextShare textShare = new TextShare(uri, 0, getActivity());
                textShare.setTitle(name);
                textShare.setBaseName(baseName);
                textShare.setExtension(nameExtension);
                TEApplication.getApp().loadFile(textShare);
            }
        });
    }

    /**
     * Returns null without a base name; otherwise the base name plus the extension if there is
     * one, e.g. "notes" and "txt" give "notes.txt".
     */
    public String getFilename() {
        if(baseName == null) {
            return null;
        } else {
            return baseName + (nameExtension != null ? "." + nameExtension : "");
        }
    }

    public void showGrammarCheckDialog() {
        final TEEditorActivity activity = (TEEditorActivity)getActivity();
        final String message = "To automatically underline NEW words with red if misspelled, make sure you have enabled " +
                "'Text correction' in your keyboard settings located at:\n\n" +
                "Android Settings > System > Languages & Input > On-screen keyboard > keyboard name > Text correction.";
        DialogConfirm.show(activity, "Grammar check", message, "Check", activity.getString(R.string.t_Cancel), new LIS.OnFinishedListener() {
            @Override
            public void onFinished(boolean result) {
                if (result) {
                    checkGrammar();
                }
            }
        });
    }

    /**
     * Sets the editor's current text again, so the whole text goes through setText anew.
     */
    void checkGrammar() {
        final Editable text = editor.getText();
        editor.setText(text);
    }

    /**
     * Entering fullscreen remembers the search mode, hides both bars and the keyboard. Leaving it
     * brings back the remembered mode. The activity's back handling is refreshed in both cases.
     */
    public void setFullscreen(boolean fullscreen) {
        if(fullscreen) {
            prevSearchReplaceMode = searchReplaceMode;
            searchReplaceMode = SearchReplaceMode.HIDDEN;
            updateViews();
            KB.hideKeyboard(editor);
        } else {
            searchReplaceMode = prevSearchReplaceMode;
            updateViews();
        }
        ((TEEditorActivity)getActivity()).updateOnBackPressed();
    }

    /**
     * Used when the text is supplied directly. A new unsaved file only becomes ready; any other
     * tab goes through the full onFinishedLoading. Non-null content then replaces the text, the
     * caret moves to the start in a delayed call, and the editor takes focus with the keyboard
     * shown.
     */
    public void finishAndSetContent(CharSequence content) {
        D.w("content="+AH.shrink(content, 100));
        if(isUnsavedNewFile()) {
            onReady();
        } else {
            onFinishedLoading();
        }
        if(content != null) {
            editor.setText(content);
            AH.runOnUIDelayed(100, new Runnable() {
                @Override
                public void run() {
                    editor.setSelection(0);
                }
            });
        }
        editor.requestFocusFromTouch();
        KB.showKeyboard(getActivity(), editor);
    }

    @Override
    public String getPropertiesDebug() {    return super.getPropertiesDebug() + ", editorState=" + editorState;    }

    /**
     * The only accessor for the deprecated uri field.
     */
    public ObjectSerializable<Uri> __getDeprecatedUri() {    return uri; }
}
