/*
 * Launches the app as a launcher would, by resolving the package's launch intent to its activity
 * class, running that activity through setup and then waiting for the catalogue sync. It prints
 * what the first start opened and every visible text and identified picture in the window. It also
 * prints how many products and cached images the sync stored, beside the count the shop server
 * serves. Last it draws the window into a PNG file.
 */
package com.renlevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlevel.android.acra.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import shop.ShopServer;

/**
 * Runs the app in its host as a phone's launcher would: `mvn -B test -Dtest=Start`. Prints what
 * the home screen shows and writes its screenshot to target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShopServer shop = AppTestSupport.startShop();
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the test follows whichever activity is
		// declared as the launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		AppTestSupport.waitForSync();

		System.out.println("Started " + home.getClass().getSimpleName() + " in " + context.getClass().getSimpleName());
		// peek leaves the started intent in the queue, unlike getNextStartedActivity.
		Intent next = shadowOf(home).peekNextStartedActivity();
		System.out.println("First start opened: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
		print(home.getWindow().getDecorView(), home);

		MyApplication app = (MyApplication) home.getApplication();
		System.out.println("Shop stand-in serves " + shop.productCount() + " products; the sync stored "
				+ DatabaseUtils.queryNumEntries(app.database, "PRODUCTS") + " products and "
				+ DatabaseUtils.queryNumEntries(app.database, "PRODUCTIMAGES", "IMAGE_FLAG = 1") + " cached images in "
				+ app.appCacheDir.list((dir, name) -> name.endsWith(".png")).length + " files");

		View decor = home.getWindow().getDecorView();
		// Relies on setup having laid out the decor view; with zero width or height createBitmap
		// throws.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File file = new File("target/screens/home.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first and skips a hidden view with all its children. A text view
	 * prints only when it holds text, and an image view only when it has an id, shown with the
	 * resource names of the view and of its drawable.
	 */
	private static void print(View view, Activity activity) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + ((TextView) view).getText() + "]");
		if (view instanceof ImageView && view.getId() != View.NO_ID)
			System.out.println("  picture " + activity.getResources().getResourceEntryName(view.getId()) + ": "
					+ activity.getResources().getResourceEntryName(
							shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), activity);
	}
}
