/*
 * Exercises StorageHelper, DialogConfirm and FontFamilyListMenu under Robolectric. The tests cover
 * where documents are saved, how an extension is cut from a path, what a confirm dialog reports
 * for each answer, and the order of the font list.
 */
package com.solvelin.appsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.calvimex.codeeditor.CEApplication;
import com.calvimex.codeeditor.CEMainActivity;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.StorageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Rules the app-support jobs rest on: save location, extensions, confirm answers, the font list. */
@RunWith(RobolectricTestRunner.class)
public class AppSupportRulesTest {

	@Test
	public void saveLocationIsDocumentsUntilTheUserChoosesAFolder() {
		CEApplication app = (CEApplication) CEApplication.app;
		// Clears the cached dirs so the next lookup starts from settings.
		StorageHelper.resetStorageAndCacheDirs();
		assertEquals(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)), StorageHelper.getStorageUri(app));

		File chosen = new File(app.getFilesDir(), "chosen");
		AH.getSettings(app).edit().putString("sett_save_path", chosen.getPath()).commit();
		// A new sett_save_path alone changes nothing: the earlier result stays cached until the
		// reset below.
		assertEquals(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)), StorageHelper.getStorageUri(app));
		StorageHelper.resetStorageAndCacheDirs();
		assertEquals(Uri.fromFile(chosen), StorageHelper.getStorageUri(app));
		// The test never creates the chosen folder itself, yet it must be a directory after the
		// lookup.
		assertTrue(StorageHelper.getStorageDocumentFile(app).isDirectory());
	}

	@Test
	public void extensionIsTheTextAfterTheFileNamesLastDot() {
		// Only the text after the file name's last dot counts: "x.tar.gz" gives "gz".
		assertEquals("gz", StorageHelper.getExtension("/a/b/x.tar.gz"));
		// The dot in the folder "b.d" is ignored, so a name with no dot gives null.
		assertNull(StorageHelper.getExtension("/a/b.d/README"));
		// A trailing dot gives an empty string, not null.
		assertEquals("", StorageHelper.getExtension("name."));
	}

	@Test
	public void confirmReportsTrueForYesFalseForNoAndNothingOnDismiss() {
		CEMainActivity activity = Robolectric.buildActivity(CEMainActivity.class).setup().get();
		List<Boolean> answers = new ArrayList<>();
		// 0 matches no button id; it stands for dismissing the dialog with cancel.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0 }) {
			DialogConfirm.show(activity, "Title", "Message", "Yes", "No", answers::add);
			// Idling shows the dialog before it is fetched; the second idle delivers the answer
			// callback.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			if (button == 0)
				dialog.cancel();
			else
				dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Three rounds give only two answers: the cancel reports nothing.
		assertEquals(List.of(true, false), answers);
	}

	@Test
	public void fontListHasTheDeviceFamiliesThenTheUsersFonts() throws Exception {
		CEApplication app = (CEApplication) CEApplication.app;
		// An empty MyFont.ttf in the user fonts folder is enough for it to be listed.
		assertTrue(new File(FontFamilyListMenu.getUserAddedFontsDir(app), "MyFont.ttf").createNewFile());
		ArrayList<FontInfo> fonts = FontFamilyListMenu.getNewFontInfoList(app);
		// Device families, with "cursive" first, are followed by the one user font.
		assertEquals(FontFamilyListMenu.DEVICE_FONT_FAMILIES.length + 1, fonts.size());
		assertEquals("cursive", fonts.get(0).getName());
		FontInfo mine = FontFamilyListMenu.getFontInfo(fonts, "MyFont");
		// The user font is found by its name without ".ttf" and sits last.
		assertEquals(fonts.get(fonts.size() - 1), mine);
		assertFalse(mine == FontFamilyListMenu.getFontInfo(fonts, "monospace"));
	}
}
