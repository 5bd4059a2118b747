/*
 * Stores named menus, the presets under each menu and the name/value options under each preset in
 * three tables, with a small record class for each kind of row. Menus are found by name and
 * created on demand through generateMenu. Presets are read by menu id and options by preset id,
 * both sorted by name. Name lookups use LIKE with escaped wildcards, so they act as exact matches
 * that ignore ASCII case. Option names stay unique within a preset because addPresetOption checks
 * before it inserts. Deleting a preset deletes its options first.
 */
package com.solvelin.appsupport.components.menu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.appsupport.db.DB;

import java.util.ArrayList;

public class MenuPresetsDB extends DB {

	/**
	 * The constant names are used directly as table names in the SQL, so renaming a constant
	 * changes which table the code reads and writes.
	 */
	public enum Tbl {
		menus, menuPresets, presetOptions
	}

	public static class Menu {
		public long id;
		public String name;

		public Menu(long id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override public String toString() {
			return "Menu{" +
					"id=" + id +
					", name='" + name + '\'' +
					'}';
		}
	}

	public static class MenuPreset {
		public long id;
		public long menuId;
		public String name;

		public MenuPreset(long id, long menuId, String name) {
			this.id = id;
			this.menuId = menuId;
			this.name = name;
		}

		@Override public String toString() {
			return "MenuPreset{" +
					"id=" + id +
					", menuId=" + menuId +
					", name='" + name + '\'' +
					'}';
		}

		/**
		 * Builds one "name: value" line per option, joined by newlines, in the name order that
		 * getPresetOptions returns. For options a=1 and b=2, the first pass turns null into "a: 1"
		 * and the second appends "\nb: 2". Returns null, not an empty string, when the preset has
		 * no options.
		 */
		public CharSequence getDetails(MenuPresetsDB db) {
			CharSequence ret = null;
			for (PresetOption po : db.getPresetOptions(id)) {
				ret = (ret == null ? "" : ret.toString() + "\n") + po.name + ": " + po.value;
			}
			return ret;
		}

	}

	public static class PresetOption {
		public long id;
		public long presetId;
		public String name, value;

		public PresetOption(long id, long presetId, String name, String value) {
			this.id = id;
			this.presetId = presetId;
			this.name = name;
			this.value = value;
		}

		@Override public String toString() {
			return "PresetOption{" +
					"id=" + id +
					", presetId=" + presetId +
					", name='" + name + '\'' +
					", value='" + value + '\'' +
					'}';
		}
	}


	public MenuPresetsDB(Context context) {
		super(context, "presets.db", null, 1);
	}

	@Override public void onCreate(SQLiteDatabase db) {
		// menuPresets.menuId holds a menus.id and presetOptions.presetId holds a menuPresets.id.
		// These links are plain INTEGER columns, so deleteMenuPreset removes the child option rows
		// itself.
		db.execSQL("CREATE TABLE if not exists " + Tbl.menus + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);");
		db.execSQL("CREATE TABLE if not exists " + Tbl.menuPresets + " (id INTEGER PRIMARY KEY AUTOINCREMENT, menuId INTEGER, " +
				"name TEXT);");
		db.execSQL("CREATE TABLE if not exists " + Tbl.presetOptions + " (id INTEGER PRIMARY KEY AUTOINCREMENT, presetId INTEGER, " +
				"" + "name TEXT, value TEXT);");
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing, but implement it
	}

