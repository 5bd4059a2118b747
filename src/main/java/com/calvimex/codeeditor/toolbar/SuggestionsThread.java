/*
 * Shows two horizontal toolbars: a symbols row built once for each syntax, and a keywords row
 * rebuilt on every text or cursor change. Each change walks back from the cursor over letters to
 * form a Filter. The syntax's keywords are then ranked by prefix match and then by substring
 * match, and the row is refilled with at most MAX_KEYWORDS items. Tapping an item passes the
 * Filter's captured length and preceding characters to autoComplete, which rewrites the typed word
 * in the editor, while a long press opens a web search for the item. The first keyword shown is
 * kept for getFirstKeyword.
 */
package com.calvimex.codeeditor.toolbar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.components.ListView;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.calvimex.codeeditor.CEApplication;
import com.calvimex.codeeditor.CEEditorActivity;
import com.calvimex.codeeditor.R;
import com.calvimex.codeeditor.syntax.filetype.JavaSyntax;
import com.calvimex.codeeditor.syntax.filetype.Syntax;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;

public class SuggestionsThread implements HistoryEditText.SelectionChangedListener
{
    private TEApplicationTab tab;
    private CEEditorActivity activity;

    protected final HistoryEditText editor;
    /**
     * Null when there is no syntax; both change callbacks then skip filtering, so the keywords row
     * stays as setSyntax left it.
     */
    ArrayList<Syntax.KeywordData> keywords;
    Syntax syntax;
    /**
     * Cleared and set only while the keywords row is filled, and left null when that row gets no
     * items.
     */
    Syntax.KeywordData firstKeyword;

    ListView keywordsListView;
    ListView symbolsListView;

    /**
     * Cap on keyword items per refill; the symbols row is filled with no cap, passed as -1.
     */
    static final int MAX_KEYWORDS = 20;

    public SuggestionsThread(TEApplicationTab tab, View toolbar, Syntax syntax)
    {
        this.tab = tab;
        activity = (CEEditorActivity) tab.getActivity();
        this.editor = tab.editor;

        // The list views must be looked up before showToolbars and setSyntax run, because both of
        // them use these views.
        int size = DIM.px(6);
        keywordsListView = (ListView) toolbar.findViewById(R.id.keywordsListView);
        keywordsListView.setSpacing(size);
        symbolsListView = (ListView) toolbar.findViewById(R.id.symbolsListView);
        symbolsListView.setSpacing(size);

        showToolbars(((CEApplication) activity.app).showSyntaxToolbars);
        setSyntax(syntax);
    }

    public void setSyntax(Syntax syntax)
    {
        this.syntax = syntax;
        // A null syntax gives no keywords, and the symbols row then falls back to the common Java
        // set from getDefaultToolbarSymbols.
        keywords = syntax != null ? syntax.getToolbarKeywords() : null;
        filterKeywords(null);

        populate(syntax, symbolsListView,
                syntax != null ? syntax.getToolbarSymbols() : getDefaultToolbarSymbols(),
                true, -1, null);
    }

    public ArrayList<Syntax.KeywordData> getDefaultToolbarSymbols()
    {
        ArrayList<Syntax.KeywordData> result = new ArrayList<Syntax.KeywordData>();
        JavaSyntax.addCommonToolbarSymbols(result);
        return result;
    }

    /**
     * @param filter search filter, word-start have priority over word-contains
     */
    void filterKeywords(Filter filter)
    {
        // With no filter the list is passed on unchanged; the MAX_KEYWORDS cap is applied later in
        // populate, not here.
        ArrayList<Syntax.KeywordData> filteredResults = keywords;

        if(filter != null)
        {
            filteredResults = new ArrayList<Syntax.KeywordData>();
            for (Syntax.KeywordData kw : keywords)
            {
                // The added flag lives on the shared KeywordData objects, so this first pass
                // clears it on every keyword before the second pass reads it.
                kw.added = false;
                if(kw.search.startsWith(filter.query))
                {
                    kw.added = true;
                    filteredResults.add(kw);
                }
            }

            // The second pass appends substring-only matches after all prefix matches, and the
            // flag keeps prefix matches from being listed twice; e.g. query "st" puts "static"
            // before "cast".
            for (Syntax.KeywordData kw : keywords)
                if(kw.search.contains(filter.query) && !kw.added)
                    filteredResults.add(kw);
        }

        populate(syntax, keywordsListView, filteredResults, false, MAX_KEYWORDS, filter);
    }

    private void populate(Syntax syntax, ListView listView, ArrayList<Syntax.KeywordData> keywords, boolean bold, int maxCount, Filter filter)
    {
        // Copied into finals so each click listener keeps the filter as it was when this row was
        // built, even after later refills; with no filter they are 0, which no prefix character
        // compares equal to.
        final int query_len = filter != null ? filter.query.length() : 0;
        final char beforeBefore = filter != null ? filter.beforeBefore : 0;
        final char before = filter != null ? filter.before : 0;

        final int padding = DIM.px(8f);
        listView.removeAllItems();
        // Only the keywords list sets it, so the documentation menu never offers a symbol.
        if(listView == keywordsListView) firstKeyword = null;

        if(keywords != null)
        {
            for(int i=0; i<keywords.size(); i++)
            {
                // A maxCount of -1 means no limit; e.g. 35 matches with MAX_KEYWORDS 20 show only
                // items 0 to 19.
                if(maxCount != -1 && i >= maxCount) break;

                final Syntax.KeywordData kw = keywords.get(i);
                if(i == 0 && listView == keywordsListView) firstKeyword = kw;
                TextView view = new TextView(activity);
                view.setText(kw.label);
                view.setTypeface(TEApplication.DEFAULT_TYPEFACE, bold ? Typeface.BOLD : Typeface.NORMAL);
                view.setPadding(padding, padding, padding, padding);

                view.setOnClickListener((v)->autoComplete(query_len, beforeBefore, before, kw));
                // Returning true consumes the long-click, so no click follows on release.
                view.setOnLongClickListener((v) -> {openDocumentation(activity, syntax, kw); return true;});

                listView.addItem(view);
           }
        }

        // Scrolls back so the best match, at index 0, is in view after each refill.
        listView.scrollTo(0, 0);
    }

