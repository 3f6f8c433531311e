package com.renlevel.android.util;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Logs the user in to Facebook and posts pictures with a message.
 */
public class FacebookHelper {

	private static final String[] PERMISSIONS = { "publish_stream" };

	public interface FacebookHelperListener extends Facebook.DialogListener {
		/**
		 * Called instead of the dialog callbacks when the session is already valid.
		 */
		void onSynchronousLogin();
	}

	private Activity activity;
	private Facebook facebook;

	public FacebookHelper(Activity activity, Facebook facebook) {
		this.activity = activity;
		this.facebook = facebook;
	}

	public void login(FacebookHelperListener listener) {
		// A valid session skips the login dialog and reports through onSynchronousLogin instead.
		if (facebook.isSessionValid())
			listener.onSynchronousLogin();
		else
			facebook.authorize(activity, PERMISSIONS, listener);
	}

	/**
	 * Posts the picture at imagePath with the message to the user's photos.
	 */
	public void updsteStatement(String message, String imagePath, Facebook.DialogListener listener) {
		try {
			File file = new File(imagePath);
			byte[] picture = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				// A single read may return fewer bytes than asked for, so reading continues until
				// the buffer is full.
				while (read < picture.length)
					read += in.read(picture, read, picture.length - read);
			} finally {
				in.close();
			}
			Bundle params = new Bundle();
			params.putString("message", message);
			params.putByteArray("picture", picture);
			Bundle values = new Bundle();
			// The request blocks the calling thread until the reply comes, and the raw reply is
			// handed on under "id".
			values.putString("id", facebook.request("me/photos", params, "POST"));
			listener.onComplete(values);
		} catch (IOException e) {
			// Read failures reach the listener as a Facebook error, so callers handle one error
			// path.
			listener.onFacebookError(new FacebookError(e.getMessage()));
		}
	}
}
