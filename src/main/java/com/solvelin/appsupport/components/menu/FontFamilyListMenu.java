/*
 * Builds a drop-down font picker. Each row shows a font's name, or a shared preview text, drawn in
 * that font, with a check box marking the current choice. A row click stores the name through
 * ListMenu.setValue, which passes it on to the caller's listener. The static helpers build the
 * FontInfo list in a fixed order: the system family names, then files under the assets fonts
 * folder, then files in the app's private Fonts directory. The constructor needs fontNamesList and
 * fontInfos to line up by position, because each row takes its name from one list and its typeface
 * from the other.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontFamilyListMenu extends ListMenu{
	/**
	 * System family names that addAndroidOsFonts wraps as FontInfo with no file and the flag true,
	 * so they always come first in the list, in this order.
	 */
	public static String[] DEVICE_FONT_FAMILIES = new String[]{ "cursive", "serif", "serif-monospace", "monospace", "sans-serif-smallcaps", "sans-serif-condensed-light", "sans-serif-condensed", "sans-serif-thin", "sans-serif-light", "sans-serif-medium", "sans-serif", "sans-serif-black" };
	/**
	 * Null means each row shows its own font name instead.
	 */
	String previewText;
	
	
	public interface OnFontFamilySelectedListener{
		void onFontFamilySelected(String item);
	}
	
	public FontFamilyListMenu(final Activity activity, String dbName, final List<String> fontNamesList, final List<FontInfo> fontInfos, final OnFontFamilySelectedListener onFontFamilySelectedListener){
		super(dbName, "Font", R.drawable.baseline_font_download_24, "", null, null);
		
		// Assigned after super, which received a null listener; getAdapter builds a fresh adapter
		// each time the popup opens.
		listMenuListener = new ListMenu.ListMenuListener(){
			@Override
			public ArrayAdapter<?> getAdapter(ListPopupWindow window){
				KB.hideKeyboard(activity);
				
				window.setWidth(DIM.px(300));
				window.setHeight(DIM.px(210));
				
				ArrayAdapter<String> adapter =
						new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, fontNamesList){
							@Override
							public View getView(final int position, View view, ViewGroup parent){
								final CheckedTextView textView;
								// Only a newly created view gets the size, padding and gravity; a
								// recycled view keeps what it already has.
								if (view == null){
									textView = new CheckedTextView(activity);

									textView.setTextSize(22);
									int px16 = DIM.px(16);
									int px8 = DIM.px(8);
									textView.setPadding(px16, px8, px16, px8);
									textView.setGravity(Gravity.CENTER_VERTICAL);
	
									textView.setClickable(false);
									textView.setFocusable(false);
									textView.setFocusableInTouchMode(false);
								}
								else{
									textView = (CheckedTextView)view;
								}
								
								// The same position indexes both lists, so fontInfos must have at
								// least as many entries as fontNamesList.
								FontInfo fontInfo = fontInfos.get(position);
								final Typeface typeface;
								
								typeface = fontInfo.tryGetTypeface(FontFamilyListMenu.this.context);
								
								// The listener is replaced on every bind because a recycled view
								// may last have shown another position. A click checks this row,
								// stores the name via setValue, which reaches the external
								// listener, and then redraws all rows so the old selection loses
								// its check.
								textView.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View v){
										FontFamilyListMenu.updateCheck(textView, true);
										FontFamilyListMenu.this.setValue(fontNamesList.get(position));
										notifyDataSetChanged();
									}
								});
								// A null from tryGetTypeface leaves the view's current typeface;
								// the equality test avoids resetting the same typeface on every
								// bind.
								if (typeface != null && !typeface.equals(textView.getTypeface()))
									textView.setTypeface(typeface);
								
								textView.setText(previewText != null ? previewText : fontInfo.name);
								
								textView.setEllipsize(null);
								textView.setMaxLines(1);
								
								// Set selected
								updateCheck(textView, fontInfo.name.equals(selectedFontName));
								
								return textView;
							}
						};
				
				return adapter;
			}
			
			@Override
			public void onItemSelected(String item){
				// The item argument is not used; setValue has just set selectedFontName to that
				// same value.
				onFontFamilySelectedListener.onFontFamilySelected(selectedFontName);
			}
		};
	}
	
	/**
	 * A checked box marks the selected row and an empty box marks the others.
	 */
	private static void updateCheck(CheckedTextView textView, boolean selected){
		textView.setCheckMarkDrawable(selected ? R.drawable.baseline_check_box_24 : R.drawable.baseline_check_box_outline_blank_24);
	}
	
	public String getSelectedFontFamily(){
		return selectedFontName;
	}
	
	/**
	 * Set the preview text for all list items that replaces the font name; blank text clears it
	 */
	public void setPreviewText(String text){
		previewText = Str.isWhitespace(text) ? null : text;
	}
	
	
	// Font statics
	
	public static FontInfo getFontInfo(List<FontInfo> fontInfos, String name){
		// Linear search that returns the first FontInfo whose name matches, or null if none does.
		for (FontInfo fontInfo : fontInfos)
			if (fontInfo.getName().equals(name))
				return fontInfo;
		return null;
	}
	
	public static ArrayList<FontInfo> getNewFontInfoList(Context context){
		
		ArrayList<FontInfo> fontInfos =
				new ArrayList<>();
		
		AssetManager assets = context.getAssets();
		// The order of these three calls sets the order in which fonts appear in the picker.
		addAndroidOsFonts(assets, fontInfos);
		
		// get assets fonts
		addAssetsFonts(assets, fontInfos);
		
		// get local/external storage fonts
		addUserAddedFonts(context, fontInfos);
		return fontInfos;
	}
	
	public static void addAndroidOsFonts(AssetManager assets, List<FontInfo> fontInfos){
		
		
		for (String fontFamily : DEVICE_FONT_FAMILIES){
			FontInfo fontInfo = new FontInfo(assets, fontFamily, null, true);
			fontInfos.add(fontInfo);
		}
		
	}
	// get assets fonts
	public static void addAssetsFonts(AssetManager assets, List<FontInfo> fontInfos){
		try{
			String[] files = assets.list("fonts");
			for (String fileName : files){
				// Drops the extension, so "Roboto.ttf" becomes "Roboto". A name with no dot makes
				// substring throw, and the catch below then ends the loop, keeping only the fonts
				// added so far.
				String name = fileName.substring(0, fileName.lastIndexOf("."));
				FontInfo fontInfo = new FontInfo(assets, name, fileName);
				fontInfos.add(fontInfo);
			}
		}
		catch (Throwable e){
			e.printStackTrace();
		}
	}
	
	// get local/external storage fonts
	public static void addUserAddedFonts(Context context, List<FontInfo> fontInfos){
		File dir = getUserAddedFontsDir(context);
		String dirPath = dir.getAbsolutePath() + "/";
		try{
			// File.list returns null if the directory can't be read; the resulting exception is
			// caught and printed, and the list keeps whatever was already added.
			for (String fileName : dir.list()){
				int dotPos = fileName.lastIndexOf(".");
				// Strips only the last extension, so "my.font.otf" becomes "my.font"; a name with
				// no dot is kept whole.
				String name = dotPos > -1 ? fileName.substring(0, dotPos) : fileName;
				FontInfo fontInfo = new FontInfo(name, dirPath + fileName);
				fontInfos.add(fontInfo);
			}
		}
		catch (Throwable e){
			e.printStackTrace();
		}
	}
	
	
	public static File getUserAddedFontsDir(Context context){
		File dir = new File(context.getFilesDir() + "/Fonts");
		// Creates the directory on first use; an Error is thrown only if it neither exists nor can
		// be made.
		if (dir.exists() == false && dir.mkdirs() == false)
			throw new Error("Cound not create appFiles/Fonts dir=" + dir);
		return dir;
	}
	
}