    public static void openDocumentation(Context context, Syntax syntax, Syntax.KeywordData kw)
    {
        // Nothing opens when there is no syntax; otherwise the search text is the syntax's
        // searchName plus the label, encoded by Str.encode.
        if(syntax != null)
            AH.launchUrl(context, "https://www.google.com/search?q=" + Str.encode(syntax.searchName + " " + kw.label));
    }

    private void autoComplete(int replacedLen, char beforeBefore0, char before0, Syntax.KeywordData word)
    {
        int selectionStart = editor.getSelectionStart();

        String insertKeyword = word.insert;
        // Worked example: a selection at 10, a typed query "ge" (replacedLen 2) and a
        // word.cursorPosition of 5 give a cursor of 13.
        int cursorPosition = selectionStart + word.cursorPosition - replacedLen;
        int replacedLenAdjusted = replacedLen;

        // Prefixes are prepended in turn, so the built text reads insertBeforeBefore, then
        // insertBefore, then insert.
        if(word.insertBefore != 0)
            insertKeyword = word.insertBefore + insertKeyword;
        if(word.insertBeforeBefore != 0)
            insertKeyword = word.insertBeforeBefore + insertKeyword;

        if(word.insertBefore != 0)
        {
            // A prefix character already sitting before the query is counted into the replaced
            // length and moves the cursor back by one; in the example above, a matching before0
            // gives length 3 and cursor 12.
            if(before0 == word.insertBefore)
            {
D.w("b+");
                replacedLenAdjusted++;
                cursorPosition--;
                if(word.insertBeforeBefore != 0 && beforeBefore0 == word.insertBeforeBefore)
                {
D.w("bb+");
                    replacedLenAdjusted++;
                    cursorPosition--;
                }
            }
            else
            {
D.w("b-");
                // When before0 is not insertBefore it may still equal insertBeforeBefore, and it
                // is then counted the same way.
                if(word.insertBeforeBefore != 0 && before0 == word.insertBeforeBefore)
                {
D.w("bb+");
                    replacedLenAdjusted++;
                    cursorPosition--;
                }
            }

        }


        // The replaced length goes to insertOrReplaceSelection before the cursor is set, so
        // cursorPosition applies to the edited text.
        editor.insertOrReplaceSelection(insertKeyword, replacedLenAdjusted);

        editor.setSelection(cursorPosition);
    }

    void showMessage(String s)
    {
        AH.showMessage(editor, s);
    }

    public void onTextChanged(CharSequence cs)
    {
        if(keywords != null)
            updateKeywords(cs);
    }

    @Override
    public void onSelectionChanged(int start, int end)
    {
        // The selection moved without a text change, so the current text is read from the editor
        // itself.
        if(keywords != null)
            updateKeywords(editor.getText());
    }

    void updateKeywords(CharSequence cs)
    {
        // If the scan fails it returns null, and filterKeywords then shows the unfiltered list.
        Filter f = getWordBeforeSelection(cs);
        filterKeywords(f);
    }

    public Syntax.KeywordData getFirstKeyword()
    {
        return firstKeyword;
    }

    private Filter getWordBeforeSelection(CharSequence text)
    {
        try
        {
            Filter f = new Filter();

            int pos = editor.getSelectionStart();
            // Collects letters right to left until it meets a non-letter or the start of the text;
            // e.g. "obj.Ge" with the cursor at the end gives query "ge", before '.' and
            // beforeBefore 'j'.
            while(pos > 0)
            {
                char chrTyped = text.charAt(pos-1);
                if (Character.isAlphabetic(chrTyped))
                {
                    f.query = String.valueOf(chrTyped).toLowerCase() + f.query;
                    pos--;
                }
                else
                {
                    f.query = f.query.toLowerCase();
                    f.before = chrTyped;
                    // When the stopping character is the first one in the text, beforeBefore stays
                    // 0; if the scan reaches the start instead, both characters stay 0.
                    f.beforeBefore = (pos - 1) > 0 ? text.charAt(pos - 2) : 0;
                    return f;
                }
            }

            return f;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // The error is reported instead of thrown, and null is returned below.
            A.sendNonFatalException(e);
        }
        return null;
    }

    public static class Filter
    {
        String query = "";
        char before = 0;
        char beforeBefore = 0;

        @Override
        public String toString()
        {
            return "Filter{" +
                    "query='" + query + '\'' +
                    ", before='" + before + '\'' +
                    '}';
        }
    }

    public boolean areToolbarsVisible()
    {
        // Only the keywords row is checked, since showToolbars always sets both rows together.
        return keywordsListView.getVisibility() == View.VISIBLE;
    }

    public void showToolbars(boolean show)
    {
        keywordsListView.setVisibility(show ? View.VISIBLE : View.GONE);
        symbolsListView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
