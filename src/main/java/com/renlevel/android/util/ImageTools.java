package com.renlevel.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.renlevel.android.ui.TryItNowActivity;

public class ImageTools {

	/**
	 * The image sampled down by powers of two until it fits maxWidth x maxHeight; null when there
	 * is no image at the path.
	 */
	public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A size of zero or less means the path holds no image it can decode.
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sampleSize = 1;
		// For example, 3000 x 2000 into 800 x 600: a size of 2 still gives 1500 x 1000, which is
		// too big, and 4 gives 750 x 500, so the sample size is 4.
		while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight)
			sampleSize *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The photo scaled to the frame's width and centred in a width x height frame.
	 */
	public static Bitmap resizeBitmapToSize(String path, int width, int height) {
		// The path must hold an image, since the result is used without a null check. Twice the
		// frame height is allowed so tall photos keep their detail once scaled to the width.
		Bitmap photo = decodeFile(path, width, height * 2);
		Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// For example, a 400 x 600 photo in a 200 x 200 frame scales to 200 x 300 and top is -50,
		// so the extra height is cut off evenly at top and bottom.
		int scaledHeight = photo.getHeight() * width / photo.getWidth();
		int top = (height - scaledHeight) / 2;
		new Canvas(frame).drawBitmap(photo, null, new Rect(0, top, width, top + scaledHeight), null);
		photo.recycle();
		return frame;
	}

	/**
	 * The same, and records the frame and the scaled photo sizes that TryItNowFragment uses to
	 * place the blind on the full-size picture.
	 */
	public static Bitmap resizeBitmapToSize(Context context, String path, int width, int height) {
		Bitmap frame = resizeBitmapToSize(path, width, height);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// These are static fields, so they hold the sizes from the most recent call.
		TryItNowActivity.wideBitmapWidth = width;
		TryItNowActivity.wideBitmapHeight = height;
		TryItNowActivity.bitmapWidth = width;
		// The full photo's height at frame width, kept as a float: 3000 x 2000 at width 600 gives
		// 400.
		TryItNowActivity.bitmapHeight = (float) options.outHeight * width / options.outWidth;
		return frame;
	}
}
