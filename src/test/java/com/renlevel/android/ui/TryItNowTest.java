/*
 * Robolectric tests that drive the try-it-now flow through the TryItNowFlow helper: open the
 * camera screen, hand a picture back to the opening activity, then mark a four-cornered shape on
 * it or pick a picture from a gallery. The helper is a field, so each test builds on its own
 * flow's state, and every test starts with AppTestSupport.startShop and ends with
 * AppTestSupport.waitForSync. The gallery test answers the picker's lookup with PicturesProvider,
 * which must be registered before any pick is made.
 */
package com.renlevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.renlevel.android.AppTestSupport;
import com.renlevel.android.R;
import com.renlevel.android.ui.widget.PolygonView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class TryItNowTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own flow and
	 * activity.
	 */
	private TryItNowFlow flow = new TryItNowFlow();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.startShop();
	}

	@After
	public void tearDown() throws Exception {
		// JUnit runs this after each test even when the test throws.
		AppTestSupport.waitForSync();
	}

	@Test
	public void capturedPhotoComesBackRotatedAndOpensTheMarkingScreen() throws Exception {
		Intent cameraIntent = flow.startAndOpenCamera();
		assertEquals(CameraPreviewActivity.class.getName(), cameraIntent.getComponent().getClassName());
		// a picture the camera garbled is not handed on as taken
		assertEquals(Activity.RESULT_CANCELED, shadowOf(flow.capture(cameraIntent, new byte[] { 1, 2, 3 })).getResultCode());
		// Without the byte argument the capture succeeds, and its result carries the saved file's
		// path.
		Intent result = flow.capture(cameraIntent);
		String path = result.getStringExtra("path");
		assertTrue(path.startsWith(flow.app().appCacheDir.getPath()) && path.endsWith(".jpg"));
		Bitmap photo = BitmapFactory.decodeFile(path);
		// taken 800 x 600 by a sensor turned 90 degrees
		assertEquals(600, photo.getWidth());
		assertEquals(800, photo.getHeight());

		// Handing the capture's own result back with RESULT_OK is what puts the photo behind the
		// polygon view.
		flow.returnFromCamera(cameraIntent, Activity.RESULT_OK, result);
		PolygonView polygon = flow.activity.findViewById(R.id.polygonView);
		assertNotNull(((BitmapDrawable) polygon.getBackground()).getBitmap());
		assertEquals(View.VISIBLE, flow.activity.findViewById(R.id.tryItNowFragmentInstructionImage).getVisibility());
	}

	@Test
	public void markingKeepsACornerDragAndUndoesAMoveThatCrossesTheShape() throws Exception {
		Intent cameraIntent = flow.startAndOpenCamera();
		flow.returnFromCamera(cameraIntent, Activity.RESULT_OK, flow.capture(cameraIntent));
		// Runs every main-looper task scheduled within the next 6 seconds before the marking view
		// is examined.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		PolygonView polygon = flow.markingView();
		assertEquals(View.VISIBLE, polygon.getVisibility());
		// The later asserts read this same array, so they pass only if the view moves these Point
		// objects in place rather than returning a copy.
		Point[] points = polygon.getArrayofPoints();
		int x = points[0].x, y = points[0].y;

		TryItNowFlow.touch(polygon, MotionEvent.ACTION_DOWN, x, y);
		// Drags corner 0 by (+10, +12), so it should end at (x + 10, y + 12).
		TryItNowFlow.touch(polygon, MotionEvent.ACTION_MOVE, x + 10, y + 12);
		flow.markingView(); // with the magnifier
		TryItNowFlow.touch(polygon, MotionEvent.ACTION_UP, x + 10, y + 12);
		assertEquals(new Point(x + 10, y + 12), points[0]);

		TryItNowFlow.touch(polygon, MotionEvent.ACTION_DOWN, x + 10, y + 12);
		// Drops corner 0 twenty pixels left of corner 2, halfway between the heights of corners 1
		// and 2; the assert that follows expects this move to be undone.
		TryItNowFlow.touch(polygon, MotionEvent.ACTION_MOVE, points[2].x - 20, (points[1].y + points[2].y) / 2);
		TryItNowFlow.touch(polygon, MotionEvent.ACTION_UP, points[2].x - 20, (points[1].y + points[2].y) / 2);
		assertEquals(new Point(x + 10, y + 12), points[0]);

		// A touch at the midpoint of corners 0 and 2 starts inside the shape, so the drag moves
		// every corner: corner 0 goes from (x + 10, y + 12) by (+5, -7) to (x + 15, y + 5).
		int centreX = (points[0].x + points[2].x) / 2, centreY = (points[0].y + points[2].y) / 2;
		TryItNowFlow.touch(polygon, MotionEvent.ACTION_DOWN, centreX, centreY);
		TryItNowFlow.touch(polygon, MotionEvent.ACTION_MOVE, centreX + 5, centreY - 7);
		TryItNowFlow.touch(polygon, MotionEvent.ACTION_UP, centreX + 5, centreY - 7);
		assertEquals(new Point(x + 15, y + 5), points[0]);

		flow.activity.findViewById(R.id.bottomButton).performClick();
		// Runs the tasks the click posted before the new view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(flow.activity.findViewById(R.id.bitmapPolygon));
	}

	/** A gallery as MediaStore answers it: the picture's file path in its DATA column. */
	public static class PicturesProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { "/storage/pictures/" + uri.getLastPathSegment() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Builds a fresh camera screen from the same intent on each call, checks that choosing the
	 * gallery starts an ACTION_PICK, then answers that pick with a content URI under the pictures
	 * authority. The caller checks whether the screen finished.
	 */
	private CameraPreviewActivity pickFromGallery(Intent cameraIntent, String name) {
		CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, cameraIntent).setup().get();
		camera.onSelectFromGallery(null);
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/" + name)));
		return camera;
	}

	@Test
	public void galleryPickTakesOnlyPicturesAndCancellingClosesTryItNow() {
		Robolectric.setupContentProvider(PicturesProvider.class, "pictures");
		Intent cameraIntent = flow.startAndOpenCamera();

		// An upper-case .PNG extension is still accepted, and its DATA path comes back as the
		// result.
		CameraPreviewActivity camera = pickFromGallery(cameraIntent, "window.PNG");
		assertTrue(camera.isFinishing());
		assertEquals("/storage/pictures/window.PNG", shadowOf(camera).getResultIntent().getStringExtra("path"));

		// A .gif pick leaves the screen open and shows the unsupported-file dialog instead.
		camera = pickFromGallery(cameraIntent, "window.gif");
		assertFalse(camera.isFinishing());
		assertEquals("File not supported.", AppTestSupport.lastDialogText());

		// A cancelled camera result with no data closes the try-it-now activity.
		flow.returnFromCamera(cameraIntent, Activity.RESULT_CANCELED, null);
		assertTrue(flow.activity.isFinishing());
	}
}
