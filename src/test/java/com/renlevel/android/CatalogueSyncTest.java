/*
 * Tests the catalogue sync that DataSyncTask runs against the local shop server. It covers the
 * first page of products with prices and cached images, the next page on a later sync, recovery
 * after an unreachable host, and price parsing when the reply lacks a product. Each test first
 * resets the sync's static state through AppTestSupport.startShop.
 */
package com.renlevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;

import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.io.DataSyncTask;
import com.renlevel.android.io.ServiceRequestHelper;
import com.renlevel.android.ui.BlindsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CatalogueSyncTest {

	@Test
	public void homeSyncStoresTheFirstPageWithPricesAndImagesThenTheNextPage() throws Exception {
		AppTestSupport.startShop();
		final int[] broadcasts = { 0 };
		// Built without setup, so its onCreate never runs; it only gives a context for the
		// receiver and, later, for the second DataSyncTask.
		BlindsActivity home = Robolectric.buildActivity(BlindsActivity.class).get();
		LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, new IntentFilter(DataSyncTask.ACTION_PRODUCT_SET_DOWNLOADED));
		Robolectric.buildActivity(BlindsActivity.class).setup();
		AppTestSupport.waitForSync();
		MyApplication app = (MyApplication) home.getApplication();

		Cursor products = app.database.rawQuery("SELECT PRODUCT_ID, PRODUCT_NAME, DEFAULT_PRICE FROM PRODUCTS", null);
		assertEquals(4, products.getCount());
		products.moveToFirst();
		assertEquals(8521, products.getInt(0));
		assertEquals("2\" Wood Blinds", products.getString(1));
		// The stored default price must equal the product of these three factors, 64.8.
		assertEquals(0.03 * 36 * 60, products.getDouble(2), 0.001);
		products.close();

		Cursor images = app.database.rawQuery("SELECT PRODUCT_ID, IMAGE_ID, IMAGE_FLAG FROM PRODUCTIMAGES", null);
		assertEquals(11, images.getCount());
		while (images.moveToNext()) {
			// Every image row is flagged 1 and has a cache file named productId_imageId.png.
			assertEquals(1, images.getInt(2));
			assertTrue(new File(app.appCacheDir, images.getInt(0) + "_" + images.getInt(1) + ".png").exists());
		}
		images.close();
		assertEquals(0xFFC58B3F, BitmapFactory.decodeFile(new File(app.appCacheDir, "8521_21061.png").getPath())
				.getPixel(10, 10));
		assertTrue(broadcasts[0] > 0);

		// A second sync started by hand fetches the next set: presentDownloadingSet becomes 2, and
		// 2 more products and 5 more cached images arrive.
		new DataSyncTask(home);
		AppTestSupport.waitForSync();
		assertEquals(2, DataSyncTask.presentDownloadingSet);
		assertEquals(6, DatabaseUtils.queryNumEntries(app.database, "PRODUCTS"));
		assertEquals(16, DatabaseUtils.queryNumEntries(app.database, "PRODUCTIMAGES", "IMAGE_FLAG = 1"));
	}

	@Test
	public void aSyncThatCannotReachTheShopEndsAndTheNextSyncFetchesTheSet() throws Exception {
		AppTestSupport.startShop();
		String host = DataSyncTask.HOST;
		BlindsActivity home;
		try {
			// nothing listens on this port
			DataSyncTask.HOST = "http://" + DataSyncTask.ALLIANCEDOMAINNAME + ":1";
			home = Robolectric.buildActivity(BlindsActivity.class).setup().get();
			AppTestSupport.waitForSync();
		} finally {
			// HOST is static, so it is restored even if setup throws, keeping later syncs pointed
			// at the shop.
			DataSyncTask.HOST = host;
		}
		MyApplication app = (MyApplication) home.getApplication();
		// The failed sync stored nothing, yet it ended, since waitForSync returned.
		assertEquals(0, DatabaseUtils.queryNumEntries(app.database, "PRODUCTS"));

		new DataSyncTask(home);
		AppTestSupport.waitForSync();
		assertEquals(6, DatabaseUtils.queryNumEntries(app.database, "PRODUCTS"));
	}

	@Test
	public void aProductThePriceReplyLacksKeepsMinusOne() throws Exception {
		// The reply is a JSON string holding escaped JSON; prices come back in the order of the
		// requested ids, and 9999, absent from the reply, gets -1.
		ArrayList<Double> prices = ServiceRequestHelper.parseProductPricesResponse(
				new ArrayList<Integer>(Arrays.asList(8521, 9999)),
				"\"[{\\\"Value\\\":{\\\"ByProductId\\\":{\\\"8521\\\":\\\"64.80\\\"}}}]\"");
		assertEquals(Arrays.asList(64.8, -1.0), prices);
	}
}
