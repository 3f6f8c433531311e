/*
 * Base screen that takes the shared SQLiteDatabase from the application object in onCreate. It
 * offers helpers for a navigation bar with left and right buttons and a title, and swaps fragments
 * into a container. It opens a Flurry session in onStart that onStop closes, so each session spans
 * the time the screen is visible.
 */
package com.renlevel.android.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.flurry.android.FlurryAgent;

public class BaseActivity extends FragmentActivity {

	protected final static String TAG = "BaseActivity";

	public static String FlurryKey = "YOUR_FLURRY_API_KEY";

	/**
	 * Assigned in onCreate, so subclasses can use it only after calling super.onCreate.
	 */
	protected SQLiteDatabase database;

	/**
	 * The constants are key strings in the preferences file named by name. Several stored strings
	 * differ from their constant names, and changing a string loses any flag saved under the old
	 * one.
	 */
	public static interface Prefs {
		public static final String name = "com.renlevel.android.prefs";
		public static final String isAnimationShown = "isAnimationShown";
		public static final String isAssetsCopied = "isAssetsCopied";

		public static final String isTryItNowViewPagerShown = "tryItNowViewPagerShown";
		public static final String isAppDemoShown = "appDemoShown";
		public static final String isRoomGalleryInstrucionsShown = "roomGalleryDemo";
		public static final String isImageManipulationsShown = "imageManipulationsShown";
		public static final String isTryItInstructionsShown = "tryitDemo";

		public static final String EmailId = "EmailId";
		public static final String Password = "Password";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = ((MyApplication) getApplication()).database;
	}

	/**
	 * Picks the left or right bar button, sets its text from a string resource and shows it; a
	 * null listener is replaced by the no-op one. The layout must contain both button ids, or the
	 * lookup returns null and setText fails.
	 */
	public void setupNavigationButton(int titleResourceId,
			View.OnClickListener listener, boolean isLeft) {

		Button btn = null;
		if (isLeft)
			btn = (Button) findViewById(R.id.navBarLeftButton);
		else
			btn = (Button) findViewById(R.id.navBarRightButton);
		btn.setText(titleResourceId);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener((listener != null) ? listener
				: defaultOnClickListener);
	}

	private View.OnClickListener defaultOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	public void removeNavigationBarButtons() {
		Button leftBtn = (Button) findViewById(R.id.navBarLeftButton);
		Button rightBtn = (Button) findViewById(R.id.navBarRightButton);

		leftBtn.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
	}

	public void setTitleText(String tag) {
		Log.d("Setting Title", "" + tag);
		((TextView) findViewById(R.id.navBarTitle)).setText(tag);
	}

	/**
	 * INVISIBLE keeps the bar's space in the layout, unlike the GONE used for the buttons.
	 */
	public void showHideTitleTextView(boolean show) {
		findViewById(R.id.nav_bar).setVisibility(
				(show) ? View.VISIBLE : View.INVISIBLE);
	}

	protected void attachFragment(int containerId, Fragment fragment,
			boolean addToBackTask, int tag) {
		attachFragment(containerId, fragment, addToBackTask, getResources()
				.getString(tag));
	}

	/**
	 * replace removes whatever fragment the container holds. With addToBackTask, the tag names a
	 * back-stack entry so Back undoes the swap. commit is scheduled rather than run at once.
	 */
	protected void attachFragment(int containerId, Fragment fragment,
			boolean addToBackTask, String tag) {

		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(containerId, fragment);

		if (addToBackTask) {
			fragmentTransaction.addToBackStack(tag);
		}
		fragmentTransaction.commit();

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onStart() { // this function will send data to
								// Flurry server
		super.onStart();

		FlurryAgent.onStartSession(this, FlurryKey);

	}

}
