package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Cache of typefaces loaded from files, so each font file is read once per process.
 */
public class Typefaces
{
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * With an AssetManager, filepath is a file name in the assets' fonts folder (as listed by
     * FontFamilyListMenu.addAssetsFonts); without one, it is an absolute file path. A file that
     * can't be read throws a RuntimeException and is not cached.
     */
    public static Typeface get(Context context, AssetManager am, String filepath)
    {
        String key = (am != null ? "asset:" : "file:") + filepath;
        synchronized(cache)
        {
            Typeface typeface = cache.get(key);
            if(typeface == null)
            {
                typeface = am != null ? Typeface.createFromAsset(am, "fonts/" + filepath) : Typeface.createFromFile(filepath);
                cache.put(key, typeface);
            }
            return typeface;
        }
    }
}
