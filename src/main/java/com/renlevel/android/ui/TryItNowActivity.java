/*
 * Runs the try-it-now flow. On first use it shows an instructions screen whose button records that
 * it was seen; later visits go straight to CameraPreviewActivity for a photo. The returned image
 * path is stored, and onResume then attaches TryItNowimageCaptureFragment, which calls back
 * showTryItNowFragment with the marked polygon to show TryItNowFragment. The nested
 * InputDialogFragment names the current result and saves it to the room gallery database, reading
 * the product and image from the static tryItNowFragment. The activity also implements the
 * wishlist fragments' contracts: it sends login details to the wishlist sync service and reports
 * the answer in toasts.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.WishlistBeanItem;
import com.renlevel.android.beans.WishlistRequestBean;
import com.renlevel.android.db.DataBaseManager;
import com.renlevel.android.io.ServiceRequestHelper;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class TryItNowActivity extends BaseActivity implements WishListFragment.Contract, WishListAccountDetailsFragment.Contract {
    /**
     * Request code for CameraPreviewActivity; onActivityResult keeps the activity open only for an
     * OK result under this code.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    public static float bitmapWidth;
    public static float bitmapHeight;
    public static float wideBitmapWidth;
    public static float wideBitmapHeight;
    /**
     * Holds the last polygon handed to showTryItNowFragment; TryItNowimageCaptureFragment reads it
     * in onCreateView to redraw the markers when its view is built again.
     */
    public Point[] PolygonPoints = null;
    public float[] PolygonfloatPoints = null;
    /**
     * Static so the nested InputDialogFragment can read the current product and image when saving;
     * it holds the fragment most recently created by showTryItNowFragment.
     */
    public static TryItNowFragment tryItNowFragment;
    public RelativeLayout navbar;
    private Uri mImageCaptureUri;
    /**
     * Set by onActivityResult after a successful capture and cleared by onResume, which runs after
     * it, so the capture fragment is attached once per photo rather than on every resume.
     */
    private Boolean isResumedFromActivity;
    private FrameLayout containerLayout;
    private SharedPreferences preferences;
    public AlertDialog optionsDisplayDialog;
    /**
     * Path of the captured image from CameraPreviewActivity, passed to both the capture fragment
     * and TryItNowFragment.
     */
    private String path = null;
    Activity activity = this;
    /**
     * Every activity result is passed to this client's authorizeCallback before the camera result
     * is handled.
     */
    public Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_try_it_now);
        isResumedFromActivity = false;
        containerLayout = (FrameLayout) findViewById(R.id.tryItNowContainer);
        navbar = (RelativeLayout) findViewById(R.id.navbar);
        preferences = getSharedPreferences(Prefs.name, MODE_PRIVATE);
        // The flag defaults to false, so with nothing stored the instructions background and
        // button are shown before the camera starts.
        boolean isInstructionsShown = preferences.getBoolean(Prefs.isTryItInstructionsShown, false);
        if (isInstructionsShown == false) {
            containerLayout.setBackgroundResource(R.drawable.img_windowinst_bg);
            final ImageView getStarted = (ImageView) findViewById(R.id.getStartedButton);
            getStarted.setVisibility(View.VISIBLE);
            setTitleText("Instructions");
            getStarted.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setTitleText("");
                    getStarted.setVisibility(View.GONE);
                    containerLayout.setBackgroundDrawable(null);
                    // The flag is written before the camera is launched, so the instructions
                    // appear only once even if the user backs out of the camera.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(Prefs.isTryItInstructionsShown, true);
                    editor.commit();
                    startActivityForResult(new Intent(TryItNowActivity.this, CameraPreviewActivity.class), PICK_FROM_CAMERA);
                }
            });
        } else {
            // Later visits skip the instructions and open the camera at once; the result comes
            // back in onActivityResult under PICK_FROM_CAMERA.
            startActivityForResult(new Intent(this, CameraPreviewActivity.class), PICK_FROM_CAMERA);
        }

    }

    public void showTryItNowFragment(Point[] touchPoints, int canvaswidth, int canvasheight, float[] touchfloatPoints) {
        // Kept on the activity so the capture fragment can restore these points if it is shown
        // again.
        PolygonPoints = touchPoints;
        // The fragment gets an empty title, the captured path, the canvas size and float points
        // from the caller, and is also stored in the static field that the save dialog reads.
        tryItNowFragment = new TryItNowFragment("", this.path, canvaswidth, canvasheight, touchfloatPoints);
        attachFragment(R.id.tryItNowContainer, tryItNowFragment, true, "2\" Wood");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isResumedFromActivity) {
            isResumedFromActivity = false;
            // The capture fragment is attached here because onResume is called after
            // onActivityResult, and the flag carries the new path across.
            attachFragment(R.id.tryItNowContainer, new TryItNowimageCaptureFragment("", path), false, R.string.empty);
        }
    }

    public void showSaveDialog(LinearLayout galleryImageLayout, String path) {
        // The dialog gets the gallery layout and image path; the path also goes into its arguments
        // so a re-created dialog still finds it.
        InputDialogFragment dialogFragment = new InputDialogFragment(this, galleryImageLayout, path);
        dialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any failure in the Facebook callback is only printed, so the camera result below is
        // still handled.
        try {
            facebook.authorizeCallback(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("facebook", "fb authorizeCallback is done");
        Log.d("TryItNowActivity", "onActivityResult");
        // A cancelled capture closes the activity, and the else branch below also finishes for any
        // other result or request code, so only an OK from the camera keeps it open.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
        if (resultCode == RESULT_OK && requestCode == PICK_FROM_CAMERA) {

            // CameraPreviewActivity is expected to return the saved image path under the extra key
            // path.
            path = data.getExtras().getString("path");
            Log.d("path", "path=" + path);
            Log.d("Checking", "path:=" + path);
            // onResume reads this flag and attaches the capture fragment with the new path.
            isResumedFromActivity = true;
        } else {
            finish();
        }
    }

    /**
     * Saves the bitmap as a full-quality JPEG named after the label in the application cache
     * directory and returns its absolute path, or null if any step throws. A label used twice
     * writes to the same file, since createNewFile leaves an existing file in place and
     * FileOutputStream truncates it.
     */
    public String getScreen(Bitmap b, String Label) {
        Log.d("Bitmap is", b + "");
        String storeDir = ((MyApplication) getApplication()).appCacheDir.getAbsolutePath();
        String path = storeDir + "/" + Label + ".jpg";
        File file = new File(path);
        Log.d("path", file.getAbsolutePath());
        try {
            file.createNewFile();
            FileOutputStream ostream = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            ostream.close();
            Log.d("Save Dialog", "saved");
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Try It Now", "try It now destroyed");
    }

    /**
     * Dialog that asks for a name, saves the current try-it-now result as a room gallery entry,
     * then plays a short animation of the saved image over the gallery.
     */
    public static class InputDialogFragment extends DialogFragment {
        Context context;
        LinearLayout galleryImageLayout;
        String path;

        /**
         * The platform needs a no-arg constructor to recreate the fragment. The path is kept in
         * the arguments, and the context and layout are taken from the activity again.
         */
        public InputDialogFragment() {

        }

        @SuppressLint("ValidFragment")
        public InputDialogFragment(Context context, LinearLayout galleryImageLayout, String path) {
            this.context = context;
            this.galleryImageLayout = galleryImageLayout;
            this.path = path;
            Bundle arguments = new Bundle();
            arguments.putString("path", path);
            setArguments(arguments);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            // Reading context and path here makes both constructors lead to the same state before
            // the dialog is built.
            context = getActivity();
            path = getArguments().getString("path");
            // A layout passed in is kept; otherwise the gallery wrapper is looked up in the
            // activity.
            if (galleryImageLayout == null)
                galleryImageLayout = (LinearLayout) getActivity().findViewById(R.id.tryItNowViewPagerWrapper);
            final Dialog dialog = new Dialog(context);
            // The built-in title view is hidden so only the custom layout shows.
            TextView title = ((TextView) dialog.findViewById(android.R.id.title));
            title.setVisibility(View.GONE);
            dialog.setContentView(R.layout.fragment_input_dialog);

            final EditText editTextFileName = (EditText) dialog.findViewById(R.id.inputDialogEditText);

            editTextFileName.postDelayed(new Runnable() {

                @Override
                public void run() {
                }
            }, 200);


            final Button ok = (Button) dialog.findViewById(R.id.inputDialogOkButton);
            // Starts disabled because the name field starts empty; the filter below enables it
            // once text is typed.
            ok.setEnabled(false);


            // Keeps the OK button disabled while the file name is empty
            InputFilter filter = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // OK is disabled when the edit leaves the field empty and enabled otherwise.
                    if (dest.length() - (dend - dstart) + (end - start) == 0) {
                        // For example, with dest "a" and a backspace, length 1 minus the replaced
                        // range 1 plus the inserted range 0 gives 0, so OK is disabled; typing "b"
                        // into an empty field gives 0 - 0 + 1 = 1 and enables it.
                        ok.setEnabled(false);
                    } else {
                        ok.setEnabled(true);
                    }
                    // Returning null accepts the edit unchanged, so the filter only watches the
                    // length and never alters the text.
                    return null;
                }
            };

            editTextFileName.setFilters(new InputFilter[]{filter});


            Button cancel = (Button) dialog.findViewById(R.id.inputDialogCancelButton);

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Cancel only closes the dialog; nothing is saved.
                    dialog.dismiss();
                }
            });


            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The entry combines the typed name, the saved image path, and the
                        // product, image id and image label currently shown by the static
                        // tryItNowFragment.
                        GenericDao genericDao = new GenericDao();
                        genericDao.name = editTextFileName.getText().toString();
                        genericDao.product_id = tryItNowFragment.getCurrentProductId();
                        genericDao.image_path = path;
                        genericDao.image_id = tryItNowFragment.getCurrentImageId();
                        genericDao.image_label = tryItNowFragment.getCurrentImageName();
                        // The timestamp is the current time minus five hours, formatted by a GMT
                        // formatter as month abbreviation, day and 12-hour time with AM/PM and no
                        // year; at 17:30 GMT the entry shows 12:30 PM.
                        DateFormat df = new SimpleDateFormat("MMM dd, hh:mm aa");
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        cal.add(Calendar.HOUR_OF_DAY, -5);
                        Date previousDate = cal.getTime();
                        String dateTime = df.format(previousDate);
                        genericDao.time = dateTime;
                        // The entry goes to insertOrUpdateRoomGalleryItem; any exception while
                        // building or storing it is only printed, and the gallery views below are
                        // still shown.
                        DataBaseManager dbManager = new DataBaseManager(getActivity());
                        dbManager.insertOrUpdateRoomGalleryItem(genericDao);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((TryItNowActivity) context).findViewById(R.id.tryItNowGallery).setVisibility(View.VISIBLE);
                    ((TryItNowActivity) context).findViewById(R.id.tryItNowGalleryHighLightImageView).setVisibility(View.VISIBLE);
                    ((TryItNowActivity) context).findViewById(R.id.tryItNowViewPagerTextView).setVisibility(View.VISIBLE);
                    ((TryItNowActivity) context).findViewById(R.id.optionsLayout).setVisibility(View.VISIBLE);
                    ((TryItNowActivity) context).findViewById(R.id.tryItNowSelectedGalleryImageView).setVisibility(View.VISIBLE);
                    final Animation saved_anomation = AnimationUtils.loadAnimation(context, R.anim.saved_anomation);
                    dialog.dismiss();
                    // A temporary ImageView showing the saved file is added to the parent of
                    // galleryImageLayout, which must be a FrameLayout for the cast.
                    final ImageView galleryImage = new ImageView(context);
                    galleryImage.setImageURI(Uri.fromFile(new File(path)));
                    ((FrameLayout) galleryImageLayout.getParent()).addView(galleryImage);

                    // fillAfter keeps the final animated state on screen until the end listener
                    // removes the view.
                    saved_anomation.setFillAfter(true);

                    saved_anomation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        // The temporary image is removed from its parent when the animation ends,
                        // so each save leaves no extra view behind.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((FrameLayout) galleryImage.getParent()).removeView(galleryImage);

                        }
                    });
                    galleryImage.startAnimation(saved_anomation);
                }
            });
            return dialog;


        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onLoginClicked(String email, String pswd) {
        Toast.makeText(this, "Submitting..", Toast.LENGTH_SHORT).show();
        // The request starts from the bean returned by createStaticBean; the form's email goes
        // into the customer email, and the password goes into the login field.
        final WishlistRequestBean wishlistRequestBean = WishlistRequestBean.createStaticBean();
        wishlistRequestBean.wishlist.customer.email = email;
        wishlistRequestBean.wishlist.customer.login = pswd;

        // The outcome is read from wishlist.authentication.authenticated in the JSON reply.
        ServiceRequestHelper.syncWishList(wishlistRequestBean, new ServiceRequestHelper.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    final String authenticatedCheck = new JSONObject(result).getJSONObject("wishlist").getJSONObject("authentication").getString("authenticated");
                    // Only the value yes, ignoring case and surrounding spaces, counts as success;
                    // any other value is reported as an incorrect password.
                    if (authenticatedCheck.trim().equalsIgnoreCase("yes")) {
                        Toast.makeText(TryItNowActivity.this, "success", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(TryItNowActivity.this, "Incorrect password", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Reached when the reply is not JSON or lacks the wishlist, authentication or
                    // authenticated key.
                    Toast.makeText(TryItNowActivity.this, "Invalid username", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // A service failure shows a generic failure message.
                Toast.makeText(TryItNowActivity.this, "failure", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSyncClk(ArrayList<WishlistBeanItem> wishlistBeanArr) {
        // Opens the account details form, whose login button calls back onLoginClicked.
        attachFragment(R.id.tryItNowContainer, new WishListAccountDetailsFragment(""), true, R.string.empty);

    }

}
