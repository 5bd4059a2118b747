/*
 * Builds a presets submenu that saves and restores the values of every option in the root menu
 * tree through MenuPresetsDB. rebuildSubItems lays out a reset row first, one nested submenu per
 * stored preset with Apply, Details, Rename, Replace and Delete actions, and an Add row last. Each
 * action that changes the database then calls rebuildSubItemsAndSubMenuItem so the rows match the
 * stored presets. Saving and applying both walk the tree from menuBuilder through getDbSubItems,
 * storing or restoring each item that has a dbName. menuId is shared state: it stays zero until
 * the menu row for menuName is found or created.
 */
package com.solvelin.appsupport.components.menu;

import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.zalvotec.debug.D;

// SubMenu with presets which can be created, deleted etc
public class PresetsSubMenu extends SubMenu
{
	public interface OnPresetLoadedListener
	{
		void onPresetLoaded();
	}

	MenuPresetsDB db;
	/**
	 * Key of this menu's row in the database; it is looked up on each rebuild while menuId is
	 * zero, and used to create the row on the first save.
	 */
	String menuName;
	// reference to root menu
	MenuBuilder menuBuilder;
	/**
	 * Database id of the menu row for menuName; zero means not resolved yet, which holds until a
	 * row exists.
	 */
	long menuId;
	// will be added as first row
	ButtonMenu resetButtonMenu;

	/**
	 * @param db SQliteDB for saving/loading presets, not menu options
	 * @param menuName unique menu name, project wide, will be used as unique identifier in SQliteDB
	 * @param menuBuilder root MenuBuilder used for building entire tools menu
	 */
	public PresetsSubMenu(MenuPresetsDB db, String menuName, MenuBuilder menuBuilder, ButtonMenu resetButtonMenu)
	{
		super("Presets", R.drawable.baseline_save_24);
		this.db = db;
		this.menuName = menuName;
		this.menuBuilder = menuBuilder;
		this.resetButtonMenu = resetButtonMenu;
		expandable = false;

		// Fills the rows at construction so the submenu has its reset and Add rows before any
		// preset action runs.
		rebuildSubItems();
	}

	private void rebuildSubItemsAndSubMenuItem()
	{
		// rebuild internal items and menuItem
		rebuildSubItems();
		// Both steps are needed after a database change: the rows are rebuilt first, then
		// updateSubMenuItem refreshes the menu item from them.
		updateSubMenuItem();
	}

	private void rebuildSubItems()
	{
		// Clearing first keeps repeated rebuilds from stacking duplicate rows.
		subitems.clear();
		add(resetButtonMenu);

		// Resolves the id lazily: if getMenu finds no row the id stays 0 and only the reset and
		// Add rows are built, e.g. before the first preset is ever added.
		if (menuId == 0)
		{
			MenuPresetsDB.Menu menu = db.getMenu(menuName);
			if (menu != null) menuId = menu.id;
		}
		if (menuId > 0)
			for (MenuPresetsDB.MenuPreset menuPreset : db.getMenuPresets(menuId))
			{
				SubMenu presetMenu = new SubMenu(menuPreset.name, R.drawable.baseline_save_24);
				// apply
				presetMenu.add(new ButtonMenu("Apply", R.drawable.baseline_check_24,
						new MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(MenuItem menuItem)
							{
								// The flag is true exactly while preset values are being written
								// into the menu tree, and false again once loadOptions returns.
								menuBuilder.isApplyingPreset = true;
								loadOptions(menuPreset.id, menuBuilder);
								menuBuilder.isApplyingPreset = false;

								showMessage("Preset was applied");
								return false;
							}
						}, null));

				// details - preset options
				presetMenu.add(new ButtonMenu("Details", R.drawable.baseline_info_24,
						new MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(MenuItem menuItem)
							{
								DialogInfo.show((BaseActivity) getContext(), menuPreset.name, menuPreset.getDetails(db));
								return false;
							}
						}, null));

