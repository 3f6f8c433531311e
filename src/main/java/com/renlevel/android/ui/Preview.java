/*
 * Surface view that shows the camera preview once both a camera and a surface exist, in whichever
 * order they arrive. setCamera and the surface callbacks share mCamera and hasSurface, and
 * whichever comes second starts the preview. Destroying the surface or replacing the camera stops
 * it.
 */
package com.renlevel.android.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview on a surface.
 */
@SuppressWarnings("deprecation")
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	/**
	 * True between surfaceCreated and surfaceDestroyed; setCamera only starts the preview while it
	 * holds.
	 */
	private boolean hasSurface;

	public Preview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * Starts the preview on the given camera; null stops it and drops the camera.
	 */
	public void setCamera(Camera camera) {
		if (mCamera != null)
			mCamera.stopPreview();
		mCamera = camera;
		if (hasSurface)
			startPreview(getHolder());
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}
}
