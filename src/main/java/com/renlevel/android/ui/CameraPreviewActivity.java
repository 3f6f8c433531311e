/*
 * Runs a full-screen camera preview and returns an image path to its caller, either from a new
 * photo or from a gallery pick. onCreate builds the Preview and picks a back-facing camera id.
 * onResume takes a wake lock, opens that camera and starts orientation tracking, and onPause
 * undoes all three. onCapture turns the device tilt into a JPEG rotation and starts autofocus; the
 * focus callback takes the picture, and ImageProcessingTask scales, rotates and saves it in the
 * app cache before setting the result and finishing. A gallery pick is returned only if its path
 * ends in jpg, jpeg or png; otherwise an error dialog is shown and the screen stays open.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.util.ImageTools;
import com.renlevel.android.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@SuppressLint("InlinedApi")
@SuppressWarnings("deprecation")
public class CameraPreviewActivity extends Activity {

	/**
	 * Request code that onActivityResult checks to recognise a gallery pick.
	 */
	private static final int PICK_FROM_GALLERY = 2;
	private Preview mPreview;
	private Camera mCamera;
	private FrameLayout topFrameLayout;
	private int numberOfCameras;
	/**
	 * Set in onCreate to a back-facing camera index; it stays 0 when no camera faces back.
	 */
	private int defaultCameraId;
	private ImageButton swictchCameraImageButton;
	private ImageButton captureImageButton;
	protected File mediaFilePath;
	private static final String TAG = "CameraPreviewActivity";

	/**
	 * Raw tilt in degrees from the listener, or ORIENTATION_UNKNOWN, which makes onCapture do
	 * nothing.
	 */
	private int mOrientation;
	/**
	 * Rotation chosen by the last onCapture and passed to ImageProcessingTask.
	 */
	private int mRotation;

	/**
	 * Written by a picture callback or by the gallery result, then checked and returned by
	 * onActivityResult.
	 */
	private String path = null;
	private OrientationEventListener myOrientationEventListener;

	private WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.i(TAG, Build.MANUFACTURER);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera_preview);

		topFrameLayout = (FrameLayout) findViewById(R.id.layout1);
		
		
		mPreview = new Preview(this);
		
		
		// Index 0 draws the preview first, beneath the buttons declared in the layout.
		topFrameLayout.addView(mPreview, 0);

		captureImageButton = (ImageButton) findViewById(R.id.captureButton);

		numberOfCameras = Camera.getNumberOfCameras();

		CameraInfo cameraInfo = new CameraInfo();
		// The loop does not break, so with several back cameras the highest index wins.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK)
				defaultCameraId = i;
		}

		myOrientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				mOrientation = orientation;
			}
		};
	}

	
	private void log(String log) {
		Log.d(TAG, "" + log);
	}

	@Override
	protected void onResume() {

		super.onResume();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Each onResume creates a fresh dim-screen lock that keeps the screen on during preview,
		// and onPause releases it.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app cameara wake lock");
		wakeLock.acquire();

		try {

			// If the open fails, mCamera stays null and only a toast is shown. onCapture then
			// does nothing.
			mCamera = Camera.open(defaultCameraId);
			mPreview.setCamera(mCamera);
			myOrientationEventListener.enable();

		} catch (Exception e) {

			Toast.makeText(this, R.string.msg_camera_prblm, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Exception " + e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The preview is detached before release so it stops using the camera; nulling mCamera
		// makes onCapture ignore taps until onResume reopens it.
		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}

		myOrientationEventListener.disable();

		wakeLock.release();
	}
	
	
	/**
	 * The picture is taken once focusing ends, whether or not focus succeeded, and only a JPEG
	 * callback is passed.
	 */
	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera mCamera) {
        	
        	mCamera.takePicture(null, null,mPictureCallbackJpeg);
           
        }
	};
	
	

    Camera.PictureCallback mPictureCallbackJpeg = new Camera.PictureCallback(){

		@Override
		public void onPictureTaken(byte[] data, Camera c) {

			// The preview is hidden and orientation unlocked while the task works, and the
			// activity finishes once the task ends.
			topFrameLayout.setVisibility(View.GONE);

			CameraPreviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// The path passed here is replaced inside the task; only the rotation from onCapture
			// affects the result.
			new ImageProcessingTask(data,CameraPreviewActivity.this, CameraPreviewActivity.this, path,mRotation).execute("");

		}
    };

    // Writes the raw JPEG to the cache directory and returns its path.
    Camera.PictureCallback mPicture = new Camera.PictureCallback(){

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			// The current time in milliseconds makes each cache file name unique.
			path = ((MyApplication) getApplication()).appCacheDir + "/window_shopper_" + System.currentTimeMillis() + ".jpg";
			mediaFilePath = new File(path);
			if (mediaFilePath != null) {
				try {
					FileOutputStream fos = new FileOutputStream(mediaFilePath);
					fos.write(data);
					fos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				Intent returnIntent = new Intent();
				returnIntent.putExtra("path", path);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
    };
	
	
	public void onCapture(View v) {

		if (v != null) {
			// The button stays disabled after this call, which blocks double captures. If the
			// orientation is unknown or no camera is open, nothing happens and the button is not
			// re-enabled.
			v.setEnabled(false);
		}

		if (mCamera != null && mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(defaultCameraId, info);
			// Rounds the tilt to the nearest quarter turn: 100 gives 145/90*90 = 90, and 350 gives
			// 395/90*90 = 360.
			int orientation = (mOrientation + 45) / 90 * 90;
			int rotation = 0;
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				// For a front camera with sensor orientation 270 and tilt 90, (270 - 90 + 360) %
				// 360 = 180.
				rotation = (info.orientation - orientation + 360) % 360;
				
			} else { // back-facing camera
				// For a back camera with sensor orientation 90 and tilt 360, (90 + 360) % 360 =
				// 90.
				rotation = (info.orientation + orientation) % 360;
			}
			
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setRotation(rotation);
			log("rotation " + rotation);
			// Saved so the JPEG callback can hand it to ImageProcessingTask, which rotates the
			// bitmap itself.
			mRotation = rotation;
			mCamera.autoFocus(mAutoFocusCallback);
		}

	}

	/**
	 * Starts a pick from the external images store; the answer arrives in onActivityResult under
	 * PICK_FROM_GALLERY.
	 */
	public void onSelectFromGallery(View v) {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				PICK_FROM_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Log.d("Result Code", "" + resultCode);

		// A cancelled pick returns without a dialog and leaves the camera screen open.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		if (resultCode == Activity.RESULT_OK && requestCode == PICK_FROM_GALLERY) {

			Uri _uri = data.getData();

			// User had pick an image.
			Cursor cursor = getContentResolver().query(_uri, null, null,
					null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				// Link to the image
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

				try {
					path = cursor.getString(columnIndex);
				} catch (Exception e) {
					path = null;
				}
				cursor.close();
			} else {
				path = null;
			}

			Log.d("path", "" + path);
		}

		if (path != null) {

			// The extension check ignores case: "/a/photo.PNG" gives ".PNG" and passes, while
			// "/a/photo" has no dot, gives "" and is rejected.
			int dotIndex = path.lastIndexOf('.');
			String type = dotIndex < 0 ? "" : path.substring(dotIndex,
					path.length());

			if (!type.equalsIgnoreCase(".jpeg")
					&& !type.equalsIgnoreCase(".jpg")
					&& !type.equalsIgnoreCase(".png")) {
				path = null;
			}
		}

		if (path != null && !path.equals("")) {

			Intent returnIntent = new Intent();
			returnIntent.putExtra("path", path);
			setResult(RESULT_OK, returnIntent);
			finish();

		} else {

			// The activity is not finished here, so the user can capture or pick again once the
			// dialog is dismissed.
			final Dialog alertDialog = new Dialog(this,R.style.CenterJustifyTheme);
			alertDialog.setTitle("Error");
			alertDialog.setContentView(R.layout.dialog_layout);
			TextView dialogTitle = (TextView) alertDialog.findViewById(R.id.dialogTitleTextView);
			dialogTitle.setVisibility(View.GONE);
			TextView dialogDesc = (TextView) alertDialog.findViewById(R.id.dialogDescTextView);
			dialogDesc.setText("File not supported.");
			Button okBtn = (Button) alertDialog.findViewById(R.id.dialogButtonOK);

			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		}
		
	}
	
	
	/**
	 * Runs the decode, scale and rotate work off the UI thread, and sets the activity's result
	 * from the cache path it leaves behind.
	 */
	static class ImageProcessingTask extends AsyncTask<Object, Object, Object> {

		ProgressDialog dialog;
		byte[] data;

		Context context;
		Activity activity;
		String path;
		private int mRotation;

		public ImageProcessingTask(byte[] data, Context context,Activity activity, String path, int rotation) {
			super();
			this.data = data;
			this.context = context;
			this.activity = activity;
			this.path = path;
			this.mRotation = rotation;
		}

		@Override
		public String toString() {
			return "ImageProcessingTask [data=" + Arrays.toString(data) + ", context=" + context + ", path="
					+ path +  "]";
		}

		protected void onPreExecute() {
		
			super.onPreExecute();
				try {
					// If showing the dialog fails, dialog stays null; the try in onPostExecute
					// covers the dismiss that follows.
					dialog = ProgressDialog.show(context, null,"Processing....");
				} catch (Exception e) {
					e.printStackTrace();
				}
		
		}

		@Override
		protected Object doInBackground(Object... params) {

			Bitmap image = null;
			try {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				image = BitmapFactory.decodeByteArray(data, 0, data.length,options);
				
				LogUtils.remoteLog(TAG, "picture taken at " + image.getWidth() + " x " + image.getHeight());
				
				// This replaces the path given to the constructor, so the result always points at
				// a new cache file.
				this.path = ((MyApplication) activity.getApplication()).appCacheDir + "/window_shopper_" + System.currentTimeMillis() + ".jpg";

				// Compress it to 100 quality and save.
				FileOutputStream out = new FileOutputStream(path);
				// The full-size JPEG is written first so ImageTools.decodeFile can reread it from
				// that file with 1024 and 768 as its arguments.
				image.compress(Bitmap.CompressFormat.JPEG, 100,out);
				out.close();

				// rotate on the basis of the capture rotation

				Matrix matrix = new Matrix();
				matrix.postRotate(mRotation);

				DisplayMetrics displayMetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				
				image = ImageTools.decodeFile(path, 1024, 768);
				LogUtils.remoteLog(TAG, "result " + image.getWidth() + "x" + image.getHeight());
	
				// Create a rotated copy of the scaled image.
				image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),image.getHeight(), matrix, true);

				LogUtils.remoteLog(TAG, "trnsf " + image.getWidth() + "x" + image.getHeight());
				
				// save
				
				out = new FileOutputStream(path);
				image.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// no picture to hand on
				this.path = null;
			} finally {
			
    		    // Any bitmap still held is recycled even after an exception.
    		    if(image!=null) {
    		    	image.recycle();
    		    }
    		    
    		    System.gc();
		    }

			// The return value is not used; onPostExecute reads the path field instead.
			return "";
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			try {
				// The try covers a dialog that was never shown, so the result is still set and the
				// activity finished.
				dialog.dismiss();

			} catch (Exception e) {
				
				e.printStackTrace();
			}
			

			Intent returnIntent = new Intent();
			returnIntent.putExtra("path", path);
			
			// The result carries the cache path that was rewritten in doInBackground. A failed
			// task answers as a cancelled capture.
			activity.setResult(path != null ? RESULT_OK : RESULT_CANCELED, returnIntent);
			activity.finish();

		}
	}


}