				// rename
				presetMenu.add(new ButtonMenu("Rename", R.drawable.baseline_drive_file_rename_outline_24,
						new MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(MenuItem menuItem)
							{
								DialogPrompt.showCapitalised(context, "Preset name", menuPreset.name, new DialogPrompt.OnConfirmListener()
								{
									@Override
									public boolean onConfirm(String presetName)
									{
										// An empty name is rejected by returning false, and the
										// database is left unchanged.
										if (presetName.length() == 0) return false;

										// rename preset in db
										db.updateMenuPreset(menuPreset.id, presetName);

										// refresh all
										rebuildSubItemsAndSubMenuItem();
										showMessage("Preset was renamed");
										return true;
									}
								});
								return false;
							}
						}, null));

				// replace: save the current values under the same preset name
				presetMenu.add(new ButtonMenu("Replace", R.drawable.baseline_save_as_24,
						new MenuItem.OnMenuItemClickListener()
						{
							// Replace gives the preset a new id: the old row is deleted and
							// addPreset stores a fresh row under the same name with the menu's
							// current values. The rows must then be rebuilt so the listeners
							// capture the new id.
							public boolean onMenuItemClick(MenuItem menuItem)
							{
								// remove old one
								db.deleteMenuPreset(menuPreset.id);
								// insert new preset
								addPreset(menuPreset.name);

								// reload menu
								rebuildSubItemsAndSubMenuItem();
								showMessage("Preset was replaced");
								return false;
							}
						}, null));

				// delete
				presetMenu.add(new ButtonMenu("Delete", R.drawable.baseline_delete_24,
						new MenuItem.OnMenuItemClickListener()
						{
							public boolean onMenuItemClick(MenuItem menuItem)
							{
								// Deletion waits for confirmation; only the dialog's Delete action
								// runs the removal and the rebuild.
								DialogConfirm.showActionAndCancel(context, "Delete " + menuPreset.name + "?", "Delete", new Runnable()
								{
									public void run()
									{
										// delete selected preset
										db.deleteMenuPreset(menuPreset.id);
										// reload menu
										rebuildSubItemsAndSubMenuItem();
										showMessage("Preset was deleted");
									}
								});
								return false;
							}
						}, null));

				add(presetMenu);
			}

		// add preset
		add(new ButtonMenu("Add", R.drawable.baseline_add_24,
				new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem menuItem)
					{
						// Prompts with "New preset" as the suggested name; an empty answer adds
						// nothing.
						DialogPrompt.show(context, "Preset name", "New preset", false, new DialogPrompt.OnConfirmListener()
						{
							@Override
							public boolean onConfirm(String presetName)
							{
								if (presetName.length() == 0) return false;

								addPreset(presetName);
								// refresh all
								rebuildSubItemsAndSubMenuItem();
								showMessage("Preset was added");
								return true;
							}
						});
						return true;
					}
				}, null));
	}

	private void addPreset(String presetName)
	{
		D.w("menuName=" + menuName);

		// Creates the menu row on the first save, e.g. menuId 0 becomes the generated id, which
		// later rebuilds reuse instead of querying getMenu again.
		if (menuId == 0) menuId = db.generateMenu(menuName).id;
		D.w("menuId=" + menuId);

		long presetId = db.addMenuPreset(menuId, presetName);
		D.w("presetId=" + presetId);

		// The walk starts at the root menuBuilder, so every option in the whole menu tree is
		// captured, not only this submenu.
		saveOptions(presetId, menuBuilder);
	}


	private void saveOptions(long presetId, ButtonMenu buttonMenu)
	{
		// Depth-first walk: an item with a dbName stores one option row. Any item whose
		// hasDbSubItems is true is then descended into, so one item can both hold a value and have
		// children.
		for (ButtonMenu b: buttonMenu.getDbSubItems()) // lets you optionally skip this recursion
		{
			if (b.dbName != null)
			{
				String optionName = b.dbName;
				D.w("optionName=" + optionName);
				// An empty name or a null value stops the save with an Error instead of writing
				// the option row.
				if (optionName.length() == 0)
					throw new Error("Invalid optionName=" + optionName);

				String optionValue = b.getDbValue();
				D.w("optionValue=" + optionValue);
				if (optionValue == null)
					throw new Error("Invalid optionValue=" + optionValue + " for optionName=" + optionName);

				long presetOptionId = db.addPresetOption(presetId, optionName, optionValue);
				D.w("presetOptionId=" + presetOptionId);
			}

			if (b.hasDbSubItems())
			{
				D.w("save subItems");
				saveOptions(presetId, b);
			}
		}
	}

	private void loadOptions(long presetId, ButtonMenu buttonMenu)
	{
		for (ButtonMenu b: buttonMenu.getDbSubItems()) // lets you optionally skip this recursion
		{
			if (b.dbName != null)
			{
				String optionName = b.dbName;
				D.w("optionName=" + optionName);
				if (optionName.length() == 0)
					throw new Error("Invalid optionName=" + optionName);

				// Options are looked up by name within the preset; an item with no stored row
				// keeps its current value.
				MenuPresetsDB.PresetOption presetOption = db.getPresetOption(presetId, optionName);
				D.w("presetOption=" + presetOption);
				if (presetOption != null)
				{
					String optionValue = presetOption.value;
					D.w("optionValue=" + optionValue);
					if (optionValue == null)
						throw new Error("Invalid optionValue=" + optionValue + " for optionName=" + optionName);

					// this will recursively apply to menuBuilder all values from this preset
					b.setDbValue(optionValue);
					D.w("buttonMenu.getDbValue()=" + b.getDbValue());
				}
			}

			if (b.hasDbSubItems())
			{
				D.w("load subItems");
				loadOptions(presetId, b);
			}
		}
	}

	@Override
	protected boolean hasDbSubItems()
	{
		// Returning false keeps both walks from descending into this submenu, so its preset rows
		// and action buttons are never saved as options of a preset.
		return false;
	}
}
