/*
 * Shows the captured photo, decoded for the screen size, as the background of a PolygonView where
 * the user places markers. When the bottom button is pressed, it passes those markers to
 * TryItNowActivity.showTryItNowFragment. On first use an instructions image covers the view until
 * it is tapped or five seconds pass; either way the polygon view and button appear, and a stored
 * flag makes later visits skip the instructions. The image path survives re-creation through the
 * saved instance state, and the decoded bitmap is recycled when the view is destroyed.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renlevel.android.R;
import com.renlevel.android.ui.widget.PolygonView;
import com.renlevel.android.util.ImageTools;
import com.flurry.android.FlurryAgent;

public class TryItNowimageCaptureFragment extends BaseFragment {

    private static final String TAG = "Vw";
    /**
     * Fixed canvas size, 200 by 200, handed to showTryItNowFragment as the canvas width and
     * height; the measured view size is only logged.
     */
    private int width = 200;
    private int height = 200;
    private String path;
    /**
     * Filled in onAttach with the display metrics, whose pixel width and height onCreateView uses
     * as the target size for decoding the image.
     */
    private DisplayMetrics displayMetrics;
    private ImageView instructionsImageView;
    private PolygonView polygonView;
    private Button bottomButton;
    private SharedPreferences preferences;

    /**
     * Tapping the instructions does the same switch as the five-second timer and writes the same
     * flag, so whichever comes first shows the markers and the other only repeats it.
     */
    private View.OnClickListener instructionsImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            instructionsImageView.setVisibility(View.GONE);
            polygonView.setVisibility(View.VISIBLE);
            bottomButton.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(BaseActivity.Prefs.isImageManipulationsShown, true);
            editor.commit();
        }
    };

    @SuppressLint("ValidFragment")
    public TryItNowimageCaptureFragment(String titleTag, String path) {
        super(titleTag);
        this.path = path;
    }

    public TryItNowimageCaptureFragment() {
        super("");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment re-created by the platform has no path from a constructor, so the saved one
        // is restored here.
        if (savedInstanceState != null)
            path = savedInstanceState.getString("path");
        ((TryItNowActivity) getActivity()).navbar.setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.fragment_tryitnow_image_resize, container, false);
        preferences = getActivity().getSharedPreferences(BaseActivity.Prefs.name, Context.MODE_PRIVATE);
        boolean isImageManipulationsShown = preferences.getBoolean(BaseActivity.Prefs.isImageManipulationsShown, false);
        instructionsImageView = (ImageView) view.findViewById(R.id.tryItNowFragmentInstructionImage);
        instructionsImageView.setOnClickListener(instructionsImageClickListener);
        bottomButton = (Button) view.findViewById(R.id.bottomButton);
        bottomButton.setOnClickListener(bottomButtonOnClickListener);
        polygonView = (PolygonView) view.findViewById(R.id.polygonView);
        // Points from an earlier showTryItNowFragment call are restored, so returning to this
        // screen keeps the previous markers.
        Point[] points = ((TryItNowActivity) getActivity()).PolygonPoints;
        if (points != null)
            polygonView.setPoints(points);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.tryItNowFragmentrelativeLayout);
        // The image is decoded through ImageTools for the display's pixel size before it becomes
        // the polygon view's background.
        Bitmap bitmap = ImageTools.resizeBitmapToSize(getActivity(), path, displayMetrics.widthPixels, displayMetrics.heightPixels);
        polygonView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        if (isImageManipulationsShown == false) {
            instructionsImageView.setVisibility(View.VISIBLE);
            bottomButton.setVisibility(View.GONE);
            polygonView.setVisibility(View.GONE);
            // Hide the instructions automatically after five seconds
            new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    instructionsImageView.setVisibility(View.GONE);
                    polygonView.setVisibility(View.VISIBLE);
                    bottomButton.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(BaseActivity.Prefs.isImageManipulationsShown, true);
                    editor.commit();
                }
            }.start();
        } else {
            instructionsImageView.setVisibility(View.GONE);
            polygonView.setVisibility(View.VISIBLE);
            bottomButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    @Override
    public void onDestroyView() {
        // The background bitmap is recycled so its memory is released now, since each new view
        // decodes a fresh bitmap; it must not be drawn again afterwards.
        if (polygonView != null && polygonView.getBackground() != null) {
            Bitmap bitmap = ((BitmapDrawable) polygonView.getBackground()).getBitmap();
            if (bitmap != null)
                bitmap.recycle();
            System.gc();
        }
        super.onDestroyView();
    }

    View.OnClickListener bottomButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The measured size is read only for the log line below.
            float viewWidth = polygonView.getWidth();
            float viewHeight = polygonView.getHeight();
            Log.d(TAG, "viewWidth " + viewWidth + " viewHeight" + viewHeight);
            ((TryItNowActivity) getActivity()).showTryItNowFragment(polygonView.getArrayofPoints(), width, height, polygonView.getFloatArrayofPoints());
            FlurryAgent.logEvent("MarkersSet");
        }
    };
}
