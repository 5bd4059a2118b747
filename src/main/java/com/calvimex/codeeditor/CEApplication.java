/*
 * Configures the code editor application on top of the base text editor application. onCreate sets
 * editor defaults and fills the static list of selectable syntaxes. loadSettings and
 * setShowSyntaxToolbars read and store the syntax-toolbar flag. Two static lookups map a file name
 * extension either to a new highlighting Syntax object or to a shared SyntaxData descriptor. The
 * overridden class getters and createTab tell the base application which main, editor and
 * preference activities and which tab type to use. syntaxDataList is static and is only filled in
 * onCreate, so it is null before the application has been created.
 */
package com.calvimex.codeeditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.data.SaveFormat;
import com.calvimex.codeeditor.syntax.filetype.CPlusPlusSyntax;
import com.calvimex.codeeditor.syntax.filetype.CssSyntax;
import com.calvimex.codeeditor.syntax.filetype.HtmlSyntax;
import com.calvimex.codeeditor.syntax.filetype.JavaScriptSyntax;
import com.calvimex.codeeditor.syntax.filetype.JavaSyntax;
import com.calvimex.codeeditor.syntax.filetype.JsonSyntax;
import com.calvimex.codeeditor.syntax.filetype.PhpSyntax;
import com.calvimex.codeeditor.syntax.filetype.PythonSyntax;
import com.calvimex.codeeditor.syntax.filetype.Syntax;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class CEApplication extends TEApplication {

    /**
     * Shared by every caller and rebuilt as a new list each time onCreate runs, with
     * NoneSyntaxData at index 0.
     */
    public static ArrayList<SyntaxData> syntaxDataList;
    /**
     * These descriptors are single shared instances, so a getNewSyntaxData result can be compared
     * by reference against them; the None entry has a null extension.
     */
    public static final SyntaxData NoneSyntaxData = new SyntaxData("None", null);
    public static final SyntaxData PhpSyntaxData = new SyntaxData("PHP", "php");
    public static final SyntaxData HtmlSyntaxData = new SyntaxData("HTML", "html");
    public static final SyntaxData JsSyntaxData = new SyntaxData("JavaScript", "js");
    public static final SyntaxData CssSyntaxData = new SyntaxData("CSS", "css");
    public static final SyntaxData JsonSyntaxData = new SyntaxData("JSON", "json");
    public static final SyntaxData JavaSyntaxData = new SyntaxData("JAVA", "java");
    public static final SyntaxData PythonSyntaxData = new SyntaxData("PYTHON", "py");
    public static final SyntaxData CPlusPlusSyntaxData = new SyntaxData("C++", "cpp");
    /**
     * Set in loadSettings, defaulting to true when the preference key is absent, and changed
     * through setShowSyntaxToolbars.
     */
    public boolean showSyntaxToolbars;

    @Override
    public void onCreate() {
        super.onCreate();

        DEFAULT_TYPEFACE = Typeface.MONOSPACE;
        DEFAULT_FONT_FAMILY = "monospace";

        NEW_FILE_FORMAT = SaveFormat.TXT;

        textWrapped = false;
        kbNumbers = true;
        DEFAULT_FONT_SIZE = 18;
        removeFilenameExtension = false;
        defaultValue_zoom = 0.75131476f;
        // 2 * 3600 * 1000 is 7,200,000 milliseconds.
        savePromptMs = 2 * 3600 * 1000; // 2 hours

        // list of all available syntaxes
        syntaxDataList = new ArrayList<SyntaxData>();
        // Entries appear in exactly this order, with the None entry first and C++ last.
        syntaxDataList.add(NoneSyntaxData);
        syntaxDataList.add(CssSyntaxData);
        syntaxDataList.add(HtmlSyntaxData);
        syntaxDataList.add(JsSyntaxData);
        syntaxDataList.add(JavaSyntaxData);
        syntaxDataList.add(JsonSyntaxData);
        syntaxDataList.add(PhpSyntaxData);
        syntaxDataList.add(PythonSyntaxData);
        syntaxDataList.add(CPlusPlusSyntaxData);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        SharedPreferences sp = AH.getSettings(this);
        showSyntaxToolbars = sp.getBoolean("showSyntaxToolbars", true);
    }

    // =============================================================================================
    // GETTERS / SETTERS / ADDERS
    // =============================================================================================

    public void setShowSyntaxToolbars(boolean enabled) {
        D.w("enabled=" + enabled);
        showSyntaxToolbars = enabled;
        // apply() updates the in-memory preferences at once and writes to storage in the
        // background, so the field, the preferences and later reads agree as soon as this returns.
        AH.getSettings(this).edit().putBoolean("showSyntaxToolbars", showSyntaxToolbars).apply();
    }

    /**
     * Checks the extension against each syntax class in a fixed order and builds a fresh Syntax
     * for the first match, with dark or light colours from the current theme. It returns null for
     * a null extension or when no class matches. The order decides the result if two classes
     * accept the same extension, and it is the same order as in getNewSyntaxData, so both lookups
     * pick the same language.
     */
    public static Syntax getNewSyntax(Context context, String nameExtension) {
        if (nameExtension == null)
            return null;

        final boolean darkTheme = AH.isDarkTheme(context);
        if (PhpSyntax.hasExtension(nameExtension))
            return new PhpSyntax(darkTheme);
        if (JsonSyntax.hasExtension(nameExtension))
            return new JsonSyntax(darkTheme);
        else if (JavaSyntax.hasExtension(nameExtension))
            return new JavaSyntax(darkTheme);
        else if (HtmlSyntax.hasExtension(nameExtension))
            return new HtmlSyntax(darkTheme);
        else if (CssSyntax.hasExtension(nameExtension))
            return new CssSyntax(darkTheme);
        else if (JavaScriptSyntax.hasExtension(nameExtension))
            return new JavaScriptSyntax(darkTheme);
        else if (PythonSyntax.hasExtension(nameExtension))
            return new PythonSyntax(darkTheme);
        else if (CPlusPlusSyntax.hasExtension(nameExtension))
            return new CPlusPlusSyntax(darkTheme);
        else return null;
    }

    /**
     * Runs the same checks in the same order as getNewSyntax but returns one of the shared
     * SyntaxData constants. It falls back to NoneSyntaxData instead of null, so a null or unknown
     * extension gives the None entry.
     */
    public static SyntaxData getNewSyntaxData(String nameExtension) {
        if (nameExtension == null)
            return NoneSyntaxData;

        if (PhpSyntax.hasExtension(nameExtension))
            return PhpSyntaxData;
        else if (JsonSyntax.hasExtension(nameExtension))
            return JsonSyntaxData;
        else if (JavaSyntax.hasExtension(nameExtension))
            return JavaSyntaxData;
        else if (HtmlSyntax.hasExtension(nameExtension))
            return HtmlSyntaxData;
        else if (CssSyntax.hasExtension(nameExtension))
            return CssSyntaxData;
        else if (JavaScriptSyntax.hasExtension(nameExtension))
            return JsSyntaxData;
        else if (PythonSyntax.hasExtension(nameExtension))
            return PythonSyntaxData;
        else if (CPlusPlusSyntax.hasExtension(nameExtension))
            return CPlusPlusSyntaxData;
        else return NoneSyntaxData;
    }

    public static class SyntaxData {
        public String label, extension;

        public SyntaxData(String label, String extension) {
            this.label = label;
            this.extension = extension;
        }

        @Override
        public String toString() {
            // Only the extension is printed, so the None entry shows as SyntaxData{null}.
            return "SyntaxData{" +
                    extension +
                    '}';
        }
    }

    @Override
    public Class<?> getMainActivityClass() {
        return CEMainActivity.class;
    }

    @Override
    public Class<?> getTaskActivityClass() {
        return CEEditorActivity.class;
    }

    @Override
    public Class<?> getPreferenceClass() {
        return CEPreferenceActivity.class;
    }

    /**
     * Makes the base application create code editor tabs, which add line numbers, highlighting and
     * suggestions.
     */
    @Override
    public TEApplicationTab createTab(String caption) {
        return new CEApplicationTab(caption);
    }
}
