/*
 * Replacement for the missing part of the image-loading library whose BitmapCache interface the
 * project holds: loads the image a Uri names (a file, or an http address) and sets it on the view.
 */
package android.httpimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class HttpImageManager {

	public static class LoadRequest {
		final Uri uri;
		final ImageView imageView;

		public LoadRequest(Uri uri, ImageView imageView) {
			this.uri = uri;
			this.imageView = imageView;
		}
	}

	public Bitmap loadImage(LoadRequest request) {
		Bitmap bitmap = null;
		String scheme = request.uri.getScheme();
		try {
			if ("http".equals(scheme) || "https".equals(scheme)) {
				InputStream in = new URL(request.uri.toString()).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} else if (request.uri.getPath() != null && request.uri.getPath().length() > 0) {
				bitmap = BitmapFactory.decodeFile(request.uri.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap != null && request.imageView != null)
			request.imageView.setImageBitmap(bitmap);
		return bitmap;
	}
}
