/*
 * Stand-in for the Facebook sign-in and sharing SDK, which can't be had here. Authorizing
 * completes at once; a post is accepted and logged, and answers a new post id.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private boolean sessionValid;
	private int posts;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		sessionValid = true;
		listener.onComplete(new Bundle());
	}

	/**
	 * This does nothing here, while the SDK completes a pending sign-in from this result.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!sessionValid)
			throw new FacebookError("Not logged in");
		posts++;
		Log.i("Facebook", httpMethod + " " + graphPath + " \"" + parameters.getString("message") + "\" with "
				+ parameters.getByteArray("picture").length + " bytes of picture");
		return appId + "_" + posts;
	}
}
