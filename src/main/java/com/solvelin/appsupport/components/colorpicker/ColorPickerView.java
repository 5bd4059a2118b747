/*
 * Composite color picker: a header with a title, a color swatch and a menu button sits above a
 * frame that shows one of up to eight color panels at a time. Every panel reports its edits
 * through setColor, which stores the color, repaints the swatch and forwards the change to the
 * outer OnColorChangedListener. Hidden panels get the current color only when showPanel brings
 * them back. The menu is built as a BaseSubMenu and shown either as a native popup or, below API
 * 26, as chained dialog lists; its items switch panels through showPanel. The chosen panel pair is
 * static, so the next picker created reopens on it.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.colorpicker.tabs.HexEditView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslGridView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.ImgSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.RgbSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.SlidersView;
import com.solvelin.appsupport.components.menu.base.BaseMenuItem;
import com.solvelin.appsupport.components.menu.base.BaseSubMenu;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.appsupport.helper.COL;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

public class ColorPickerView extends LinearLayout {

	/**
	 * Contract each panel must meet: showPanel casts the chosen view to it and pushes the current
	 * color into it before attaching it.
	 */
	public interface ColorSelector {

		void setColor(int color);

		int getColor();
	}

	/**
	 * Group and index of the panel last shown by any instance, decoded by getView; static so that
	 * a new picker restores it, read in init and written only by showPanel.
	 */
	private static int formatPos;
	private static int viewPos;

	/**
	 * Current ARGB color; the swatch, the panels and the listener are all synced from this value.
	 */
	private int color;

	protected String title;
	protected TextView titleTextView;
	protected ImageView colorImageView;
	protected View colorDropDown;

	FrameLayout contentFrameLayout;
	private OnColorChangedListener listener;
	ColorSelector selectedColorSelector;

	private HslSelectorView hslSelectorView;
	private HsvSelectorView hsvSelectorView;
	private HslSlidersView hslSlidersView;
	private HsvSlidersView hsvSlidersView;
	private ImgSelectorView imgSelectorView;
	private RgbSlidersView rgbSlidersView;
	private HexEditView hexEditView;
	private HslGridView hslGridView;

	/**
	 * Set while setColor pushes a color into the panels, so that their change callbacks, which all
	 * test it, do not feed the color back into setColor.
	 */
	boolean ignoreColorChange;
	/**
	 * Set only by the four-argument constructor, before init, because init reads hasImagePanel to
	 * decide whether imgSelectorView is created at all; the XML constructor leaves both flags
	 * false.
	 */
	private boolean hasImagePanel;
	private boolean hasCanvasPicker;


	/**
	 * Inflated from layout: there is no image panel and the hex editor gets no alpha, so a saved
	 * 3,0 panel falls back to the presets grid.
	 */
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false);
	}

	public ColorPickerView(Context ctx, boolean hasImagePanel, boolean hasCanvasPicker, boolean hasAlpha) {
		super(ctx);
		this.hasImagePanel = hasImagePanel;
		this.hasCanvasPicker = hasCanvasPicker;
		init(hasAlpha);
	}

	/**
	 * Stores the color and pushes it to every panel without calling the listener; because notify
	 * is true, setting the color already held returns at once.
	 */
	public void setColor(int color) {
		setColor(color, null, true, false);
	}

	/**
	 * The listener is called with fromUser equal to notify; with notify false, a color equal to
	 * the current one is still reapplied and reported.
	 */
	public void setColor(int color, boolean notify) {
		setColor(color, null, notify, true);
	}

	/**
	 * With updateViews false, only the swatch and the listener see the change. Each panel's
	 * callback uses this form, so the panel in control is not written back to, and the other
	 * panels are synced later by showPanel.
	 */
	public void setColor(int color, boolean notify, boolean updateViews) {
		setColor(color, null, notify, true, updateViews);
	}

	private void setColor(int color, View v, boolean notify, boolean notifyListener) {
		setColor(color, v, notify, notifyListener, true);
	}

	/**
	 * v names a panel to skip when syncing; every caller here passes null.
	 */
	private void setColor(int color, View v, boolean notify, boolean notifyListener, boolean updateViews) {
		// A repeated color with notify true is dropped, so the listener is not called again; for
		// example, a user drag that reports 0xFF00FF00 twice in a row yields one callback.
		if (this.color == color && notify) // equal but clicked
			return;

		this.color = color;
		updateColorImageView();

		if (updateViews) {
			// Any callback a panel fires while being set is turned into a no-op through this flag
			// until all panels are synced.
			ignoreColorChange = true;
			if (v != hsvSelectorView)
				hsvSelectorView.setColor(color);
			if (v != hslSelectorView)
				hslSelectorView.setColor(color);
			if (v != hsvSlidersView)
				hsvSlidersView.setColor(color);
			if (v != hslSlidersView)
				hslSlidersView.setColor(color);
			// imgSelectorView exists only when hasImagePanel was true.
			if (v != imgSelectorView && imgSelectorView != null)
				imgSelectorView.setColor(color);
			if (v != rgbSlidersView)
				rgbSlidersView.setColor(color);
			if (v != hexEditView)
				hexEditView.setColor(color);
			if (v != hslGridView)
				hslGridView.setColor(color);
			ignoreColorChange = false;
		}

		// notify is passed on as the listener's fromUser flag.
		if (notifyListener)
			onColorChanged(notify);
	}

	/**
	 * Requires an image panel, since imgSelectorView is null otherwise.
	 */
	public void setPickerBitmap(Bitmap pickerBmp) {
		imgSelectorView.setPickerBitmap(pickerBmp);
	}

	public int getColor() {
		return color;
	}

	/**
	 * Inflates the header and content frame, wires the buttons, builds every panel with a callback
	 * routed into setColor, then shows the saved panel; hasAlpha only reaches the hex editor.
	 */
	private void init(boolean hasAlpha) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.view_picker_color, null);

		titleTextView = rootView.findViewById(R.id.title);
		// title is still null here, so the title row starts hidden until setTitle is called.
		updateTitle();

		Button btn = rootView.findViewById(R.id.noneButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The none button sets the color to fully transparent and reports it with fromUser
				// false.
				setColor(Color.TRANSPARENT, false);
			}
		});

		colorImageView = rootView.findViewById(R.id.colorImageView);
		colorDropDown = rootView.findViewById(R.id.colorDropDown);
		colorDropDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorMenu();
			}
		});

		addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		hsvSelectorView = new HsvSelectorView(getContext());
		hsvSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// Each panel callback forwards fromUser as notify and skips syncing the other panels; the
		// ignoreColorChange test drops callbacks caused by setColor itself.
		hsvSelectorView.setOnColorChangedListener(new HsvSelectorView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean fromUser) {
				if (!ignoreColorChange)
					setColor(color, fromUser, false);
			}

		});

		hslSelectorView = new HslSelectorView(getContext());
		hslSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hslSelectorView.setOnColorChangedListener(new HslSelectorView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean fromUser) {
				if (!ignoreColorChange)
					setColor(color, fromUser, false);
			}
		});

		hsvSlidersView = new HsvSlidersView(getContext());
		hsvSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hsvSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {

			@Override
			public void onColorChanged(int color, boolean fromUser) {
				if (!ignoreColorChange)
					setColor(color, fromUser, false);
			}
		});

		hslSlidersView = new HslSlidersView(getContext());
		hslSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hslSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {

			@Override
			public void onColorChanged(int color, boolean fromUser) {
				if (!ignoreColorChange)
					setColor(color, fromUser, false);
			}
		});

		// Without the image panel, imgSelectorView stays null, which setColor's null check and
		// init's fallback from 3,0 account for.
		if (hasImagePanel) {
			imgSelectorView = new ImgSelectorView(getContext());
			imgSelectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			imgSelectorView.setOnColorChangedListener(new ImgSelectorView.OnColorChangedListener() {
				@Override
				public void onColorChanged(int color, boolean fromUser) {
					if (!ignoreColorChange)
						setColor(color, fromUser, false);
				}
			});
		}

		rgbSlidersView = new RgbSlidersView(getContext());
		rgbSlidersView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		rgbSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {

			@Override
			public void onColorChanged(int color, boolean fromUser) {
				if (!ignoreColorChange)
					setColor(color, fromUser, false);
			}
		});

		// Only the hex editor is told whether alpha is editable.
		hexEditView = new HexEditView(getContext(), hasAlpha);
		hexEditView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hexEditView.setOnColorChangedListener(new HexEditView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean fromUser) {
				if (!ignoreColorChange)
					setColor(color, fromUser, false);
			}
		});

		hslGridView = new HslGridView(getContext());
		hslGridView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		hslGridView.setOnColorChangedListener(new HslGridView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color, boolean fromUser) {
				if (!ignoreColorChange)
					setColor(color, fromUser, false);
			}
		});

		contentFrameLayout = rootView.findViewById(R.id.contentFrameLayout);
		// Restores the shared static panel. If it is 3,0 on a picker without an image panel,
		// the presets grid is shown instead.
		if (formatPos == 3 && !hasImagePanel)
			showPanel(0, 0);
		else
			showPanel(formatPos, viewPos);
	}

	/**
	 * Shows one menu level as a dialog list of item titles. Choosing an entry with a submenu opens
	 * a new dialog for that level; otherwise the item's click listener runs. The current dialog is
	 * dismissed either way, and the items are expected to be BaseMenuItem instances.
	 */
	private void showPopupMenuOverPopupMenuCompat(BaseSubMenu menu) {
		D.w();

		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getContext());

		CharSequence[] items = new CharSequence[menu.size()];
		for (int i = 0; i < menu.size(); i++)
			items[i] = menu.getItem(i).getTitle();
		b.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int selection) {
				BaseMenuItem mi = (BaseMenuItem) menu.getItem(selection);
				if (mi.hasSubMenu())
					showPopupMenuOverPopupMenuCompat((BaseSubMenu) mi.getSubMenu());
				else {
					mi.menuItemClickListener.onMenuItemClick(mi);
				}
				dialog.dismiss();
			}
		});

		b.show();
	}

	private void showColorMenu() {
		D.e("getContext()=" + getContext());

		BaseSubMenu menu = new BaseSubMenu();
		// The callback's parameter is also named menu, so this alias lets the anonymous class
		// reach the menu built here.
		final BaseSubMenu xxxMenu = menu;
		this.populateMenu(menu);

		// native popup sub-menus are only used from API 26; older versions get a dialog list
		if (Build.VERSION.SDK_INT < 26) {
			showPopupMenuOverPopupMenuCompat(menu);
		}
		else {
			// The popup is anchored to the swatch and filled by copying the built menu into the
			// native one.
			CH.showPopupMenu(colorImageView, new CH.OnCreateMenuListener() {
				@Override
				public void onCreateMenu(final Menu menu) {
					copyMenu(xxxMenu, menu);
				}
			});
		}
	}

	/**
	 * Recursively mirrors titles, icons and click listeners from the BaseSubMenu tree into a
	 * platform Menu; each submenu gets its icon on its header.
	 */
	private void copyMenu(SubMenu a, Menu b) {
		for (int i = 0; i < a.size(); i++) {
			BaseMenuItem aMi = (BaseMenuItem) a.getItem(i);
			if (aMi.hasSubMenu()) {
				SubMenu bSm = b.addSubMenu(aMi.getTitle());
				bSm.setIcon(aMi.iconRes);
				copyMenu((BaseSubMenu) aMi.getSubMenu(), bSm);
			}
			else {
				MenuItem bMi = b.add(aMi.getTitle());
				bMi.setIcon(aMi.iconRes);
				bMi.setOnMenuItemClickListener(aMi.menuItemClickListener);
			}
		}
	}

	/**
	 * Adds Copy and Paste, then one submenu per color format whose item indexes become viewPos for
	 * showPanel (for HSL, Presets=0, Pick=1, Values=2), and image entries only when hasImagePanel
	 * is set.
	 */
	void populateMenu(Menu menu) {
		// Copy
		MenuItem copy = menu.add("Copy");
		copy.setIcon(R.drawable.baseline_content_copy_24);
		copy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				COL.copy(colorImageView, getColor());
				return true;
			}
		});
		// Paste
		MenuItem paste = menu.add("Paste");
		paste.setIcon(R.drawable.baseline_content_paste_24);
		paste.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// A null result leaves the picker unchanged; otherwise the color is pushed to
				// every panel and reported with fromUser false.
				Integer color = COL.paste(colorImageView);
				D.w("color=" + color);
				if (color != null)
					ColorPickerView.this.setColor(color, false);
				return true;
			}
		});
		// HSL
		addSubMenu(menu, "HSL color", new String[]{"Presets", "Pick", "Values"}, 0);
		// HSV
		addSubMenu(menu, "HSV color", new String[]{"Pick", "Values"}, 1);
		// RGB
		addSubMenu(menu, "RGB color", new String[]{"Values", "Hex value"}, 2);
		// Img
		if (hasImagePanel) {
			if (hasCanvasPicker) {
				SubMenu subMenu = menu.addSubMenu("Image color");
				MenuItem fromDialog = subMenu.add("From dialog");
				fromDialog.setIcon(R.drawable.baseline_colorize_24);
				fromDialog.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						ColorPickerView.this.showPanel(3, 0);
						return true;
					}
				});
				MenuItem direct = subMenu.add("From canvas");
				direct.setIcon(R.drawable.baseline_colorize_24);
				direct.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The host is asked to close the picker before the hint dialog appears;
						// the context must be a BaseActivity for the cast.
						if (listener != null)
							listener.onCloseRequested();
						DialogInfo.show((BaseActivity) getContext(), "Pick color", "To select color directly from canvas, just long press on it.\n\nYou can also long-press, then drag around before releasing, to adjust selected color.");
						return true;
					}
				});
			}
			else {
				MenuItem imgColor = menu.add("Image color");
				imgColor.setIcon(R.drawable.baseline_colorize_24);
				imgColor.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						ColorPickerView.this.showPanel(3, 0);
						return true;
					}
				});
			}
		}
	}

	private void addSubMenu(Menu subMenu, String secName, String[] itemsNames, int format) {
		SubMenu sectionMenu = subMenu.addSubMenu(secName);
		setMenuItems(sectionMenu, itemsNames, format);
	}

	/**
	 * Records the pair statically, then pushes the current color into the chosen panel before
	 * attaching it, because hidden panels miss updates made with updateViews false. Finally it
	 * replaces the frame's content; for example, showPanel(2, 1) shows the hex editor and makes it
	 * the panel later pickers open on.
	 */
	void showPanel(int formatPos, int viewPos) {
		ColorPickerView.formatPos = formatPos;
		ColorPickerView.viewPos = viewPos;

		View v = getView(formatPos, viewPos);
		selectedColorSelector = (ColorSelector) v;
		selectedColorSelector.setColor(color);
		updatePickerBmpIfNecessary();
		contentFrameLayout.removeAllViews();
		contentFrameLayout.addView(v);
	}

	/**
	 * Asks the listener for a bitmap when the image panel is showing and has none yet. It runs
	 * after showPanel and in setOnColorChangedListener, since init shows the saved panel before
	 * any listener can be attached.
	 */
	private void updatePickerBmpIfNecessary() {
		if ((selectedColorSelector == imgSelectorView) &&
				(listener != null) &&
				(imgSelectorView.pickerBmp == null))
			listener.onImgTabCreated();
	}

	/**
	 * Resource-based variant: loads the string array and adds one item per entry.
	 */
	void setMenuItems(SubMenu menu, int itemsResId, final int formatPos) {
		String[] items = getContext().getResources()
				.getStringArray(itemsResId);
		setMenuItems(menu, items, formatPos);
	}

	/**
	 * Each item's index is captured as viewPos, so the i-th title opens getView(formatPos, i).
	 */
	void setMenuItems(SubMenu menu, String[] items, final int formatPos) {
		for (int i = 0; i < items.length; i++) {
			final int viewPos = i;
			menu.add(items[i])
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							showPanel(formatPos, viewPos);
							return false;
						}
					});
		}
	}

	protected void updateTitle() {
		if (this.title != null) {
			titleTextView.setText(title);
			titleTextView.setVisibility(View.VISIBLE);
		}
		else
			titleTextView.setVisibility(View.GONE);
	}

	/**
	 * Maps a group and index to a panel, with groups 0 to 3 being HSL, HSV, RGB and image as in
	 * populateMenu; any other pair throws an Error. The pair 3,0 gives null without an image
	 * panel, which init avoids by falling back to 0,0.
	 */
	View getView(int formatPos, int viewPos) {
		if (formatPos == 0 && viewPos == 0)
			return hslGridView;
		else if (formatPos == 0 && viewPos == 1)
			return hslSelectorView;
		else if (formatPos == 0 && viewPos == 2)
			return hslSlidersView;
		else if (formatPos == 1 && viewPos == 0)
			return hsvSelectorView;
		else if (formatPos == 1 && viewPos == 1)
			return hsvSlidersView;
		else if (formatPos == 2 && viewPos == 0)
			return rgbSlidersView;
		else if (formatPos == 2 && viewPos == 1)
			return hexEditView;
		else if (formatPos == 3 && viewPos == 0)
			return imgSelectorView;
		else
			throw new Error("Invalid formatPos=" + formatPos + ", viewPos="
					+ viewPos);
	}

	/**
	 * Host callbacks: color changes with their fromUser flag, a request to close the picker from
	 * the canvas entry, and a request for the image panel's bitmap.
	 */
	public interface OnColorChangedListener {

		void onColorChanged(int color, boolean fromUser);

		void onCloseRequested();

		void onImgTabCreated();
	}

	private void onColorChanged(boolean notify) {
		if (listener != null) {
			listener.onColorChanged(getColor(), notify);
		}
	}

	/**
	 * Repeats the bitmap check, since the image panel may already be showing from init.
	 */
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
		updatePickerBmpIfNecessary();
	}

	public void setTitle(String title) {
		this.title = title;
		updateTitle();
	}

	/**
	 * A 1x1 ARGB_8888 bitmap holding the color serves as the swatch, so transparency is kept as it
	 * is.
	 */
	private void updateColorImageView() {
		int color = getColor();
		Bitmap bmp = ColorSelectorMemoryHandler.createBitmap(1,
				1, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, color);
		colorImageView.setImageBitmap(bmp);
	}
}
