/*
 * Home screen that starts the intro animation only on first launch and records that in shared
 * preferences. In onCreate and again in onResume it checks whether the ROOMGALLERY and MY_SAMPLES
 * tables have rows, swaps each button between its full and empty image, and keeps the results in
 * two flags. onClick reads those flags to either explain the empty feature in a dialog or open its
 * activity. It also handles the phone, info and try-it buttons.
 */
package com.renlevel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.io.DataSyncTask;
import com.flurry.android.FlurryAgent;

public class BlindsActivity extends Activity {

    public static int poductPack = 1;
    private SharedPreferences preferences;
    DataSyncTask dataSyncTask;

    /**
     * Set from the row counts in onCreate and onResume and read by onClick. Both start false, so
     * if the first query fails, the table is treated as non-empty.
     */
    boolean isRoomGalleryEmpty;
    boolean isMySamplesEmpty;

    private SQLiteDatabase database;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        database = ((MyApplication) getApplication()).database;

        setContentView(R.layout.activity_home_layout);
        // Mode 0 is MODE_PRIVATE.
        preferences = getSharedPreferences(BaseActivity.Prefs.name, 0);

        boolean isAnimationShown = preferences.getBoolean(
                BaseActivity.Prefs.isAnimationShown, false);

        // The flag is committed right after startActivity, so the animation is not shown again
        // even if the user leaves it early.
        if (!isAnimationShown) {
            Intent intent = new Intent(this, IntroAnimActivity.class);
            startActivity(intent);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(BaseActivity.Prefs.isAnimationShown, true);
            editor.commit();
        }

        dataSyncTask = new DataSyncTask(BlindsActivity.this);
        Cursor cursor = null;
        try {
            // Only the row count matters; the selected columns are never read.
            cursor = database.query("ROOMGALLERY", new String[] { "PRODUCT_ID", "IMAGE_PATH",
                    "IMAGE_NAME" }, null, null, null, null, null);

            // A null cursor and zero rows both count as empty.
            if (cursor != null && cursor.getCount() != 0) {
                isRoomGalleryEmpty = false;
                ((ImageView) findViewById(R.id.roomGallery))
                        .setImageResource(R.drawable.btn_roomgallery);
            } else {
                isRoomGalleryEmpty = true;
                ((ImageView) findViewById(R.id.roomGallery))
                        .setImageResource(R.drawable.btn_roomgallery_empty);
            }
            // The first cursor is closed here because the variable is reused; the finally block
            // closes only the cursor it holds last.
            cursor.close();
            cursor = null;
            cursor = database.query("MY_SAMPLES", new String[] { "PRODUCT_ID", "IMAGE_PATH",
                    "IMAGE_NAME" }, null, null, null, null, null);

            if (cursor != null && cursor.getCount() != 0) {
                isMySamplesEmpty = false;
                ((ImageView) findViewById(R.id.orderSamples))
                        .setImageResource(R.drawable.btn_samplepack);
            } else {
                isMySamplesEmpty = true;
                ((ImageView) findViewById(R.id.orderSamples))
                        .setImageResource(R.drawable.btn_samplepack_empty);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Dispatches on the clicked view's id; ids not listed are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.phone:

            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            // The number shown here and the tel: URI used for the call are written separately, so
            // they must change together.
            ab.setMessage("(555)010-0199");
            ab.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {

                        // ACTION_CALL places the call without showing the dialer; only
                        // ActivityNotFoundException is caught, and it is ignored.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:5550100199"));
                        startActivity(callIntent);

                    } catch (ActivityNotFoundException e) {

                    }
                }
            });
            ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertPhone = ab.show();
            // The message view exists only once the dialog is shown, so centering happens after
            // show.
            TextView messageText = (TextView) alertPhone.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);

            // Logged when the dialog opens, whether or not Call is pressed.
            FlurryAgent.logEvent("BlindsNumbersCalled");
            break;
        case R.id.info:

            Intent blindsIntent = new Intent(getApplication(), BlindsInformationActivity.class);
            startActivity(blindsIntent);

            break;
        case R.id.tryItNow:
            Intent tryItNowIntent = new Intent(this, TryItNowActivity.class);
            startActivity(tryItNowIntent);
            FlurryAgent.logEvent("VIRBrowsing");

            break;
        case R.id.roomGallery:

            // With no saved images, a dialog with its title hidden explains how to add some;
            // otherwise the gallery opens.
            if (isRoomGalleryEmpty) {
                // Declared final so the OK listener can dismiss it.
                final Dialog alertDialog = new Dialog(this, R.style.CenterJustifyThemeNoTitle);
                alertDialog.setContentView(R.layout.dialog_layout);

                TextView titleTextView = (TextView) alertDialog
                        .findViewById(R.id.dialogTitleTextView);
                titleTextView.setVisibility(View.GONE);

                TextView descTextView = (TextView) alertDialog.findViewById(R.id.dialogDescTextView);
                descTextView
                        .setText("There are no images in your gallery yet. Save room images to your gallery through the Windows Shopper feature.");

                Button okButton = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                Intent roomgalleryIntent = new Intent(this, RoomGalleryActivity.class);
                startActivity(roomgalleryIntent);
            }
            break;
        case R.id.orderSamples:
            // Same pattern as the gallery button, driven by the MY_SAMPLES check.
            if (isMySamplesEmpty) {
                final Dialog alertDialog = new Dialog(this, R.style.CenterJustifyThemeNoTitle);
                alertDialog.setContentView(R.layout.dialog_layout);
                TextView titleTextView = (TextView) alertDialog
                        .findViewById(R.id.dialogTitleTextView);
                titleTextView.setVisibility(View.GONE);

                TextView descTextView = (TextView) alertDialog.findViewById(R.id.dialogDescTextView);

                descTextView
                        .setText("No samples have been added yet. Add samples through the Room Gallery or Windows Shopper feature.");
                Button okButton = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();

            } else {
                Intent samplesIntent = new Intent(this, SamplesActivity.class);
                startActivity(samplesIntent);
            }
            break;
        }
    }

    /**
     * Repeats the checks from onCreate so the images and flags reflect rows added while another
     * screen was in front. On first start this runs right after onCreate, so both tables are
     * queried twice.
     */
    @Override
    protected void onResume() {

        super.onResume();
        Cursor cursor = null;
        try {
            cursor = database.query("ROOMGALLERY", new String[] { "PRODUCT_ID", "IMAGE_PATH",
                    "IMAGE_NAME" }, null, null, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                isRoomGalleryEmpty = false;
                ((ImageView) findViewById(R.id.roomGallery))
                        .setImageResource(R.drawable.btn_roomgallery);
            } else {
                isRoomGalleryEmpty = true;
                ((ImageView) findViewById(R.id.roomGallery))
                        .setImageResource(R.drawable.btn_roomgallery_empty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        cursor = null;
        try {
            cursor = database.query("MY_SAMPLES", new String[] { "PRODUCT_ID", "IMAGE_PATH",
                    "IMAGE_NAME" }, null, null, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                isMySamplesEmpty = false;
                ((ImageView) findViewById(R.id.orderSamples))
                        .setImageResource(R.drawable.btn_samplepack);
            } else {
                isMySamplesEmpty = true;
                ((ImageView) findViewById(R.id.orderSamples))
                        .setImageResource(R.drawable.btn_samplepack_empty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {

        // Clears DataSyncTask's static isActivityAlive flag before the default handling finishes
        // the activity; other ways of leaving the screen do not touch it.
        DataSyncTask.isActivityAlive = false;
        super.onBackPressed();
    }

}
