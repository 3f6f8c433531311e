package com.renlevel.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renlevel.android.io.DataSyncTask;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import shop.ShopServer;

/**
 * What the tests share: the shop stand-in, a clean catalogue sync state, and waiting for the app's
 * background work while its main looper runs.
 */
public class AppTestSupport {

	public static ShopServer startShop() throws Exception {
		// the sync's queue is static and outlives each test's application
		DataSyncTask.downloadQueue = null;
		// Reset along with the queue, so each test's sync starts at the first product set.
		DataSyncTask.presentDownloadingSet = 0;
		DataSyncTask.isdownloading = false;
		DataSyncTask.isActivityAlive = true;
		return ShopServer.start();
	}

	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 30 seconds, so a sync that never ends fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Background results are posted to the main looper, so each round runs the queued work
			// first. The short sleep gives the worker threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for the app");
	}

	public static void waitForSync() throws Exception {
		idleUntil(() -> !DataSyncTask.isdownloading);
	}

	/** The message of the app's latest dialog, or "" while another dialog is on top. */
	public static String lastDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View text = dialog == null ? null : dialog.findViewById(R.id.dialogDescTextView);
		return text == null ? "" : ((TextView) text).getText().toString();
	}
}
