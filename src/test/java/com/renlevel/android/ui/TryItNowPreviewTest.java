/*
 * Tests the Try It Now preview that `TryItNowFlow.openPreview` reaches against the started shop: a
 * photo is taken, a window is marked, and the products are shown. The tests cover the product
 * pager and colour gallery, fetching more products while paging, saving a composed picture to the
 * gallery, adding a sample, sharing, and the quick quote for a chosen size. `tearDown` waits for
 * the sync, so background work from one test is done before the next begins.
 */
package com.renlevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlevel.android.AppTestSupport;
import com.renlevel.android.R;
import com.renlevel.android.ui.widget.PolygonBitmapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TryItNowPreviewTest {

	/**
	 * The ARGB colour the preview draws the blind in for the Honey Oak colour.
	 */
	private static final int HONEY_OAK = 0xFFC58B3F;
	/**
	 * JUnit makes a new instance for each test, so each one gets a fresh flow.
	 */
	private TryItNowFlow flow = new TryItNowFlow();
	private TryItNowFragment preview;
	private ViewPager pager;
	private Gallery colours;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startShop();
		preview = flow.openPreview();
		pager = flow.activity.findViewById(R.id.tryItNowViewPager);
		colours = flow.activity.findViewById(R.id.tryItNowGallery);
	}

	private String title() {
		return ((TextView) flow.activity.findViewById(R.id.navBarTitle)).getText().toString();
	}

	/**
	 * Selects a colour in the gallery and idles, so the preview redraws the blind in it.
	 */
	private void pickColour(int position) {
		colours.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each of R, G and B must differ by less than 20, and alpha is ignored; for example, red 100
	 * against 119 passes and 100 against 120 fails. This allows for JPEG compression.
	 */
	static boolean isNear(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 20
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 20
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 20;
	}

	/**
	 * The failure message shows both colours in hex.
	 */
	static void assertColorNear(int expected, int actual) {
		assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), isNear(expected, actual));
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.waitForSync();
	}

	@Test
	public void previewShowsTheCachedProductsAndTheChosenColourAndFetchesMoreWhenPagedOn() throws Exception {
		// The catalogue cache holds five products; the first has three colours.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("2\" Wood Blinds", title());
		assertEquals(3, colours.getCount());
		pickColour(1);
		// Colour position 1 is image 21061, Honey Oak.
		assertEquals(21061, preview.getCurrentImageId());
		Bitmap blind = ((PolygonBitmapView) flow.activity.findViewById(R.id.bitmapPolygon)).getCurrentBitmap();
		// The blind bitmap is not compressed, so its centre pixel must match exactly.
		assertEquals(HONEY_OAK, blind.getPixel(blind.getWidth() / 2, blind.getHeight() / 2));
		assertEquals("Honey Oak", ((TextView) flow.activity.findViewById(R.id.tryItNowViewPagerTextView)).getText());

		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Page 1 is Cellular Shades, with two colours.
		assertEquals("Cellular Shades", title());
		assertEquals(2, colours.getCount());

		// past half of the products the next page is fetched, and its broadcast refreshes the pager
		pager.setCurrentItem(3);
		// Moving to page 3, past half of the five products, fetches the next page; after the sync
		// its broadcast refreshes the pager to 7 products.
		AppTestSupport.waitForSync();
		assertEquals(7, pager.getAdapter().getCount());
	}

	@Test
	public void saveToGalleryComposesThePhotoWithTheBlindAndStoresTheRoom() throws Exception {
		pickColour(1);
		// the preview draws the blind where the window was marked on the photo
		PolygonBitmapView blind = flow.activity.findViewById(R.id.bitmapPolygon);
		// Finds the photo inside the pager wrapper's background frame as its screen top and
		// height.
		float[] photo = TryItNowFlow.photoOnScreen(flow.activity.findViewById(R.id.tryItNowViewPagerWrapper));
		int[] at = new int[2];
		blind.getLocationOnScreen(at);
		// The blind's first corner, taken as a fraction of the photo's height, must be within 0.03
		// of the marked top.
		assertEquals(TryItNowFlow.MARKED_TOP, (at[1] + blind.getArrayofPoints()[0].y - photo[0]) / photo[1], 0.03);

		// Save to Gallery first asks for a name in a dialog.
		TryItNowFlow.selectMenuItem(flow.activity, "Save to Gallery");
		// turning the phone while the name is asked keeps the dialog and its picture
		flow.activity = flow.controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog fragment survives the recreation; its OK button stays disabled until a name
		// is entered.
		Dialog dialog = ((DialogFragment) flow.activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		assertFalse(dialog.findViewById(R.id.inputDialogOkButton).isEnabled());
		((EditText) dialog.findViewById(R.id.inputDialogEditText)).setText("Kitchen");
		assertTrue(dialog.findViewById(R.id.inputDialogOkButton).isEnabled());
		dialog.findViewById(R.id.inputDialogOkButton).performClick();

		Cursor room = flow.app().database.rawQuery(
				"SELECT IMAGE_NAME, PRODUCT_ID, IMAGE_ID, IMAGE_LABEL, IMAGE_PATH FROM ROOMGALLERY", null);
		assertTrue(room.moveToFirst());
		assertEquals("Kitchen", room.getString(0));
		assertEquals(8521, room.getInt(1));
		assertEquals(21061, room.getInt(2));
		assertEquals("Honey Oak", room.getString(3));
		// IMAGE_PATH points at the saved composed picture.
		Bitmap saved = BitmapFactory.decodeFile(room.getString(4));
		room.close();

		// on the full-size picture the blind covers the marked window, down the middle of the photo
		int x = saved.getWidth() / 2, top = 0, bottom = saved.getHeight() - 1;
		// Scans the centre column for the first and last blind-coloured pixels. For a picture 600
		// pixels tall, top should be near 150 and bottom + 1 near 480, the marked fractions 0.25
		// and 0.8.
		while (top < bottom && !isNear(HONEY_OAK, saved.getPixel(x, top)))
			top++;
		while (bottom > top && !isNear(HONEY_OAK, saved.getPixel(x, bottom)))
			bottom--;
		assertEquals(TryItNowFlow.MARKED_TOP, (float) top / saved.getHeight(), 0.03);
		assertEquals(TryItNowFlow.MARKED_BOTTOM, (float) (bottom + 1) / saved.getHeight(), 0.03);
	}

	@Test
	public void addSampleStoresTheShownColourOnceThenSaysItIsThere() {
		// Colour 2 of product 8521 is Espresso, image 21062.
		pickColour(2);
		flow.activity.findViewById(R.id.addtoSamples).performClick();
		// The samples badge counts the rows in MY_SAMPLES.
		assertEquals("1", ((TextView) flow.activity.findViewById(R.id.samplesCountTextViewVIR)).getText().toString());
		Cursor sample = flow.app().database.rawQuery("SELECT PRODUCT_ID, IMAGE_ID, IMAGE_NAME FROM MY_SAMPLES", null);
		assertTrue(sample.moveToFirst());
		assertEquals(8521, sample.getInt(0));
		assertEquals(21062, sample.getInt(1));
		assertEquals("Espresso", sample.getString(2));
		sample.close();

		// Adding the same colour again is refused, and the count stays at 1.
		flow.activity.findViewById(R.id.addtoSamples).performClick();
		assertEquals("This product already exists in your sample cart", AppTestSupport.lastDialogText());
		assertEquals(1, DatabaseUtils.queryNumEntries(flow.app().database, "MY_SAMPLES"));
	}

	@Test
	public void shareByEmailAttachesThePictureWithProductColourAndPriceAndFacebookPostsIt() {
		pickColour(1);
		// a picture that can't be written is not mailed
		File blocked = new File(flow.app().appCacheDir, "Honey Oak.jpg");
		blocked.mkdir();
		flow.activity.findViewById(R.id.sendShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.inputDialogEmail).performClick();
		assertEquals("No space left", ShadowToast.getTextOfLatestToast());
		blocked.delete();

		flow.activity.findViewById(R.id.sendShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.inputDialogEmail).performClick();
		// The email share is a chooser wrapping the email intent.
		Intent chooser = shadowOf(flow.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri picture = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(picture.getPath()).exists());
		// The attached JPEG is compared by tolerance, because compression shifts the colours.
		assertColorNear(HONEY_OAK, BitmapFactory.decodeFile(picture.getPath()).getPixel(150, 190));
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("2\" Wood Blinds") && body.contains("Honey Oak") && body.contains("$64.80"));

		flow.activity.findViewById(R.id.sendShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.inputDialogFaceBook).performClick();
		// The social post is logged under its tag, starting with the product name.
		assertTrue(ShadowLog.getLogsForTag("Facebook").get(0).msg.startsWith("POST me/photos \"I customized 2\" Wood Blinds"));
	}

	@Test
	public void quickQuoteShowsTheShopsPriceForTheChosenSize() throws Exception {
		TryItNowFlow.selectMenuItem(flow.activity, "View Details");
		final TextView price = flow.activity.findViewById(R.id.sampleDetailsPriceTextTextView);
		// The quick quote shows the price of the product and size currently shown.
		assertEquals("$ 64.80", price.getText().toString());
		// below the action bar and the nav bar that lie over Try It Now
		View navbar = flow.activity.findViewById(R.id.navbar);
		int[] bar = new int[2], name = new int[2];
		navbar.getLocationOnScreen(bar);
		flow.activity.findViewById(R.id.sampleDetailsTitleTextView).getLocationOnScreen(name);
		// The title must lie below both the nav bar's bottom edge and the action bar's height.
		assertTrue(name[1] >= bar[1] + navbar.getHeight() && name[1] >= flow.activity.getActionBar().getHeight());
		((Spinner) flow.activity.findViewById(R.id.roomGalleryDetailsWidthInchesSpinner)).setSelection(41);
		// Picking width index 41 raises the price asynchronously from $64.80 to $86.40, a third
		// higher, just as the details page goes from $54.00 to $72.00.
		AppTestSupport.idleUntil(() -> price.getText().toString().equals("$ 86.40"));
	}
}
