package com.renlevel.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** The camera screen takes a picture and hands back its path. */
	public Intent capture(Intent cameraIntent) throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		ActivityController<CameraPreviewActivity> camera = Robolectric.buildActivity(CameraPreviewActivity.class,
				cameraIntent).setup();
		final CameraPreviewActivity preview = camera.get();
		preview.onCapture(preview.findViewById(R.id.captureButton));
		preview.mPictureCallbackRaw.onPictureTaken(jpeg(800, 600, Color.rgb(200, 190, 170)), null);
		AppTestSupport.idleUntil(() -> preview.isFinishing());
		return shadowOf(preview).getResultIntent();
	}

	/** Back in Try It Now with the camera's answer. */
	public void returnFromCamera(Intent cameraIntent, int resultCode, Intent result) {
		controller.pause();
		shadowOf(activity).receiveResult(cameraIntent, resultCode, result);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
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

	/** From the start to the preview of the products in the photo, with the shop's catalogue. */
	public TryItNowFragment openPreview() throws Exception {
		Intent cameraIntent = startAndOpenCamera();
		Intent result = capture(cameraIntent);
		photoPath = result.getStringExtra("path");
		returnFromCamera(cameraIntent, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		activity.findViewById(R.id.bottomButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AppTestSupport.waitForSync();
		return TryItNowActivity.tryItNowFragment;
	}

	/** Picks an item of the screen's options menu, as its action bar would. */
	public static void selectMenuItem(FragmentActivity activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	public MyApplication app() {
		return (MyApplication) activity.getApplication();
	}
}
