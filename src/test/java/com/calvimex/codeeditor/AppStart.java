/*
 * Starts the app as the launcher would and reports what it shows. The package manager supplies the
 * launch intent, and Robolectric builds and sets up the activity that intent names. The test then
 * prints the title, the options menu and every visible text, and saves a screenshot. Next it asks
 * the main activity for a new file tab, builds the activity that request started, and prints and
 * screenshots that window too. print and screenshot serve both stages.
 */
package com.calvimex.codeeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelin.appsupport.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start (README: mvn -q test -Dtest=AppStart). As Android does, it resolves the launcher
 * intent from the manifest, lets Robolectric create the application and the launcher activity,
 * prints what the first screen shows and writes a screenshot of it, then of a new document's window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package manager resolves the manifest's MAIN/LAUNCHER activity. Without one the
		// result is null and the next lines fail.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("application: " + context.getClass().getName());
		System.out.println("launcher: " + launch.getComponent().getClassName());
		// asSubclass fails at once if the named class is not an Activity, and it gives
		// buildActivity the type it needs.
		Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and making it visible, so the
		// window is laid out and has a size.
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		// Runs the tasks the lifecycle posted, so the printout sees their results.
		ShadowLooper.idleMainLooper();

		System.out.println("title: " + activity.getTitle());
		// Assumes the launcher activity extends BaseActivity. The loop tolerates a menu that was
		// never created.
		Menu menu = ((BaseActivity) activity).optionsMenu;
		for (int i = 0; menu != null && i < menu.size(); i++)
			System.out.println("menu: " + menu.getItem(i).getTitle());
		print(activity.getWindow().getDecorView());
		screenshot(activity, "target/start.png");

		// a new user's first document: the start page's New document, in the window the app starts for it
		((CEMainActivity) activity).createNewFileTab();
		// Robolectric only records the start request, so the test builds the editor activity
		// itself from that intent.
		Intent tab = Shadows.shadowOf(activity).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
		// Advances the main looper's clock by one second, so posts delayed up to then also run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		System.out.println("editor: " + tab.getComponent().getClassName());
		print(editor.getWindow().getDecorView());
		screenshot(editor, "target/editor.png");
	}

	private static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. A zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path resolves against the working directory. The target folder must already
		// exist, or FileOutputStream fails.
		File png = new File(path).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}

	private static void print(View v) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A view prints its text if it is a TextView with text. Otherwise it prints its content
		// description in brackets, for example for an icon button.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("shows: " + ((TextView) v).getText());
		else if (v.getContentDescription() != null)
			System.out.println("shows: [" + v.getContentDescription() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
