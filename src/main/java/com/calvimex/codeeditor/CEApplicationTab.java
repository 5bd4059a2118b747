/*
 * Extends the base editor tab with line numbers sized to the zoom, syntax highlighting and
 * suggestions. createContentView builds the view and starts a SyntaxHighlightingThread for the
 * file's extension. It then starts a SuggestionsThread that shares that syntax, and wires both
 * threads to editor text changes; the suggestions thread also receives selection changes. Files
 * load as plain text with tabs expanded to four spaces and are written back as plain text whatever
 * format is requested.
 */
package com.calvimex.codeeditor;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.data.SaveFormat;
import com.solvelin.texteditor.helpers.TextShare;
import com.calvimex.codeeditor.syntax.SyntaxHighlightingThread;
import com.calvimex.codeeditor.toolbar.SuggestionsThread;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

import java.io.IOException;

import org.json.JSONException;

public class CEApplicationTab extends TEApplicationTab<CEApplication> {

    private static final long serialVersionUID = -3948715628832326784L;

    public CEApplicationTab(String caption) {
        super(caption);
    }

    /**
     * Zoom on text editor
     */
    @Override
    public void updateZoom() {
        super.updateZoom();

        // Keeps the line numbers bar in step with the new zoom.
        updateLineNumbersBarWidth();
    }

    @Override
    public void setTextWrappedAndUpdateViewParents(boolean wrapped) {
        super.setTextWrappedAndUpdateViewParents(wrapped);
        // This runs after the base call, so the frame ends with zero padding whether or not
        // wrapping is on.
        if (wrapped)
            editorFrameLayout.setPadding(0, 0, 0, 0);
        else
            editorFrameLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * Scales the line numbers bar width with the current zoom.
     */
    void updateLineNumbersBarWidth() {
        // The bar is 50 units scaled by zoom before DIM.px converts it; zoom 2 gives 100 and zoom
        // 0.5 gives 25.
        float wf = 50.f * TEApplication.getApp().zoom;
        editor.setLineNumbersBarWidth(DIM.px(wf));
    }

    // =============================================================================================
    // CREATE VIEW
    // =============================================================================================

    // NOT SERIALIZED!!!
    public transient SyntaxHighlightingThread syntaxHighlightingThread;
    /**
     * Transient fields are skipped by Java serialization, so on a restored tab both threads are
     * null until createContentView runs again.
     */
    public transient SuggestionsThread suggestionsThread;

    @Override
    public View createContentView(ViewGroup parent) {
        D.w();
        View result = super.createContentView(parent);

        editor.setLineNumbers(true);
        updateLineNumbersBarWidth();

        // Ok, finally... activate the syntax highlighting, suggestions, etc...
        syntaxHighlightingThread = new SyntaxHighlightingThread(this, result);
        // The descriptor comes from the file's extension; a null or unknown extension yields the
        // None descriptor.
        CEApplication.SyntaxData sd = CEApplication.getNewSyntaxData(getNameExtension());
        syntaxHighlightingThread.setSyntax(getActivity(), sd, false);
        D.w("syntaxHighlightingThread=" + syntaxHighlightingThread);

        // This must come after setSyntax, because the syntax field of the highlighting thread is
        // read here, at construction time.
        suggestionsThread = new SuggestionsThread(this, result, syntaxHighlightingThread.syntax);

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
                    // Passes the range about to be replaced: replacing 3 characters at offset 10
                    // with 5 gives 10 to 13 here and 10 to 15 in onTextChanged.
                    syntaxHighlightingThread.beforeTextChanged(start, start + count);
                } catch (Throwable ex) {
                    // Failures here go to the activity's handler with false instead of propagating
                    // into the editor; onTextChanged has no such wrapper.
                    getActivity().handleException(ex, false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                syntaxHighlightingThread.onTextChanged(start, start + count);
                suggestionsThread.onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editor.addSelectionChangedListener(suggestionsThread);

        return result;
    }


    // =============================================================================================
    // READ/WRITE FILE
    // =============================================================================================

    /**
     * Takes text input param.
     * Replaces each tab character with 4 spaces
     */
    public static String fixTabs(String text) {
        // null stays null; otherwise every tab becomes four spaces, so a tab followed by x becomes
        // four spaces followed by x.
        if (text == null)
            return null;
        else
            return text.replace("\t", "    ");
    }

    @Override
    public CharSequence loadFileContent(TEApplicationTab instance, TextShare instanceShare) throws IOException {
        String text = TextShare.readTxt(instance, instanceShare);
        // Tabs are expanded on every load, so the editor never holds tab characters read from the
        // file.
        return fixTabs(text);
    }

    @Override
    public void writeToUri(Context context, Uri uri, SaveFormat saveFormat) throws JSONException, IOException {
        // A null uri fails with a RuntimeException before anything is written; saveFormat is
        // ignored and the text is always written as plain text.
        if (uri == null)
            throw new RuntimeException("Invalid uri=" + uri);
        writeTxtToUri(context, uri);
    }
}
