/*
 * Plays a timed intro over five images and then closes itself. onCreate builds every animation up
 * front and starts them all at once, so their start offsets alone set the order. The fifth image
 * fades out from 1 s to 3 s. The first three images slide and tilt in at 3 s, 4 s and 5 s. The
 * fourth image fades in from 6 s to 8 s, and the end of that fade posts a finish 2 s later, so the
 * screen closes about 10 s after launch.
 */
package com.renlevel.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.renlevel.android.R;

public class IntroAnimActivity extends Activity {

	ImageView iv1, iv2, iv3, iv4, iv5;
	RotateAnimation rotAnimation1, rotAnimation2, rotAnimation3;
	TranslateAnimation tranAnimation1, tranAnimation2, tranAnimation3;
	AnimationSet animSetiv1, animSetiv2, animSetiv3;
	AlphaAnimation alphaAnimation, alphaAnimation1;
	Activity thisActivity;
	/**
	 * Created in onCreate on the main thread, so the delayed finish posted through it runs on the
	 * UI thread.
	 */
	private Handler handlerTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thisActivity = this;
		handlerTimer = new Handler();

		setContentView(R.layout.activity_intro_anim);

		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

		iv1 = (ImageView) findViewById(R.id.imageView1);
		iv2 = (ImageView) findViewById(R.id.imageView2);
		iv3 = (ImageView) findViewById(R.id.imageView3);
		iv4 = (ImageView) findViewById(R.id.imageView4);
		iv5 = (ImageView) findViewById(R.id.imageView5);

		// Full to zero opacity over 2000 ms after a 1000 ms offset, so it runs from 1 s to 3 s;
		// with fill-after off, the faded state is not kept once it ends.
		alphaAnimation1 = new AlphaAnimation(1.00f, 0.00f);
		alphaAnimation1.setDuration(2000);
		alphaAnimation1.setStartOffset(1000);
		alphaAnimation1.setFillAfter(false);
		// listener is set by a field initializer, so it is already assigned when onCreate runs,
		// even though it is declared further down.
		alphaAnimation1.setAnimationListener(listener);

		iv5.setVisibility(View.INVISIBLE);

		// The last step of the sequence: with fill-after it stays opaque after 8 s, and its end
		// triggers the closing timer.
		alphaAnimation = new AlphaAnimation(0.f, 1.f);
		alphaAnimation.setDuration(2000);
		alphaAnimation.setStartOffset(6000);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				// close the intro shortly after the last fade-in ends
				handlerTimer.postDelayed(new Runnable() {

					@Override
					public void run() {
						thisActivity.finish();

					}
				}, 2000);
				
			}
		});

		rotAnimation1 = new RotateAnimation(0f, -30f);
		rotAnimation1.setDuration(500);
		 // Values are fractions of the parent: X moves from a full parent width to the right to
		 // half the width, and Y from 0.3 of the parent height above to 0.3 below the view's
		 // laid-out spot.
		 tranAnimation1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.5f,
		 TranslateAnimation.RELATIVE_TO_PARENT, -0.3f , TranslateAnimation.RELATIVE_TO_PARENT, 0.3f);
		tranAnimation1.setDuration(1000);
		
		// The duration and fill-after set on the set are pushed down to both children, so the
		// rotation also runs 1000 ms; the start offset applies to the set as a whole.
		animSetiv1 = new AnimationSet(true);
		animSetiv1.addAnimation(rotAnimation1);
		animSetiv1.addAnimation(tranAnimation1);
		animSetiv1.setDuration(1000);
		animSetiv1.setStartOffset(3000);
		animSetiv1.setFillAfter(true);
		animSetiv1.setFillEnabled(true);
		animSetiv1.setRepeatCount(1);

		// Same pattern one second later, tilting 20 degrees clockwise and entering from 0.2 of the
		// parent width to the left.
		rotAnimation2 = new RotateAnimation(0f, 20f);
		rotAnimation2.setDuration(500);
		 tranAnimation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -.2f, TranslateAnimation.RELATIVE_TO_PARENT, 0.5f,
		 TranslateAnimation.RELATIVE_TO_PARENT, -0.3f , TranslateAnimation.RELATIVE_TO_PARENT, 0.3f);
		tranAnimation2.setDuration(1000);
		
		animSetiv2 = new AnimationSet(true);
		animSetiv2.addAnimation(rotAnimation2);
		animSetiv2.addAnimation(tranAnimation2);
		animSetiv2.setFillEnabled(true);
		animSetiv2.setDuration(1000);
		animSetiv2.setFillAfter(true);
		animSetiv2.setRepeatCount(1);
		animSetiv2.setStartOffset(4000);

		rotAnimation3 = new RotateAnimation(0f, 10f);
		rotAnimation3.setDuration(500);
		 tranAnimation3 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.65f,
		 TranslateAnimation.RELATIVE_TO_PARENT, 0 , TranslateAnimation.RELATIVE_TO_PARENT, 0.25f);
		tranAnimation3.setDuration(1000);

		animSetiv3 = new AnimationSet(true);
		animSetiv3.addAnimation(rotAnimation3);
		animSetiv3.addAnimation(tranAnimation3);
		animSetiv3.setDuration(1000);
		animSetiv3.setFillAfter(true);
		animSetiv3.setRepeatCount(1);
		animSetiv3.setStartOffset(5000);

		iv5.startAnimation(alphaAnimation1);
		iv1.startAnimation(animSetiv1);
		iv2.startAnimation(animSetiv2);
		iv3.startAnimation(animSetiv3);
		iv4.startAnimation(alphaAnimation);
	}

	/**
	 * Logging-only listener, attached to the fifth image's fade-out; each callback writes under
	 * the Status tag.
	 */
	Animation.AnimationListener listener = new Animation.AnimationListener() {

		public void onAnimationStart(Animation animation) {
			Log.d("Status", animation.toString() + " Animation Started");
		}

		public void onAnimationRepeat(Animation animation) {
			Log.d("Status", "First Animation Repeated");
		}

		public void onAnimationEnd(Animation animation) {
			Log.d("Status", animation.toString() + " Animation Completed");
		}
	};
}
