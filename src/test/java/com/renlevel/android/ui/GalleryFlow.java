/*
 * Starts the local shop, opens the home screen in Robolectric and waits for the catalogue sync. It
 * can then seed rooms and samples straight into the app's database and open the gallery or the
 * sample pack by clicking home's buttons. The constructor must run first, because every later
 * helper uses `home` as its context and as the source of the intents it starts. `tap` clicks a
 * button and returns the intent that click started. `openGallery` and `openSamplePack` build their
 * activity from that intent and keep its controller in a public field, so tests can pause, resume
 * or recreate it.
 */
package com.renlevel.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;

import com.renlevel.android.AppTestSupport;
import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.db.DataBaseManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The home screen with the shop's catalogue synced, and the gallery and sample pack opened from
 * its buttons.
 */
public class GalleryFlow {

	public ActivityController<BlindsActivity> homeController;
	public BlindsActivity home;
	public ActivityController<RoomGalleryActivity> galleryController;
	public ActivityController<SamplesActivity> samplesController;

	public GalleryFlow() throws Exception {
		AppTestSupport.startShop();
		// The controller is kept so that `tap` can run home's pause and resume before each click.
		homeController = Robolectric.buildActivity(BlindsActivity.class).setup();
		home = homeController.get();
		// Pops the activity home started on launch, so the next `getNextStartedActivity` in `tap`
		// returns the one a button started.
		shadowOf(home).getNextStartedActivity();
		AppTestSupport.waitForSync();
	}

	public MyApplication app() {
		return (MyApplication) home.getApplication();
	}

	/** A room as Save to Gallery stores it, with its picture. */
	public void addRoom(String name, int productId, int imageId, String label) throws Exception {
		// The picture goes in the app's cache dir under the room's name, and `image_path` points
		// at it, so shares of this room attach a file ending in "/<name>.jpg".
		File picture = new File(app().appCacheDir, name + ".jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// Writes a plain 300 by 400 JPEG of one colour, made by `TryItNowFlow.jpeg`.
		out.write(TryItNowFlow.jpeg(300, 400, Color.rgb(120, 130, 140)));
		out.close();
		GenericDao room = new GenericDao();
		room.name = name;
		room.product_id = productId;
		room.image_id = imageId;
		room.image_label = label;
		room.image_path = picture.getPath();
		// A fixed time string, which the room details page shows back unchanged.
		room.time = "Dec 12, 09:30 AM";
		new DataBaseManager(home).insertOrUpdateRoomGalleryItem(room);
	}

	/** A sample as Add to Samples stores it. */
	public void addSample(int productId, int imageId, String label) {
		GenericDao sample = new GenericDao();
		sample.product_id = productId;
		sample.image_id = imageId;
		sample.name = label;
		// The path follows the pattern cacheDir/productId_imageId.png, for example
		// ".../8521_21061.png"; no file is written there.
		sample.image_path = app().appCacheDir + "/" + productId + "_" + imageId + ".png";
		new DataBaseManager(home).insertOrUpdateMySamplesItem(sample);
	}

	private Intent tap(int button) {
		homeController.pause().resume();
		home.findViewById(button).performClick();
		// The returned intent is what `Robolectric.buildActivity` is given, so the opened screen
		// sees the same extras that home put on it.
		return shadowOf(home).getNextStartedActivity();
	}

	/** The gallery from home, past its instructions. */
	public RoomGalleryActivity openGallery() {
		galleryController = Robolectric.buildActivity(RoomGalleryActivity.class, tap(R.id.roomGallery)).setup();
		RoomGalleryActivity gallery = galleryController.get();
		// Clicks past the instructions overlay, then drains the main looper so the grid is filled
		// before the caller reads it.
		gallery.findViewById(R.id.nextImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	public static GridView grid(RoomGalleryActivity gallery) {
		// Finds the grid by the id as it is spelled in the layout.
		return gallery.findViewById(R.id.cinfirmSamplesGridView);
	}

	public SamplesActivity openSamplePack() {
		// The controller is kept so tests can pause, resume or recreate the pack.
		samplesController = Robolectric.buildActivity(SamplesActivity.class, tap(R.id.orderSamples)).setup();
		SamplesActivity samples = samplesController.get();
		shadowOf(Looper.getMainLooper()).idle();
		return samples;
	}
}
