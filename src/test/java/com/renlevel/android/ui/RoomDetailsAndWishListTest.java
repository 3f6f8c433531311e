/*
 * Tests the gallery's room details page and its wish list. Each test seeds two rooms and opens the
 * second one (Bedroom, product 8522) from the gallery grid. One test checks the quoted price, how
 * it changes with the width, the analytics log, and adding the room's colour as a sample exactly
 * once. Another checks that sharing by email or social post uses the pager's current page. The
 * last drives wish list sync: login validation, registration with the local `ShopServer`, the
 * remembered login, and a second password that is refused.
 */
package com.renlevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.renlevel.android.AppTestSupport;
import com.renlevel.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class RoomDetailsAndWishListTest {

	private GalleryFlow flow;
	private RoomGalleryActivity gallery;

	@Before
	public void setUp() throws Exception {
		flow = new GalleryFlow();
		flow.addRoom("Kitchen", 8521, 21061, "Honey Oak");
		flow.addRoom("Bedroom", 8522, 21071, "Sky Blue");
		gallery = flow.openGallery();
		// Grid child 1 is Bedroom, since rooms are listed in insertion order; clicking its image
		// opens the pager on that room, and the idle lets the pager build.
		GalleryFlow.grid(gallery).getChildAt(1).findViewById(R.id.gridViewItemConfirmSamplesImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(RoomGalleryActivity gallery, int id) {
		return ((TextView) gallery.findViewById(id)).getText().toString();
	}


	@Test
	public void detailsQuoteTheChosenSizeAndAddTheSampleOnce() throws Exception {
		// The Details page shows the product of the open room: product 8522 is Cellular Shades in
		// the shop's catalogue, with the label "Sky Blue".
		TryItNowFlow.selectMenuItem(gallery, "Details");
		assertEquals("Cellular Shades", text(gallery, R.id.sampleDetailsTitleTextView));
		assertEquals("Sky Blue", text(gallery, R.id.sampleDetailsTextView));
		assertEquals("Dec 12, 09:30 AM", text(gallery, R.id.roomGalleryDetailsDateTextView));
		// The price before any size is picked.
		assertEquals("$ 54.00", text(gallery, R.id.sampleDetailsPriceTextTextView));

		((Spinner) gallery.findViewById(R.id.roomGalleryDetailsWidthInchesSpinner)).setSelection(41);
		AppTestSupport.idleUntil(() -> text(gallery, R.id.sampleDetailsPriceTextTextView).equals("$ 72.00"));
		// Changing the size logs a measurement estimate to the analytics tag, naming the colour
		// label.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
				.anyMatch(log -> log.msg.startsWith("MeasurementEstimate") && log.msg.contains("Image Name=Sky Blue")));

		TryItNowFlow.selectMenuItem(gallery, "Add to Samples");
		// MY_SAMPLES starts empty, so the first row is the sample just added; it stores the chosen
		// size of 48" by 60".
		Cursor sample = flow.app().database.rawQuery(
				"SELECT PRODUCT_ID, IMAGE_ID, IMAGE_NAME, WIDTH_INCHES, HEIGHT_INCHES FROM MY_SAMPLES", null);
		assertTrue(sample.moveToFirst());
		assertEquals(8522, sample.getInt(0));
		assertEquals(21071, sample.getInt(1));
		assertEquals("Sky Blue", sample.getString(2));
		assertEquals("48\"", sample.getString(3));
		assertEquals("60\"", sample.getString(4));
		sample.close();

		// A second add with the same product and colour is refused with a dialog, and the row
		// count stays at 1.
		TryItNowFlow.selectMenuItem(gallery, "Add to Samples");
		assertEquals("This product already exists in your sample cart", AppTestSupport.lastDialogText());
		assertEquals(1, DatabaseUtils.queryNumEntries(flow.app().database, "MY_SAMPLES"));
	}

	@Test
	public void thePagerSharesThePageShown() {
		((ViewPager) gallery.findViewById(R.id.roomGalleryViewPager)).setCurrentItem(0);
		gallery.findViewById(R.id.button_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.inputDialogEmail).performClick();
		Intent email = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Kitchen.jpg"));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("2\" Wood Blinds"));

		// The social post option logs its request under its tag; the last entry is the one this
		// share made.
		gallery.findViewById(R.id.button_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.inputDialogFaceBook).performClick();
		List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
		assertTrue(posts.get(posts.size() - 1).msg.startsWith("POST me/photos \"I customized 2\" Wood Blinds"));
	}

	/**
	 * Fills email, password and retyped password, then taps login; validation errors show as
	 * `setError` on the field at fault.
	 */
	private void login(String email, String password, String retyped) {
		((EditText) gallery.findViewById(R.id.emailId)).setText(email);
		((EditText) gallery.findViewById(R.id.password)).setText(password);
		((EditText) gallery.findViewById(R.id.confirmPassword)).setText(retyped);
		gallery.findViewById(R.id.login).performClick();
	}

	@Test
	public void wishListSyncRegistersTheLoginRemembersItAndRefusesAnotherPassword() throws Exception {
		// `ShopServer.start` gives the in-process shop, whose `logins` and `wishlists` maps record
		// what the app sent.
		ShopServer shop = ShopServer.start();
		// `nanoTime` makes the email unique, so no earlier registration on the same server exists.
		String email = "pat" + System.nanoTime() + "@mail.example";
		gallery.findViewById(R.id.button_sync).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The wish list holds one entry, and the upload later carries only the Bedroom room.
		assertEquals(1, ((android.widget.ListView) gallery.findViewById(R.id.wishlistListView1)).getAdapter().getCount());
		// a login made on another screen meanwhile shows on return, and so does its removal
		SharedPreferences prefs = gallery.getSharedPreferences("com.renlevel.android.prefs", Context.MODE_PRIVATE);
		// `commit` writes synchronously, so the resume right after already sees the value.
		prefs.edit().putString("EmailId", "sam@mail.example").commit();
		// Resuming re-reads the stored email: when it is set, the email label and the
		// close-session control show.
		flow.galleryController.pause().resume();
		assertEquals("sam@mail.example", text(gallery, R.id.emailIdTextView));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.emailIdTextView).getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.closeSession).getVisibility());
		prefs.edit().remove("EmailId").commit();
		flow.galleryController.pause().resume();
		// With the key removed, the email input field shows again after resume.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.emailId).getVisibility());
		// Tapping the bottom button while logged out opens the login form.
		gallery.findViewById(R.id.bottomButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Three checks run in order: a malformed email, an empty password, then passwords that
		// don't match. None of them reaches the shop, as the check below shows.
		login("pat@", "secret", "secret");
		assertEquals("Please enter a valid email address.", ((EditText) gallery.findViewById(R.id.emailId)).getError().toString());
		login(email, "", "");
		assertEquals("Value required", ((EditText) gallery.findViewById(R.id.password)).getError().toString());
		login(email, "secret", "secret2");
		assertEquals("Passwords do not match", ((EditText) gallery.findViewById(R.id.confirmPassword)).getError().toString());
		assertTrue(!shop.logins.containsKey(email));

		// A valid first login registers the account. The local prefs and the shop both hold
		// `md5("secret")`, not the plain password.
		login(email, "secret", "secret");
		// Sync goes over the network, so the test polls until the success dialog is shown.
		AppTestSupport.idleUntil(() -> "Sync completed successfully.".equals(AppTestSupport.lastDialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(email, prefs.getString("EmailId", null));
		assertEquals(RoomGalleryActivity.md5("secret"), prefs.getString("Password", null));
		assertEquals(RoomGalleryActivity.md5("secret"), shop.logins.get(email));
		// The wish list is uploaded as JSON items with `productId`, `room` and `colorImageId`.
		JsonNode items = shop.wishlists.get(email);
		assertEquals(1, items.size());
		assertEquals(8522, items.get(0).get("productId").asInt());
		assertEquals("Bedroom", items.get(0).get("room").asText());
		assertEquals(21071, items.get(0).get("colorImageId").asInt());

		// back on the wish list the user is logged in, and Sync syncs at once
		shadowOf(Looper.getMainLooper()).idle();
		// After the dialog is dismissed, the logged-in email is shown.
		assertEquals(email, text(gallery, R.id.emailIdTextView));
		// Once logged in, the bottom button syncs at once, without showing the form.
		gallery.findViewById(R.id.bottomButton).performClick();
		AppTestSupport.idleUntil(() -> "Sync completed successfully.".equals(AppTestSupport.lastDialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		// Closing the session logs out and brings back the form.
		gallery.findViewById(R.id.closeSession).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The same email with another password is refused by the shop, which keeps the original
		// hash.
		login(email, "other", "other");
		AppTestSupport.idleUntil(() -> AppTestSupport.lastDialogText().startsWith("The entered password does not match"));
		assertEquals(RoomGalleryActivity.md5("secret"), shop.logins.get(email));
		// the refused login is not remembered, and the form stays
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The refused password is not written to prefs; the earlier hash stays.
		assertEquals(RoomGalleryActivity.md5("secret"), prefs.getString("Password", null));
		assertTrue(gallery.findViewById(R.id.login) != null);
	}
}
