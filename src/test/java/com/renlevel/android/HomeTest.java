/*
 * Tests the home screen and the intro. On the first start the intro opens and a later start opens
 * nothing. The room gallery and sample pack pictures switch from empty to filled as rows appear in
 * ROOMGALLERY and MY_SAMPLES. The intro finishes on a timer, and the phone button asks before
 * calling the store. setUp resets the sync state and starts the shop server, and tearDown waits
 * for any running sync so it does not spill into the next test.
 */
package com.renlevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.ui.BlindsActivity;
import com.renlevel.android.ui.IntroAnimActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startShop();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.waitForSync();
	}

	private static int picture(BlindsActivity home, int id) {
		// Reads the resource id the image view's drawable was created from, so the assertions
		// compare pictures by resource.
		return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeShowsEmptyOrFilledPicturesAndTheIntroOnlyOnFirstStart() throws Exception {
		ActivityController<BlindsActivity> controller = Robolectric.buildActivity(BlindsActivity.class).setup();
		BlindsActivity home = controller.get();
		assertEquals(IntroAnimActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(R.drawable.btn_roomgallery_empty, picture(home, R.id.roomGallery));
		assertEquals(R.drawable.btn_samplepack_empty, picture(home, R.id.orderSamples));

		ContentValues room = new ContentValues();
		room.put("IMAGE_NAME", "Kitchen");
		((MyApplication) home.getApplication()).database.insert("ROOMGALLERY", null, room);
		// Pausing and resuming is enough for the gallery picture to pick up the new row; the
		// sample pack stays empty because MY_SAMPLES has no row yet.
		controller.pause().resume();
		assertEquals(R.drawable.btn_roomgallery, picture(home, R.id.roomGallery));
		assertEquals(R.drawable.btn_samplepack_empty, picture(home, R.id.orderSamples));

		ContentValues sample = new ContentValues();
		sample.put("IMAGE_NAME", "Honey Oak");
		((MyApplication) home.getApplication()).database.insert("MY_SAMPLES", null, sample);
		// A fresh home screen on the same database shows both pictures filled and starts no intro.
		BlindsActivity again = Robolectric.buildActivity(BlindsActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(R.drawable.btn_roomgallery, picture(again, R.id.roomGallery));
		assertEquals(R.drawable.btn_samplepack, picture(again, R.id.orderSamples));
	}

	@Test
	public void introClosesItselfTwoSecondsAfterTheLastFadeIn() {
		IntroAnimActivity intro = Robolectric.buildActivity(IntroAnimActivity.class).setup().get();
		// The two idle steps place the finish between 9.5 and 10.5 seconds of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
		assertFalse(intro.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void phoneAsksThenCallsTheStore() {
		BlindsActivity home = Robolectric.buildActivity(BlindsActivity.class).setup().get();
		// Takes the intro intent off the queue, so the next intent read is the call.
		shadowOf(home).getNextStartedActivity();
		home.findViewById(R.id.phone).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog shows the formatted number, while the call intent carries only the digits.
		assertEquals("(555)010-0199", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the click's effects land before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100199", call.getDataString());

		home.findViewById(R.id.phone).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling closes the dialog and starts nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
