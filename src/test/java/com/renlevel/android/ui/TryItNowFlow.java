package com.renlevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.renlevel.android.AppTestSupport;
import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.ui.widget.PolygonView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * Drives Try It Now from its start as a user would: Get started, the camera, the marking screen
 * and the preview.
 */
public class TryItNowFlow {

	/** The window that the preview's user marks: its top and bottom edges as fractions of the photo's height. */
	public static final float MARKED_TOP = 0.25f, MARKED_BOTTOM = 0.8f;

	public ActivityController<TryItNowActivity> controller;
	public TryItNowActivity activity;
	public String photoPath;

	public static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Try It Now with its instructions, then Get started, which opens the camera. */
	public Intent startAndOpenCamera() {
		controller = Robolectric.buildActivity(TryItNowActivity.class).setup();
		activity = controller.get();
		View getStarted = activity.findViewById(R.id.getStartedButton);
		assertEquals(View.VISIBLE, getStarted.getVisibility());
		getStarted.performClick();
		// Get started opens the camera for a result, and returnFromCamera must hand back this same
		// intent.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** The camera screen takes a picture and hands back its path. */
	public Intent capture(Intent cameraIntent) throws Exception {
		return shadowOf(capture(cameraIntent, jpeg(800, 600, Color.rgb(200, 190, 170)))).getResultIntent();
	}

	/** The camera screen once it has handled the picture the camera gave. */
	public CameraPreviewActivity capture(Intent cameraIntent, byte[] picture) throws Exception {
		// Camera 0 is a back camera at 90 degrees. CameraPreviewActivity reads this info when it
		// opens.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		ActivityController<CameraPreviewActivity> camera = Robolectric.buildActivity(CameraPreviewActivity.class,
				cameraIntent).setup();
		final CameraPreviewActivity preview = camera.get();
		// onCapture starts the capture, and the JPEG callback is then handed the given bytes
		// directly.
		preview.onCapture(preview.findViewById(R.id.captureButton));
		preview.mPictureCallbackJpeg.onPictureTaken(picture, null);
		// The picture is handled after the callback returns, so idle until the screen finishes.
		AppTestSupport.idleUntil(() -> preview.isFinishing());
		return preview;
	}

	/** Back in Try It Now with the camera's answer. */
	public void returnFromCamera(Intent cameraIntent, int resultCode, Intent result) {
		// A result is delivered between pause and resume, as when coming back from another
		// activity.
		controller.pause();
		shadowOf(activity).receiveResult(cameraIntent, resultCode, result);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// All four timestamps are now, with no meta state. The event is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	public PolygonView markingView() {
		PolygonView polygon = activity.findViewById(R.id.polygonView);
		// the view learns its size when drawn
		polygon.draw(new Canvas(Bitmap.createBitmap(polygon.getWidth(), polygon.getHeight(), Bitmap.Config.ARGB_8888)));
		return polygon;
	}

	/** Where the photo shows on screen in a view that has the photo's frame as its background: top and height. */
	public static float[] photoOnScreen(View view) {
		Bitmap frame = ((BitmapDrawable) view.getBackground()).getBitmap();
		// The frame has transparent bands above and below the photo. Scanning the middle column
		// from each end finds the photo's first and last rows, so that column must hold at least
		// one opaque pixel.
		int x = frame.getWidth() / 2, top = 0, bottom = frame.getHeight() - 1;
		while (Color.alpha(frame.getPixel(x, top)) == 0)
			top++;
		while (Color.alpha(frame.getPixel(x, bottom)) == 0)
			bottom--;
		// For a 1000-row frame whose photo spans rows 100 to 899, shown 500 high: scale 0.5, top
		// at[1] + 50, height 400.
		float scale = (float) view.getHeight() / frame.getHeight();
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new float[] { at[1] + top * scale, (bottom + 1 - top) * scale };
	}

	/** Drags the corners so that the window's top and bottom edges lie at these fractions of the photo. */
	public void markWindow(float top, float bottom) {
		PolygonView polygon = markingView();
		float[] photo = photoOnScreen(polygon);
		int[] at = new int[2];
		polygon.getLocationOnScreen(at);
		Point[] corners = polygon.getArrayofPoints();
		// Corners 0 and 1 make the top edge and 2 and 3 the bottom edge. Each keeps its x and
		// moves only vertically.
		float[] edges = { top, top, bottom, bottom };
		for (int i = 0; i < 4; i++) {
			// Screen position of the fraction, minus the view's top. With photo top 150, height
			// 400, view top 100 and 0.25, y is 150.
			int x = corners[i].x, y = Math.round(photo[0] + edges[i] * photo[1] - at[1]);
			touch(polygon, MotionEvent.ACTION_DOWN, x, corners[i].y);
			touch(polygon, MotionEvent.ACTION_MOVE, x, y);
			touch(polygon, MotionEvent.ACTION_UP, x, y);
			// The drag moves the returned corner in place, so this checks that the view took it.
			assertEquals(y, corners[i].y);
		}
	}

	/** From the start to the preview of the products in the photo, with the shop's catalogue. */
	public TryItNowFragment openPreview() throws Exception {
		Intent cameraIntent = startAndOpenCamera();
		Intent result = capture(cameraIntent);
		photoPath = result.getStringExtra("path");
		returnFromCamera(cameraIntent, Activity.RESULT_OK, result);
		// Idling alone runs only due tasks. Six seconds of clock also lets the delayed ones run
		// before the marking screen is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		markWindow(MARKED_TOP, MARKED_BOTTOM);
		activity.findViewById(R.id.bottomButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppTestSupport.waitForSync();
		return TryItNowActivity.tryItNowFragment;
	}

	/** Picks an item of the screen's options menu, as its action bar would. */
	public static void selectMenuItem(FragmentActivity activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The menu is prepared first, so items shown or hidden for the current state are up to
		// date before the search.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// An item that is missing or is titled otherwise fails the test.
		throw new AssertionError("no menu item " + title);
	}

	public MyApplication app() {
		return (MyApplication) activity.getApplication();
	}
}