	// escapes LIKE wildcards, for a bound value used with ESCAPE '\'
	private static String escapeLike(String s) {
		// Backslash is replaced first so that the backslashes added for % and _ are not doubled.
		// "50%_a" becomes "50\%\_a", which LIKE then matches literally.
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	// add row
	public long addMenu(String menuName) {
		ContentValues cv = new ContentValues();
		cv.put("name", menuName);
		return insert(Tbl.menus.toString(), cv);
	}

	public long addMenuPreset(long menuId, String menuPresetName) {
		ContentValues cv = new ContentValues();
		cv.put("menuId", menuId);
		cv.put("name", menuPresetName);
		return insert(Tbl.menuPresets.toString(), cv);
	}

	public long addPresetOption(long presetId, String name, String value) {
		// A preset may hold only one option per name, compared by LIKE and so ignoring ASCII case.
		// An existing match makes this throw an Error instead of inserting a second row.
		PresetOption existingPresetOption = getPresetOption(presetId, name);
		if (existingPresetOption != null)
			throw new Error("Invalid existingPresetOption=" + existingPresetOption);
		ContentValues cv = new ContentValues();
		cv.put("presetId", presetId);
		cv.put("name", name);
		cv.put("value", value);
		return insert(Tbl.presetOptions.toString(), cv);
	}



	// edit row
	public void updateMenuPreset(long presetId, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		update(Tbl.menuPresets.toString(), presetId, cv);
	}



	// delete row
	public void deleteMenuPreset(long presetId) {
		// Options are deleted first so that none are left holding the id of a preset that is gone.
		delete(Tbl.presetOptions.toString(), "presetId=" + presetId);
		delete(Tbl.menuPresets.toString(), "id=" + presetId);
	}

	public void deletePresetOption(long presetId) {
		// Matches on the option's own row id, so exactly that one option row is removed.
		delete(Tbl.presetOptions.toString(), "id=" + presetId);
	}



	// select
	public MenuPresetsDB.Menu getMenu(String name) {
		Menu ret = null;
		// Without wildcards LIKE acts as an exact match that ignores ASCII case, so "Main" finds a
		// row stored as "main". Only the first row is used, and the returned Menu carries the
		// argument's spelling, not the stored one.
		Cursor ac = getReadableDatabase().rawQuery("SELECT id FROM " + Tbl.menus + " WHERE name like ? ESCAPE '\\'", new String[]{escapeLike(name)});
		if (ac.moveToNext()) {
			long id = ac.getLong(ac.getColumnIndex("id"));
			ret = new Menu(id, name);
		}
		ac.close();
		return ret;
	}

	/**
	 * Get-or-create: returns the menu already stored under this name, otherwise inserts one and
	 * wraps the new row id.
	 */
	public Menu generateMenu(String name) {
		Menu ret = getMenu(name);
		if (ret == null) {
			long id = addMenu(name);
			ret = new Menu(id, name);
		}
		return ret;
	}



	public ArrayList<MenuPresetsDB.MenuPreset> getMenuPresets(long menuId) {
		ArrayList<MenuPresetsDB.MenuPreset> ret = new ArrayList<MenuPresetsDB.MenuPreset>();
		// Gives the presets of one menu sorted by name, or an empty list when the menu has none.
		Cursor ac = query("SELECT id, name FROM " + Tbl.menuPresets + " WHERE menuId = " + menuId + " ORDER BY name asc", false);
		while (ac.moveToNext()) {
			long id = ac.getLong(ac.getColumnIndex("id"));
			String name = ac.getString(ac.getColumnIndex("name"));
			MenuPresetsDB.MenuPreset menuPreset = new MenuPresetsDB.MenuPreset(id, menuId, name);
			ret.add(menuPreset);
		}
		ac.close();
		return ret;
	}

	public ArrayList<MenuPresetsDB.PresetOption> getPresetOptions(long presetOptionId) {
		ArrayList<MenuPresetsDB.PresetOption> ret = new ArrayList<MenuPresetsDB.PresetOption>();
		// Filters on presetId, so the argument is a preset id. The rows come sorted by name, which
		// sets the line order in getDetails.
		Cursor ac = query("SELECT id, name, value FROM " + Tbl.presetOptions + " WHERE presetId = " + presetOptionId + " ORDER BY " +
				"name asc", false);
		while (ac.moveToNext()) {
			long id = ac.getLong(ac.getColumnIndex("id"));
			String name = ac.getString(ac.getColumnIndex("name"));
			String value = ac.getString(ac.getColumnIndex("value"));
			MenuPresetsDB.PresetOption presetOption = new MenuPresetsDB.PresetOption(id, presetOptionId, name, value);
			ret.add(presetOption);
		}
		ac.close();
		return ret;
	}

	public MenuPresetsDB.PresetOption getPresetOption(long presetId, String presetName) {
		MenuPresetsDB.PresetOption ret = null;
		Cursor ac = getReadableDatabase().rawQuery("SELECT id, value FROM " + Tbl.presetOptions + " WHERE presetId=" + presetId + " and name like ? ESCAPE '\\'",
				new String[]{escapeLike(presetName)});
		// More than one row for a preset and name breaks the uniqueness that addPresetOption
		// keeps, so debug() runs and an Error is thrown rather than one row being picked.
		if (ac.getCount() > 1) {
			debug();
			throw new Error("Invalid actionRow.getCount()=" + ac.getCount());
		}
		if (ac.moveToNext()) {
			long id = ac.getLong(ac.getColumnIndex("id"));
			String value = ac.getString(ac.getColumnIndex("value"));
			// The name set in the result is the argument as passed, not the stored text.
			ret = new MenuPresetsDB.PresetOption(id, presetId, presetName, value);
		}
		ac.close();
		return ret;
	}



}
