/*
 * Hosts the room gallery screen and the wish-list sync flow in one fragment container. On first
 * launch it shows an instruction overlay until tapped and records that in shared preferences;
 * after that it attaches the samples fragment directly. onSyncClk opens the account-details
 * fragment, whose login reaches onLoginClicked. That method hashes the password and sends the sync
 * request, and responseListener shows the outcome. Those two share emailActivity,
 * passwordActivity, progressDialog and fragmentName, so onLoginClicked must run before either
 * callback. The class also reads products from the database and shares a product through Facebook
 * or an email chooser.
 */
package com.renlevel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.WishlistBeanItem;
import com.renlevel.android.beans.WishlistRequestBean;
import com.renlevel.android.io.ServiceRequestHelper;
import com.renlevel.android.util.FacebookHelper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * This activity consists of attach fragments on it.
 * 
 */
public class RoomGalleryActivity extends BaseActivity implements
		WishListAccountDetailsFragment.Contract, WishListFragment.Contract {

	/**
	 * Items sent with each sync request, and the source of the analytics details logged on
	 * success.
	 */
	public ArrayList<WishlistBeanItem> wishListItems = new ArrayList<WishlistBeanItem>();

	public ArrayList<ProductDao> products;
	public static ArrayList<WishlistBeanItem> samples = new ArrayList<WishlistBeanItem>();
	private String emailActivity;
	private String passwordActivity;
	private ProgressDialog progressDialog;
	Activity thisActivity;
	/**
	 * Used only to finish Facebook authorization in onActivityResult; the share dialog builds its
	 * own instance.
	 */
	public Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private FrameLayout containerLayout;
	private SharedPreferences preferences;
	WishlistRequestBean wishlistRequestBean;
	public ArrayList<GenericDao> items = new ArrayList<GenericDao>();
	/**
	 * Compared in onLoginClicked and in the success OK handler; the handler requires it to be
	 * non-null once a sync succeeds.
	 */
	public String fragmentName=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		this.setContentView(R.layout.activity_room_gallery);

		containerLayout = (FrameLayout) findViewById(R.id.roomContainerLayout);
		preferences = getSharedPreferences(Prefs.name, MODE_PRIVATE);
		// The flag is written only by the overlay's tap handler, so the overlay keeps returning
		// until it is dismissed once.
		boolean isInstructionsShown = preferences.getBoolean(Prefs.isRoomGalleryInstrucionsShown, false);
		if (!isInstructionsShown) {
			containerLayout.setBackgroundResource(R.drawable.img__r_gbg);
			final ImageView nextImageView = (ImageView) findViewById(R.id.nextImageView);
			nextImageView.setVisibility(View.VISIBLE);
			nextImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nextImageView.setVisibility(View.GONE);
					containerLayout.setBackgroundDrawable(null);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(Prefs.isRoomGalleryInstrucionsShown, true);
					editor.commit();
					// Both branches attach the same fragment; in the first-run branch this waits
					// for the tap that hides the overlay.
					attachFragment(R.id.roomContainerLayout,
							new ConfirmSamplesFragment(getResources().getString(R.string.my_room_gallery), false,null,0),
							false, R.string.my_room_gallery);
				}
			});
		} else {
			attachFragment(R.id.roomContainerLayout,
					new ConfirmSamplesFragment(getResources().getString(R.string.my_room_gallery), false,null,0),
					false, R.string.my_room_gallery);
		}
	}

	@SuppressWarnings("unused")
	public ArrayList<ProductDao> getProductsFromDB(int id) {

		ArrayList<ProductDao> products = new ArrayList<ProductDao>();
		Cursor productsCursor = null;
		try {
			// The id is passed as a string selection argument, so 7 becomes "7".
			productsCursor = database.query(
					"PRODUCTS",
					new String[] {"PRODUCT_ID","PRODUCT_NAME","DESCRIPTION","DEFAULT_PRICE"},
					"PRODUCT_ID=?", new String[] { "" + id }, null, null, null);
			// moveToFirst on an empty cursor leaves it after the last row, which the check below
			// uses to skip the loop.
			productsCursor.moveToFirst();
			if (!productsCursor.isAfterLast()) {
				do {
					// This query has no selection, so every product gets a cursor over the whole
					// PRODUCTIMAGES table; it is closed each pass, after fromCursors has read it.
					Cursor productImagesCursor = database.query("PRODUCTIMAGES",
							new String[] { "IMAGE_ID", "PRODUCT_ID", "LABLE" },
							null, null, null, null, null);
					products.add(ProductDao.fromCursors(productsCursor,
							productImagesCursor));
					productImagesCursor.close();
				} while (productsCursor.moveToNext());
			}
		} finally {
			// Closed in finally so the product cursor is released even when a query or fromCursors
			// throws.
			if (productsCursor != null)
				productsCursor.close();
		}
		return products;
	}

	/**
	 * This method shows the dialog with send options like email and face book
	 * 
	 */
	public void showShareDialog(final ProductDao productDao) {
		// Item index 0 posts to Facebook with the shared product image path, and index 1 hands the
		// chosen product to sendEmail.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle("Sharing Options")
				.setItems(new CharSequence[] { "Share via Facebook",
						"Share via Email" }, new DialogInterface.OnClickListener() {
					// These are created when the dialog is built, before any item is picked.
					Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
					FacebookHelper fbhelper = new FacebookHelper(
							RoomGalleryActivity.this, facebook);

					@SuppressWarnings("static-access")
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							String path = ProductDao.imagePath;
							fbhelper.updsteStatement("Test Window Shopper", path,
									new Facebook.DialogListener() {

										@Override
										public void onFacebookError(
												FacebookError e) {
										}

										@Override
										public void onError(DialogError e) {
										}

										@Override
										public void onComplete(Bundle values) {

										}

										@Override
										public void onCancel() {
										}
									});
							break;
						case 1:
							sendEmail(productDao);
							break;
						}
					}
				}).create();
		alert.show();
	}

	/**
	 * This method shows the email options
	 * 
	 */
	public void sendEmail(ProductDao productDao) {

		// Sends a plain-text body plus the image at ProductDao.imagePath through any app that
		// accepts a JPEG share; the folder is built only for the log line.
		String emailBody = getEmailBody(productDao);

		String sub = "Custom Blinds Created with The Window Shopper";
		String path = ProductDao.imagePath;
		File folder = new File(Environment.getExternalStorageDirectory(),
				getString(getApplicationInfo().labelRes));
		File f = new File(path);
		Log.d("dir", folder.getAbsolutePath());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_TEXT, emailBody);
		intent.putExtra(Intent.EXTRA_SUBJECT, sub);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

		// The chooser lets the user pick the receiving app each time.
		startActivity(Intent.createChooser(intent, "Share via:"));
	}

	public String getEmailBody(ProductDao productDao) {
		String emailBody = "";
		// Dimensions are a fixed string, whatever the product.
		emailBody += "<p>Product Name:\t" + productDao.name
				+ "<br/>Description:\t" + productDao.description
				+ "<br/>Dimensions:\t" + "36\"X60\""
				+ "<br/>Price:\t" + productDao.defaultPrice;

		// Html.fromHtml turns the markup into plain text, so the br tags become line breaks; a
		// product named Roller priced 49 yields lines starting "Product Name:", "Description:",
		// "Dimensions:" and "Price:".
		return Html.fromHtml(emailBody).toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the Facebook SDK so a pending authorization started with this
		// facebook instance can finish.
		facebook.authorizeCallback(requestCode, resultCode, data);
		Log.d("facebook", "fb authorizeCallback is done");
	}

	/**
	 * A helper call back to receive login callback.
	 */
	public void onLoginClicked(String emailId, String password) {

		emailActivity = emailId;
		// the wish list passes the remembered login, which is stored as its md5 already
		passwordActivity = "WishListFragment".equals(fragmentName) ? password : md5(password);
		// Cancelable, so the user can dismiss the spinner; a late response still calls dismiss on
		// it and opens the result dialog.
		progressDialog = ProgressDialog.show(this, null, "Syncing...");
		progressDialog.setCancelable(true);
		 // The hashed password goes into the request, and the same value is later saved to
		 // preferences on success.
		 wishlistRequestBean = WishlistRequestBean.createBeanFrom(emailId, passwordActivity, wishListItems);
		ServiceRequestHelper.syncWishList(wishlistRequestBean, responseListener);
	}

	ServiceRequestHelper.ResponseListener responseListener = new ServiceRequestHelper.ResponseListener() {

		@Override
		public void onSuccess(String result) {
			// Each response resets flag so a failed login after an earlier success does not save
			// credentials.
			progressDialog.dismiss();
			flag = false;
			final Dialog alertDialog = new Dialog(thisActivity,R.style.CenterJustifyTheme);
			alertDialog.setContentView(R.layout.dialog_layout);
			try {
				JSONObject response = new JSONObject(result);
				// Expects a wishlist object holding an authentication object; a missing key or bad
				// JSON lands in the catch below and shows the exception message.
				JSONObject authentication = response.getJSONObject("wishlist").getJSONObject("authentication");
				String authenticated = authentication.getString("authenticated");
				// Trimmed and case-insensitive, so " YES " also counts as authenticated.
				if (authenticated.trim().equalsIgnoreCase("yes")) {
					HashMap<String, String> flurryDetails = new HashMap<String, String>();
					// Each pass overwrites the same three keys, so the logged event carries the
					// last item's values, and an empty list logs an empty map.
					for(int i=0; i<wishListItems.size(); i++){
						flurryDetails.put("Product Name", wishListItems.get(i).productDao.name);
						flurryDetails.put("Image Name", "" + wishListItems.get(i).currentColor);
						flurryDetails.put("Quantity", "" + wishListItems.get(i).quantity);
					}
					FlurryAgent.logEvent("WishlistCreated",flurryDetails);
					((TextView) alertDialog.findViewById(R.id.dialogTitleTextView)).setText("Success");
					((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText("Sync completed successfully.");
					flag = true;
				} else {
					((TextView) alertDialog.findViewById(R.id.dialogTitleTextView)).setText("Error");
					// This one server message gets a longer wording; any other message is shown as
					// sent.
					if(authentication.getString("message").equals("Password does not match.")){
					((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText("The entered password does not match the previously registered password.");
					} else{
						((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText(authentication.getString("message"));
					}
					
				}
			} catch (Exception e) {
				((TextView) alertDialog.findViewById(R.id.dialogTitleTextView)).setText("Error");
				((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText(e.getMessage());
			}
			alertDialog.findViewById(R.id.dialogButtonOK)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							// Credentials are written only after the user acknowledges a
							// successful sync, and the account-details fragment is popped only
							// when it made the request.
							if (flag) {
								preferences = getSharedPreferences(
										Prefs.name, MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString(Prefs.EmailId, emailActivity);
								editor.putString(Prefs.Password, passwordActivity);
								editor.commit();
								if(fragmentName.equals("WishListAccountDetailsFragment"))
								getSupportFragmentManager().popBackStack();
							}
						}
					});
			alertDialog.show();
		}
		// Shared between onSuccess and its OK handler, which runs later when the dialog button is
		// tapped.
		boolean flag = false;

		@Override
		public void onFailure(Exception e) {
			// A transport failure shows a generic message; no credentials are saved.
			progressDialog.dismiss();
			final Dialog alertDialog = new Dialog(thisActivity,
					R.style.CenterJustifyTheme);
			alertDialog.setContentView(R.layout.dialog_layout);
			((TextView) alertDialog.findViewById(R.id.dialogTitleTextView))
					.setText("Failure");
			((TextView) alertDialog.findViewById(R.id.dialogDescTextView))
					.setText("Unable to sync your wish list now. Please try after some time.");
			alertDialog.findViewById(R.id.dialogButtonOK)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
			alertDialog.show();
		}
	};

	@Override
	public void onSyncClk(ArrayList<WishlistBeanItem> samples) {
		attachFragment(R.id.roomContainerLayout,
				new WishListAccountDetailsFragment(""), true, R.string.empty);
	}

	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as lowercase hex, 32
	 * characters for the 16-byte digest; a null s throws.
	 */
	public final static String md5(final String s) {
		final String MD5 = "MD5";
		String hashString = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit bytes, so 0x0A becomes "0a" rather than "a", keeping each byte
				// two characters wide.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			hashString = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hashString;
	}

}
