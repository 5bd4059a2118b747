/*
 * Describes one selectable font and turns it into a Typeface on request: a system font created by
 * family name, a font file loaded through Typefaces.get, or a Typeface handed in already loaded.
 * The constructor used decides which of these paths tryGetTypeface takes later.
 */
package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.zalvotec.helpers.Str;

/** A Device/UserDir font */
public class FontInfo
{
    protected AssetManager am;
    public String name;
    protected boolean isDeviceFont = false;
    protected boolean isUserFont = false;
    protected String filepath;

    protected Typeface typefaceNormal = null;

    /** Init device/asset font */
    public FontInfo(AssetManager am, String name, String filepath)
    {
        this.am = am;
        this.name = name;
        this.filepath = filepath;
        // When Str.isEmpty reports the path as empty, the font counts as a system font, so
        // tryGetTypeface creates it by name instead of loading a file.
        this.isDeviceFont = Str.isEmpty(filepath);
    }

    /** init user font */
    public FontInfo(String name, String filepath)
    {
        this.name = name;
        this.filepath = filepath;
        // am stays null here and is passed to Typefaces.get as null.
        this.isUserFont = true;
    }

    /** init with an already loaded typeface */
    public FontInfo(AssetManager am, String name, Typeface typefaceNormal, boolean isDeviceFont)
    {
        this.am = am;
        this.name = name;
        this.typefaceNormal = typefaceNormal;
        this.isDeviceFont = isDeviceFont;
    }

    public Typeface tryGetTypeface(Context context) { return tryGetTypeface(context, 0); }

    public Typeface tryGetTypeface(Context context, int style)
    {
        // Style 0 is Typeface.NORMAL; a preloaded normal face is returned as is, and other styles
        // are derived or loaded below.
        if(style == 0 && typefaceNormal != null)    // Normal
            return typefaceNormal;

        // For non-device fonts, a preloaded typeface with no path is restyled with
        // Typeface.create; otherwise the file at filepath is loaded, and style is not passed
        // along.
        if(!isDeviceFont)
        {
            // asset/user font file
            if(filepath == null && typefaceNormal != null)
                return Typeface.create(typefaceNormal, style);
            try
            { return Typefaces.get(context, am, filepath); }
            catch(RuntimeException e)
            {
                // A load failure is logged and returns null, so callers must handle a null
                // Typeface.
                e.printStackTrace();
                return null;
            }
        }
        else
        {
            // Android system font
            return Typeface.create(name, style);
        }
    }

    public String getName() { return name; }

    public boolean isDeviceFont() { return isDeviceFont; }
}
