/*
 * Shows a room photo with one product image warped in perspective onto a four-corner polygon, lets
 * the user page between products and pick a colour, and then save, share or sample that
 * combination. Products and their image ids come from the local database into the products list.
 * The ViewPager pages and the colour Gallery both index into that list, and nearly every action
 * reads the pager's current item and the gallery's selected position together. Pages are rebuilt
 * after each reload, including when a download broadcast arrives while the fragment is resumed.
 * Screenshots come from getBitmapOverlay, whose bmOverlay result each caller recycles after
 * handing it to the activity.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.SampleBean;
import com.renlevel.android.beans.WishlistBeanItem;
import com.renlevel.android.db.DataBaseManager;
import com.renlevel.android.io.DataSyncTask;
import com.renlevel.android.ui.widget.PolygonBitmapView;
import com.renlevel.android.util.DisplayUtils;
import com.renlevel.android.util.FacebookHelper;
import com.renlevel.android.util.ImageTools;
import com.renlevel.android.util.LogUtils;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TryItNowFragment extends BaseFragment {

	public static final String TAG = "TryItNowFragment";
	/**
	 * Products that have at least one flagged image, in database order; pager page i and the
	 * gallery's thumbnails both read entry i, and the pager holds one extra page past the end.
	 */
	private ArrayList<ProductDao> products;
	private ViewPager galleryItemPager;
	private MyPagerAdapter pagerAdapter;
	private View inflate;
	private Gallery gallery;
	private TextView subtitleTextView, viewPagerTextView,
			tryitNowItemPagerTextView;
	private ImageView galleryImage, galleryHighLightImageView,
			selectedGalleryItem, instructionsImageView;
	private Gallery galleryView;
	/**
	 * Composite built by getBitmapOverlay and recycled by the caller right after the activity's
	 * getScreen has used it, so it is only valid between those two calls.
	 */
	private Bitmap bmOverlay;
	private View titleLayout;
	private int width, height;
	/**
	 * Four x,y pairs in view pixels: top-left, top-right, bottom-right, bottom-left, the order
	 * setPolyToPoly maps the bitmap corners onto; onCreateView reads all eight values.
	 */
	private float[] points = null;
	private PolygonBitmapView polygonBitmapView;
	private Context context;
	private TextView samplesCountTextView;
	private ProgressDialog dialog;
	/**
	 * Set once "Save to Gallery" runs, so "View Gallery" opens the gallery screen without first
	 * checking whether ROOMGALLERY has rows.
	 */
	private boolean isSaved = false;
	private DataSyncTask dataSyncTask;
	private int displayWidth, displayHeight;
	/**
	 * Set by the download broadcast so the next onPageSelected leaves the page hidden instead of
	 * replaying the shrink animation; onPageSelected clears it.
	 */
	private boolean isFromBroadCast = false;
	private LinearLayout tryItNowViewPagerWrapperLayout, optionsLayout;
	private boolean isMySamplesEmpty;
	private boolean isRoomGalleryEmpty;
	private int galleryCurrentSelectedItem;

	private String imagePath;

	/**
	 * Pager page and colour saved in onPause and restored in onResume after the products are
	 * reloaded.
	 */
	private int currentProductIndex = 0, currentImageIndex = 0;

	private SharedPreferences preferences;
	private boolean isFragmentRemoved = false;

	// to animate the bitmap
	private AnimationSet animationSet;

	/**
	 * Used when the framework recreates the fragment; the fields then come back from the saved
	 * bundle in onCreateView.
	 */
	public TryItNowFragment() {
		super();
	}

	/**
	 * Stores the room image, its size and the polygon; onSaveInstanceState writes the same values
	 * so a fragment rebuilt through the no-argument constructor gets them back.
	 */
	@SuppressLint("ValidFragment")
	public TryItNowFragment(String titleTag, String imagePath, int width,
			int height, float[] points) {
		super(titleTag);
		initFields(titleTag, imagePath, width, height, points);
	}

	/**
	 * Called by the constructor and again from onCreateView with saved values, so the two ways of
	 * creating the fragment end with the same state.
	 */
	public void initFields(String titleTag, String imagePath, int width,
			int height, float[] points) {
		super.setTitleTag(titleTag);
		this.imagePath = imagePath;
		this.height = height;
		this.width = width;
		this.points = points;
	}

	/**
	 * Keys here must match the ones onCreateView reads back from the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", super.getTitleTag());
		outState.putString("imagePath", imagePath);
		outState.putInt("width", width);
		outState.putInt("height", height);
		outState.putFloatArray("points", points);
	}

	/**
	 * Reloads products first so the index read from the pager refers to the fresh list, then opens
	 * the samples screen on the first image id of the current product.
	 */
	private void browseSample() {
		getProductsFromDB();

		ProductDao productDao = products.get(galleryItemPager.getCurrentItem());

		SampleBean sampleBean = new SampleBean();
		sampleBean.imageId = productDao.imagesIds.get(0);
		sampleBean.productDao = productDao;

		BaseActivity baseActivity = (BaseActivity) getActivity();
		baseActivity.attachFragment(R.id.samplesContainerLayout,
				new SamplesDetailsFragments(getResources().getString(
						R.string.my_samples), sampleBean), true,
				R.string.my_samples);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// A non-null bundle means the fragment is being recreated, so the constructor values are
		// replaced with the saved ones before any view uses points.
		if (bundle != null) {
			String title = bundle.getString("title");
			String imagePath = bundle.getString("imagePath");
			int width = bundle.getInt("width");
			int height = bundle.getInt("height");
			float[] points = bundle.getFloatArray("points");
			initFields(title, imagePath, width, height, points);
		}

		// Starts empty so the pager and gallery adapters can count safely before onResume loads
		// the database.
		products = new ArrayList<ProductDao>();

		setHasOptionsMenu(true);
		pagerAdapter = new MyPagerAdapter();
		inflate = inflater.inflate(R.layout.fragment_tryitnow, container, false);
		preferences = getActivity().getSharedPreferences(
				BaseActivity.Prefs.name, Context.MODE_PRIVATE);
		boolean isTryItNowViewPagerShown = preferences.getBoolean(
				BaseActivity.Prefs.isTryItNowViewPagerShown, false);
		instructionsImageView = (ImageView) inflate
				.findViewById(R.id.tryItNowInstructionImage);
		instructionsImageView.setOnClickListener(instructionsImageClickListener);
		// The instruction overlay shows only until the preference flag is set, either by this five
		// second timer, a tap on the overlay or any menu selection.
		if (!isTryItNowViewPagerShown) {
			instructionsImageView.setVisibility(View.VISIBLE);
			new CountDownTimer(5000, 1000) {

				public void onTick(long millisUntilFinished) {
				}

				// Hiding the overlay and setting the flag together keeps it from showing again on
				// later visits.
				public void onFinish() {
					instructionsImageView.setVisibility(View.GONE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(BaseActivity.Prefs.isTryItNowViewPagerShown, true);
					editor.commit();
				}
			}.start();
		}
		context = getActivity();
		samplesCountTextView = (TextView) inflate
				.findViewById(R.id.samplesCountTextViewVIR);
		// Counts MY_SAMPLES rows; onResume and saveMySamples refresh the same text.
		samplesCountTextView.setText(getSamplesCount() + "");
		subtitleTextView = (TextView) inflate
				.findViewById(R.id.tryItNowViewPagerTextView);
		polygonBitmapView = (PolygonBitmapView) inflate
				.findViewById(R.id.bitmapPolygon);
		// The polygon view gets the same four corners the pages are warped to, so the pager image
		// and the polygon line up.
		polygonBitmapView.setPoints(new Point[] {
				new Point((int) points[0], (int) points[1]),
				new Point((int) points[2], (int) points[3]),
				new Point((int) points[4], (int) points[5]),
				new Point((int) points[6], (int) points[7]), });
		polygonBitmapView
				.setCurrentBitmap(((BitmapDrawable) getResources().getDrawable(
						R.drawable.mat1)).getBitmap());
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		tryItNowViewPagerWrapperLayout = (LinearLayout) inflate
				.findViewById(R.id.tryItNowViewPagerWrapper);

		// Any failure to decode the room image leaves the wrapper without a background, and the
		// error is ignored.
		try {
			DataSyncTask.isActivityAlive = false;
			tryItNowViewPagerWrapperLayout
					.setBackgroundDrawable(new BitmapDrawable(getResources(),
							ImageTools.resizeBitmapToSize(imagePath,
									displayMetrics.widthPixels,
									displayMetrics.heightPixels)));
		} catch (Exception e) {
			// do nothing
		} finally {
			// Runs whether or not the background loaded, so a DataSyncTask is always created here.
			dataSyncTask = new DataSyncTask(getActivity());

		}

		WindowManager mWinMgr = ((WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE));
		// Raw display size used below as the denominator of the scale factors.
		displayWidth = mWinMgr.getDefaultDisplay().getWidth();
		displayHeight = mWinMgr.getDefaultDisplay().getHeight();

		galleryItemPager = (ViewPager) inflate
				.findViewById(R.id.tryItNowViewPager);
		galleryItemPager.setAdapter(pagerAdapter);
		galleryItemPager.setOnPageChangeListener(onPageChangeListener);
		gallery = (Gallery) inflate.findViewById(R.id.tryItNowGallery);
		gallery.setSpacing(30);
		galleryHighLightImageView = (ImageView) inflate
				.findViewById(R.id.tryItNowGalleryHighLightImageView);
		tryitNowItemPagerTextView = (TextView) inflate
				.findViewById(R.id.tryItNowViewPagerTextView);
		optionsLayout = (LinearLayout) inflate
				.findViewById(R.id.optionsLayout);
		gallery.setAdapter(new ImageAdapter(getActivity()));

		selectedGalleryItem = (ImageView) inflate
				.findViewById(R.id.tryItNowSelectedGalleryImageView);
		gallery.setOnItemSelectedListener(galleryItemSelectedListener);
		// Both the pager and the gallery use one touch listener, so touching either brings hidden
		// widgets back.
		galleryItemPager.setOnTouchListener(screenTouchListener);
		gallery.setOnTouchListener(screenTouchListener);

		ImageView addtoSamples = (ImageView) inflate.findViewById(R.id.addtoSamples);
		addtoSamples.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the empty flag and the DataSyncTask flag before adding the current
				// product and colour as a sample.
				isMySamplesEmpty = false;
				DataSyncTask.isActivityAlive = false;
				saveMySamples();
			}
		});
		ImageView sendShare = (ImageView) inflate.findViewById(R.id.sendShare);
		sendShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataSyncTask.isActivityAlive = false;
				// The share dialog offers two routes, Facebook and email, and each one dismisses
				// the dialog after its click is handled.
				final Dialog alertDialog = new Dialog(getActivity(),
						R.style.CenterJustifyThemeNoTitle);
				alertDialog.setContentView(R.layout.fragment_dialog_share_options);
				TextView faceBook = (TextView) alertDialog
						.findViewById(R.id.inputDialogFaceBook);
				faceBook.setOnClickListener(new View.OnClickListener() {
					FacebookHelper fbhelper = new FacebookHelper(
							getActivity(),
							((TryItNowActivity) getActivity()).facebook);

					// Hides the overlay widgets, writes the composite to a file named with the
					// current time, posts it with the product name, logs the share, then shows the
					// widgets again.
					private void postMessage() {
						String filePath = "";
						((TryItNowActivity) context)
								.findViewById(R.id.tryItNowGallery)
								.setVisibility(View.INVISIBLE);
						((TryItNowActivity) context).findViewById(
								R.id.tryItNowGalleryHighLightImageView)
								.setVisibility(View.INVISIBLE);

						((TryItNowActivity) context)
								.findViewById(R.id.tryItNowViewPagerTextView)
								.setVisibility(View.INVISIBLE);
						((TryItNowActivity) context)
								.findViewById(R.id.optionsLayout)
								.setVisibility(View.INVISIBLE);
						((TryItNowActivity) context)
								.findViewById(
										R.id.tryItNowSelectedGalleryImageView)
								.setVisibility(View.INVISIBLE);

						// getScreen receives the composite from getBitmapOverlay, so bmOverlay can
						// only be recycled after this call returns.
						filePath = ((TryItNowActivity) context)
								.getScreen(getBitmapOverlay(), "blind_image"
										+ System.currentTimeMillis());
						bmOverlay.recycle();
						System.gc();
						// Only errors from the post are logged; completion, cancel and dialog
						// errors produce no feedback.
						fbhelper.updsteStatement(
								"I customized "
										+ products
												.get(galleryItemPager
														.getCurrentItem()).name
										+ " with the www.shop.example Window Shopper!",
								filePath, new Facebook.DialogListener() {

									@Override
									public void onFacebookError(
											FacebookError e) {
										Log.e("Facebook error",
												e.toString());
									}
									
									@Override
									public void onError(DialogError arg0) {
									}
									
									@Override
									public void onComplete(Bundle arg0) {
									}

									@Override
									public void onCancel() {
									}
								});

						// flurry agent
						HashMap<String, String> roomItem = new HashMap<String, String>();
						// The image name logged is the label at the gallery's selected position
						// for the current product.
						roomItem.put("Shared Through", "FaceBook");
						roomItem.put(
								"Product Name",
								products.get(galleryItemPager.getCurrentItem()).name);
						roomItem.put(
								"Image Name",
								products.get(galleryItemPager.getCurrentItem()).labels
										.get(gallery.getSelectedItemPosition()));
						FlurryAgent.logEvent("SharedRoom", roomItem);

						((TryItNowActivity) context)
								.findViewById(R.id.tryItNowGallery)
								.setVisibility(View.VISIBLE);
						((TryItNowActivity) context).findViewById(
								R.id.tryItNowGalleryHighLightImageView)
								.setVisibility(View.VISIBLE);
						((TryItNowActivity) context)
								.findViewById(R.id.tryItNowViewPagerTextView)
								.setVisibility(View.VISIBLE);
						((TryItNowActivity) context)
								.findViewById(R.id.optionsLayout)
								.setVisibility(View.VISIBLE);
						((TryItNowActivity) context)
								.findViewById(
										R.id.tryItNowSelectedGalleryImageView)
								.setVisibility(View.VISIBLE);
					}

					@Override
					public void onClick(View v) {
						// postMessage runs either after an interactive login completes or
						// immediately when the helper reports a synchronous login; the other
						// callbacks do nothing.
						fbhelper.login(new FacebookHelper.FacebookHelperListener() {
							@Override
							public void onFacebookError(FacebookError arg0) {
							}

							@Override
							public void onError(DialogError arg0) {
							}

							@Override
							public void onComplete(Bundle arg0) {
								postMessage();
							}

							@Override
							public void onCancel() {
							}

							@Override
							public void onSynchronousLogin() {
								postMessage();
							}
						});
						// Dismissed straight away, while the login may still be in progress.
						alertDialog.dismiss();
					}
				});
				TextView email = (TextView) alertDialog
						.findViewById(R.id.inputDialogEmail);
				email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendEmail();
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});

		// animation
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		// This duration is replaced by the 500 ms set on the animation set below, because an
		// AnimationSet's duration is pushed to its children.
		alphaAnimation.setDuration(800);
		alphaAnimation.setFillAfter(true);

		// Scale factors shrink the full screen page down to the polygon's bounding box. x uses the
		// distance from point 0 to point 2, and y uses the distance from point 3 to point 5. For a
		// 480-wide display with x from 40 to 280, scaleX is 0.5.
		float scaleX = ((points[2] - points[0])) / displayWidth;
		float scaleY = ((points[5] - points[3])) / displayHeight;

		// Pivots at the centre of the polygon's top edge horizontally and between points 3 and 5
		// vertically, so the page shrinks towards the polygon.
		float pivoteX = (points[0] + points[2]) / 2;
		float pivoteY = (points[3] + points[5]) / 2;

		ScaleAnimation scaleAnimation = new ScaleAnimation(1, scaleX, 1,
				scaleY, pivoteX, pivoteY);
		scaleAnimation.setFillAfter(true);

		// true makes both children share the set's interpolator.
		animationSet = new AnimationSet(true);

		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);

		// With fillAfter, the page stays shrunk and transparent once the animation ends until it
		// is made visible again or reset.
		animationSet.setDuration(500);
		animationSet.setFillAfter(true);

		// When the animation ends, the listener puts the selected colour's bitmap into the polygon
		// view.
		animationSet.setAnimationListener(animationListener);

		return inflate;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved before the receiver is removed so onResume can put the pager and gallery back
		// where they were.
		currentProductIndex = galleryItemPager.getCurrentItem();
		currentImageIndex = gallery.getSelectedItemPosition();
		// Paired with the registration in onResume, so download broadcasts are handled only while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading before setting positions lets the saved indices apply to the new page set.
		refreshProducts();

		IntentFilter intentFilter = new IntentFilter(
				DataSyncTask.ACTION_PRODUCT_SET_DOWNLOADED);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, intentFilter);

		// A saved index that is now past the end is handled by the ViewPager and Gallery
		// themselves.
		galleryItemPager.setCurrentItem(currentProductIndex);
		gallery.setSelection(currentImageIndex, false);

		samplesCountTextView.setText(getSamplesCount() + "");
	}

	/**
	 * Returns the single count(_ID) value from MY_SAMPLES; the cursor is closed in every case
	 * where the query returned one.
	 */
	private int getSamplesCount() {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"select count(_ID) from MY_SAMPLES", null);
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The navigation bar belongs to the activity; it can be missing when the fragment is
		// attached early, and toggleWidgetsVisiblity uses this field.
		titleLayout = activity.findViewById(R.id.navbar);
		// a fragment the activity restores is attached before the activity has its views
		if (titleLayout != null)
			titleLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDetach() {
		// The wrapper's background bitmap is recycled here and again in onDestroyView, whichever
		// runs first while the view still exists.
		if (tryItNowViewPagerWrapperLayout != null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) tryItNowViewPagerWrapperLayout
					.getBackground();
			if (bitmapDrawable != null) {
				Bitmap bitmap = bitmapDrawable.getBitmap();

				if (bitmap != null) {
					bitmap.recycle();
					System.gc();
				}
			}
		}
		super.onDetach();
	}

	/**
	 * Shows or hides the gallery, its highlight, the subtitle and the navigation bar together,
	 * using GONE rather than INVISIBLE.
	 */
	public void toggleWidgetsVisiblity(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		for (View v : new View[] { gallery, galleryHighLightImageView,
				subtitleTextView, titleLayout }) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * Returns false, so the touch still reaches the pager or gallery after the widgets are
	 * restored.
	 */
	private View.OnTouchListener screenTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (gallery.getVisibility() == View.GONE) {
				toggleWidgetsVisiblity(true);
			}
			return false;
		}

	};

	/**
	 * Valid only on a product page; on the extra last page the index equals products.size() and
	 * get throws IndexOutOfBoundsException.
	 */
	public int getCurrentProductId() {
		return products.get(galleryItemPager.getCurrentItem()).id;
	}

	/**
	 * The selected gallery position is used as the index into the current product's image ids, so
	 * thumbnail order and imagesIds order must agree.
	 */
	public int getCurrentImageId() {
		return products
				.get(galleryItemPager.getCurrentItem()).imagesIds
				.get(gallery.getSelectedItemPosition());
	}

	public String getCurrentImageName() {
		return products
				.get(galleryItemPager.getCurrentItem()).labels
				.get(gallery.getSelectedItemPosition());
	}

	/**
	 * The returned bitmap is the view's drawing cache, owned by the view rather than the caller.
	 */
	public Bitmap getImage() {
		// Get image of current view
		View content = inflate
				.findViewById(R.id.tryItNowViewPagerWrapper);
		content.invalidate();
		content.setDrawingCacheEnabled(true);
		Bitmap bitmap = content.getDrawingCache();
		return bitmap;
	}

	/**
	 * Replaces the products field; for each product a second query fetches its images with
	 * IMAGE_FLAG = 1, and the product is kept only if there is at least one.
	 */
	private void getProductsFromDB() {
		String TAG = "DataSyncTask";
		LogUtils.log(TAG, "upg productss = " + products);
		Cursor productsCursor = database.query("PRODUCTS", new String[] {
				"PRODUCT_ID", "PRODUCT_NAME", "DESCRIPTION",
				"DEFAULT_PRICE" }, null, null, null, null, null);

		try {
			productsCursor.moveToFirst();
			// Created after the first move, so an SQLException part way through leaves the
			// products read so far in place.
			products = new ArrayList<ProductDao>();
			if (!productsCursor.isAfterLast()) {
				do {

					Cursor productImagesCursor = database.query(
							"PRODUCTIMAGES", new String[] { "IMAGE_ID",
									"PRODUCT_ID", "LABLE" },
							"PRODUCT_ID=? AND IMAGE_FLAG = 1",
							new String[] { productsCursor.getInt(0) + "" },
							null, null, null);
					// check if images exist for each product
					if (productImagesCursor.getCount() > 0) {
						// fromCursors receives both cursors positioned together; the image cursor
						// is closed straight after, so the ProductDao must copy what it needs.
						products.add(ProductDao.fromCursors(productsCursor,
								productImagesCursor));
					}
					productImagesCursor.close();
				} while (productsCursor.moveToNext());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			productsCursor.close();
		}

		LogUtils.log(TAG, "new productss = " + products);
	}

	/**
	 * Menu titles are compared as strings in onOptionsItemSelected, so any change here has to be
	 * made there too.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		// On the extra last page no product is selected, so the menu is left empty.
		if (galleryItemPager.getCurrentItem() < products.size()) {
			menu.add("Save to Gallery");
			menu.add("View Details");
			menu.add("View Gallery");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Navigation bar buttons are removed whenever the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		((BaseActivity) getActivity()).removeNavigationBarButtons();
	}

	/**
	 * Builds the composite, names the file after the label of the current image, and starts a
	 * share chooser with an HTML body, a subject and the file attached.
	 */
	public void sendEmail() {
		String body = "";
		String sub = "Custom Blinds Created with The Window Shopper";
		String filePath = "";
		((TryItNowActivity) context).findViewById(R.id.tryItNowGallery)
				.setVisibility(View.INVISIBLE);
		((TryItNowActivity) context).findViewById(
				R.id.tryItNowGalleryHighLightImageView).setVisibility(
				View.INVISIBLE);

		((TryItNowActivity) context).findViewById(R.id.tryItNowViewPagerTextView).setVisibility(
				View.INVISIBLE);

		((TryItNowActivity) context).findViewById(R.id.optionsLayout).setVisibility(
				View.INVISIBLE);
		((TryItNowActivity) context).findViewById(R.id.tryItNowSelectedGalleryImageView).setVisibility(
				View.INVISIBLE);

		
		// Looking up the index of the current image id in imagesIds gives back the selected
		// position when ids are unique, so the label is that of the selected colour.
		filePath = ((TryItNowActivity) context).getScreen(getBitmapOverlay(),
				products.get(galleryItemPager.getCurrentItem()).labels.get(products
				.get(galleryItemPager.getCurrentItem()).imagesIds
				.indexOf(getCurrentImageId())));
		bmOverlay.recycle();
		System.gc();
		
		((TryItNowActivity) context).findViewById(R.id.tryItNowGallery)
		.setVisibility(View.VISIBLE);
		((TryItNowActivity) context).findViewById(
				R.id.tryItNowGalleryHighLightImageView).setVisibility(
				View.VISIBLE);

		((TryItNowActivity) context).findViewById(R.id.tryItNowViewPagerTextView).setVisibility(
				View.VISIBLE);

		((TryItNowActivity) context).findViewById(R.id.optionsLayout).setVisibility(
				View.VISIBLE);
		((TryItNowActivity) context).findViewById(R.id.tryItNowSelectedGalleryImageView).setVisibility(
				View.VISIBLE);
		try {
			File f = new File(Environment.getExternalStorageDirectory(),
					getString(getActivity().getApplicationInfo().labelRes));

			// A null path from getScreen is shown as a lack of space.
			if (filePath != null) {

				body = getEmailBody(filePath);
				File f1 = new File(filePath);
				// ACTION_SEND through a chooser lets the user pick any app that accepts text/html
				// with a stream attached.
				Intent email = new Intent(android.content.Intent.ACTION_SEND);
				email.setType("text/html");
				// Add data to the intent, the receiving app will decide what to
				// do with it.
				email.putExtra(android.content.Intent.EXTRA_TEXT,
						Html.fromHtml(body));
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f1));
				startActivity(Intent.createChooser(email, "Share via:"));
			} else {
				Toast.makeText(getActivity(), "No space left",
						Toast.LENGTH_SHORT).show();
			}

		} catch (NullPointerException e) {
			// A NullPointerException anywhere in building the share is turned into a short toast.
			Toast.makeText(getActivity(), "can't share this time",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns an HTML fragment with the product name and link, file name, colour, description,
	 * fixed dimensions and price, and logs the share as an email share.
	 */
	public String getEmailBody(String filePath) {
		ProductDao productDao = products.get(galleryItemPager.getCurrentItem());
		String body = "";
		int currentselection = gallery.getSelectedItemPosition();
		// Everything after the last slash; for "/a/b/Blue123.png" the image name is "Blue123.png",
		// and a path with no slash is used whole.
		String imageName = filePath.substring(filePath.lastIndexOf('/') + 1,
				filePath.length());
		// Colour comes from the label at the gallery's selected position, not from the file name.
		body = body
				+ "<p>"
				+ "Product Name:\t"
				+ productDao.name
				+ " < "
				+ "<a href =\"http://www.shop.example/control/product/productID,"
				+ productDao.id
				+ "\">"
				+ " http://www.shop.example/control/product/productID,"
				+ productDao.id
				+ "</a>"
				+ " >"
				+ "<br/>"
				+ "Image Name:\t"
				+ imageName
				+ "<br/>"
				+ "Color:\t"
				+ productDao.labels.get(currentselection)
				+ "<br/>"
				+ "Description:\t"
				+ productDao.description
				+ "<br/>"
				+ "Dimensions:\t"
				+ "36\"X60\""
				+ "<br/>"
				+ "Price:\t $"
				+ String.format(Locale.US, "%.2f", productDao.defaultPrice);

		// flurry agent
		HashMap<String, String> roomItem = new HashMap<String, String>();
		// The keys and values match the Facebook route except for the "Shared Through" value.
		roomItem.put("Shared Through", "Email");
		roomItem.put("Product Name", products.get(galleryItemPager.getCurrentItem()).name);
		roomItem.put("Image Name", products.get(galleryItemPager.getCurrentItem()).labels
				.get(gallery.getSelectedItemPosition()));
		FlurryAgent.logEvent("SharedRoom", roomItem);
		return body;
	}

	/**
	 * Any menu choice first dismisses the instruction overlay for good, then the title picks the
	 * action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		instructionsImageView.setVisibility(View.GONE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(BaseActivity.Prefs.isTryItNowViewPagerShown, true);
		editor.commit();

		Cursor cursor = null;
		// Saving uses the same hide, capture, recycle, show steps as sharing, then asks the
		// activity to show its save dialog for the written file.
		if (item.getTitle().equals("Save to Gallery")) {
			String filePath = "";
			((TryItNowActivity) context).findViewById(R.id.tryItNowGallery)
					.setVisibility(View.INVISIBLE);
			((TryItNowActivity) context).findViewById(
					R.id.tryItNowGalleryHighLightImageView).setVisibility(
					View.INVISIBLE);

			((TryItNowActivity) context).findViewById(R.id.tryItNowViewPagerTextView).setVisibility(
					View.INVISIBLE);

			((TryItNowActivity) context).findViewById(R.id.optionsLayout).setVisibility(
					View.INVISIBLE);
			((TryItNowActivity) context).findViewById(R.id.tryItNowSelectedGalleryImageView).setVisibility(
					View.INVISIBLE);

			// File name is the colour label plus the current time in milliseconds, so repeated
			// saves of one colour get different names.
			filePath = ((TryItNowActivity) context)
					.getScreen(getBitmapOverlay(),
							products.get(galleryItemPager.getCurrentItem()).labels
									.get(products.get(galleryItemPager.getCurrentItem()).imagesIds.indexOf(getCurrentImageId())) + System.currentTimeMillis());
			bmOverlay.recycle();
			System.gc();
			((TryItNowActivity) context).findViewById(R.id.tryItNowGallery)
			.setVisibility(View.VISIBLE);
			((TryItNowActivity) context).findViewById(
					R.id.tryItNowGalleryHighLightImageView).setVisibility(
					View.VISIBLE);

			((TryItNowActivity) context).findViewById(R.id.tryItNowViewPagerTextView).setVisibility(
					View.VISIBLE);

			((TryItNowActivity) context).findViewById(R.id.optionsLayout).setVisibility(
					View.VISIBLE);
			((TryItNowActivity) context).findViewById(R.id.tryItNowSelectedGalleryImageView).setVisibility(
					View.VISIBLE);
			((TryItNowActivity) getActivity()).showSaveDialog(
					tryItNowViewPagerWrapperLayout, filePath);

			// Marks that this session has saved, which the "View Gallery" branch checks.
			isSaved = true;
		}
		// Matches no title that onPrepareOptionsMenu adds.
		if (item.getTitle().equals("View Samples")) {
			try {
				cursor = database.query("MY_SAMPLES", new String[] {
						"PRODUCT_ID", "IMAGE_PATH", "IMAGE_NAME" }, null,
						null, null, null, null);
				if (cursor != null && cursor.getCount() != 0) {
					isMySamplesEmpty = false;
				} else {
					isMySamplesEmpty = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			if (isMySamplesEmpty) {
				final Dialog alertDialog = new Dialog(getActivity(),
						R.style.CenterJustifyThemeNoTitle);

				alertDialog.setContentView(R.layout.dialog_layout);
				TextView dialogTitleTextView = (TextView) alertDialog
						.findViewById(R.id.dialogTitleTextView);
				dialogTitleTextView.setVisibility(View.GONE);
				TextView dialogDescTextView = (TextView) alertDialog
						.findViewById(R.id.dialogDescTextView);
				dialogDescTextView
						.setText("No samples have been added yet. Add samples through the Room Gallery or Windows Shopper feature.");

				Button dialogButtonOK = (Button) alertDialog
						.findViewById(R.id.dialogButtonOK);
				dialogButtonOK.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

				alertDialog.show();
			} else {
				startActivity(new Intent(getActivity(), SamplesActivity.class));
			}
		}
		// Counts ROOMGALLERY rows to choose between an explanatory dialog and opening the gallery
		// screen.
		if (item.getTitle().equals("View Gallery")) {
			try {
				cursor = database.query("ROOMGALLERY", new String[] {
						"PRODUCT_ID", "IMAGE_PATH", "IMAGE_NAME" }, null,
						null, null, null, null);

				if (cursor != null && cursor.getCount() != 0) {
					isRoomGalleryEmpty = false;
				} else {
					isRoomGalleryEmpty = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			// The empty-gallery dialog appears only when nothing was saved this session and the
			// table has no rows.
			if (!isSaved & isRoomGalleryEmpty) {
				final Dialog alertDialog = new Dialog(getActivity(),
						R.style.CenterJustifyTheme);
				alertDialog.setTitle(null);
				alertDialog.setContentView(R.layout.dialog_layout);
				TextView dialogTitleTextView = (TextView) alertDialog
						.findViewById(R.id.dialogTitleTextView);
				dialogTitleTextView.setVisibility(View.GONE);
				TextView dialogDescTextView = (TextView) alertDialog
						.findViewById(R.id.dialogDescTextView);
				dialogDescTextView
						.setText("There are no images in your gallery yet. Save room images to your gallery through the Windows Shopper feature.");
				Button dialogButtonOK = (Button) alertDialog
						.findViewById(R.id.dialogButtonOK);

				dialogButtonOK.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();

					}
				});

				alertDialog.show();
			} else {
				startActivity(new Intent(getActivity(),
						RoomGalleryActivity.class));
			}
		}
		// Remembers the selected colour and opens the details fragment for the current product at
		// that colour.
		if (item.getTitle().equals("View Details")) {

			galleryCurrentSelectedItem = gallery.getSelectedItemPosition();
			WishlistBeanItem beanItem = new WishlistBeanItem();
			beanItem.productDao = products.get(galleryItemPager.getCurrentItem());
			// Path follows the same appCacheDir/<productId>_<imageId>.png scheme that
			// getCurrentBitmap reads.
			beanItem.imagePath = Uri.parse(((MyApplication) getActivity().getApplication()).appCacheDir
					.getAbsolutePath()
					+ "/"
					+ getCurrentProductId()
					+ "_"
					+ getCurrentImageId()
					+ ".png");
			beanItem.isSelected = true;
			((BaseActivity) getActivity()).attachFragment(
					R.id.tryItNowContainer, new RoomGalleryItemDetailsFragment(
							getResources()
									.getString(R.string.try_it_now_details),
							true, products.get(galleryItemPager.getCurrentItem()),
							galleryCurrentSelectedItem, null, true), true,
					R.string.room_gallery_details);
		}

		// The superclass result is returned after any handled action.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the cached bitmap of the given product and color, falling back to
	 * the default mat image; returns null on failure.
	 * 
	 * @param index
	 * @param colorPosition
	 */
	private Bitmap getCurrentBitmap(int index, int colorPosition) {
		// Builds appCacheDir/<productId>_<imageId>.png, so product 12 with image id 34 reads
		// ".../12_34.png"; an index out of range on either list is caught and gives null.
		Bitmap bitmap = null;
		try {
			ProductDao productDao = products.get(index);

			String imageUrl = ((MyApplication) getActivity().getApplication()).appCacheDir
					.getAbsolutePath()
					+ "/"
					+ productDao.id
					+ "_"
					+ String.valueOf(productDao.imagesIds.get(colorPosition))
					+ ".png";
			bitmap = BitmapFactory.decodeFile(imageUrl);
			// A missing or unreadable cache file falls back to the bundled mat image instead of
			// null.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.mat1);
			}

		} catch (Exception e) {
			// Returning null lets callers such as the pager show an invisible page instead of
			// failing.
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;

	}

	/**
	 * Recycles the wrapper's background bitmap when the view hierarchy goes away.
	 */
	@Override
	public void onDestroyView() {
		if (tryItNowViewPagerWrapperLayout != null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) tryItNowViewPagerWrapperLayout
					.getBackground();

			if (bitmapDrawable != null) {
				Bitmap bitmap = bitmapDrawable.getBitmap();

				if (bitmap != null) {
					bitmap.recycle();
					System.gc();
				}
			}
		}
		super.onDestroyView();
	}

	/**
	 * get the products with the given id from the database
	 * 
	 * @param productId
	 */
	public ArrayList<ProductDao> getProductsFromDB(int productId) {
		// Builds a new list for one product id without touching the products field; the image
		// query has no selection, so it covers all PRODUCTIMAGES rows.
		ArrayList<ProductDao> products = new ArrayList<ProductDao>();

		Cursor productsCursor = null;
		try {
			productsCursor = database.query("PRODUCTS", new String[] {
					"PRODUCT_ID", "PRODUCT_NAME", "DESCRIPTION",
					"DEFAULT_PRICE" }, "PRODUCT_ID=?", new String[] {
					productId + "" }, null, null, null);
			productsCursor.moveToFirst();
			if (!productsCursor.isAfterLast()) {
				do {
					Cursor productImagesCursor = database.query(
							"PRODUCTIMAGES", new String[] { "IMAGE_ID",
									"PRODUCT_ID", "LABLE" }, null, null,
							null, null, null);
					products.add(ProductDao.fromCursors(productsCursor,
							productImagesCursor));
					productImagesCursor.close();
				} while (productsCursor.moveToNext());
			}
		} finally {
			productsCursor.close();
		}
		return products;
	}

	/**
	 * Adds the current product and colour to MY_SAMPLES unless that image id and product id pair
	 * is already there, in which case a duplicate dialog is shown; any exception is printed and
	 * swallowed.
	 */
	public void saveMySamples() {
		try {
			final GenericDao dao = new GenericDao();
			dao.product_id = getCurrentProductId();
			// Uri.parse then getPath gives back the plain file path built from the cache directory
			// and ids.
			dao.image_path = Uri.parse(

					((MyApplication) getActivity().getApplication()).appCacheDir
							.getAbsolutePath()
							+ "/"
							+ getCurrentProductId()
							+ "_"
							+ getCurrentImageId()
							+ ".png").getPath().toString();
			dao.image_id = getCurrentImageId();
			dao.name = products.get(galleryItemPager.getCurrentItem()).labels
					.get(gallery.getSelectedItemPosition());
			Cursor cursor = null;
			Boolean cursorFlag = false;

			try {
				// The ids are integers concatenated into the where clause, so the duplicate check
				// matches both columns exactly.
				cursor = database.query("MY_SAMPLES", null, "IMAGE_ID = "
						+ dao.image_id + " AND PRODUCT_ID = "
						+ dao.product_id, null, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursorFlag = true;
				} else {
					cursorFlag = false;

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}

			// A duplicate shows the dialog and skips the insert, animation, count update and
			// analytics.
			if (cursorFlag) {
				final Dialog alertDialog = new Dialog(getActivity(),
						R.style.CenterJustifyTheme);
				alertDialog.setTitle("Duplicate Item");
				alertDialog.setContentView(R.layout.dialog_layout);

				TextView dialogTitleTextView = (TextView) alertDialog
						.findViewById(R.id.dialogTitleTextView);
				dialogTitleTextView.setVisibility(View.GONE);

				TextView dialogDescTextView = (TextView) alertDialog
						.findViewById(R.id.dialogDescTextView);
				dialogDescTextView
						.setText("This product already exists in your sample cart");
				Button dialogButtonOK = (Button) alertDialog
						.findViewById(R.id.dialogButtonOK);

				dialogButtonOK.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

				alertDialog.show();
			} else {
				// The loaded animation plays on the polygon view as feedback; the ImageView built
				// beside it is given the sample image but not added to any layout.
				Animation animation = AnimationUtils.loadAnimation(context,
						R.anim.add_to_samples_anomation);
				ImageView imageView = new ImageView(context);
				String img = Uri.parse(

				((MyApplication) getActivity().getApplication()).appCacheDir
						.getAbsolutePath()
						+ "/"
						+ getCurrentProductId()
						+ "_"
						+ getCurrentImageId()
						+ ".png").getPath().toString();
				File file = new File(img);
				Uri uri = Uri.fromFile(file);
				imageView.setImageURI(uri);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
					}
				});
				polygonBitmapView.startAnimation(animation);
				// After the insert the count is read again from MY_SAMPLES, so the badge reflects
				// the table rather than a local counter.
				new DataBaseManager(getActivity())
						.insertOrUpdateMySamplesItem(dao);
				samplesCountTextView.setText(getSamplesCount() + "");

				HashMap<String, String> roomItem = new HashMap<String, String>();
				roomItem.put(
						"Product Name",
						products.get(galleryItemPager.getCurrentItem()).name);
				roomItem.put("Image Name",
						products.get(galleryItemPager.getCurrentItem()).labels
								.get(gallery.getSelectedItemPosition()));
				FlurryAgent.logEvent("ProductSaved", roomItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one warped ImageView per product plus one empty page, each tagged with its position
	 * so getCurrentGalleryItem can find it.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// Force every page to be recreated on notifyDataSetChanged
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// The extra page lets the user swipe past the last product; getCurrentBitmap fails
			// there, so that page gets no bitmap.
			return products.size() + 1;
		}

		@Override
		public Object instantiateItem(View container, final int pos) {

			// galleryImage is overwritten on each call, so it only refers to the most recently
			// built page.
			galleryImage = new ImageView(getActivity());
			int selectedColorPosition = gallery.getSelectedItemPosition();
			// Before the gallery has a selection it reports -1, so the first colour is used.
			if (selectedColorPosition == -1) {
				selectedColorPosition = 0;
			}
			BitmapDrawable drawable = new BitmapDrawable(getCurrentBitmap(pos,
					selectedColorPosition));

			Matrix matrix = new Matrix();

			LogUtils.log(TAG, "position " + pos + " products: "
					+ products.size());

			Bitmap mybit = drawable.getBitmap();
			if (mybit != null) {
				// Maps the bitmap corners, clockwise from top-left, onto the four polygon points
				// so the product is drawn in perspective.
				matrix.setPolyToPoly(new float[] {

				0, 0,

				mybit.getWidth(), 0,

				mybit.getWidth(), mybit.getHeight(),

				0, mybit.getHeight() }, 0, points, 0, 4);
				// createBitmap applies the matrix with filtering and returns a new bitmap; the
				// source is left as is.
				Bitmap resize = Bitmap.createBitmap(mybit, 0, 0,
						mybit.getWidth(), mybit.getHeight(), matrix, true);
				galleryImage.setImageBitmap(resize);
			} else {

				galleryImage.setVisibility(ImageView.INVISIBLE);
			}
			// The tag is read back with Integer.parseInt in getCurrentGalleryItem.
			galleryImage.setTag(pos);
			((ViewPager) container).addView(galleryImage, width, height);
			// ViewPager does not report its first page as selected, so page 0 triggers the
			// selection logic itself when it is built.
			if (pos == 0) {
				onPageChangeListener.onPageSelected(0);
			}
			return galleryImage;
		}

		@Override
		public boolean isViewFromObject(View container, Object object) {
			return container.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	/**
	 * Captures the page and colour before reloading because loadItem resets the gallery adapter
	 * and with it the selection.
	 */
	public void refreshProducts() {
		int currentPos = galleryItemPager.getCurrentItem();
		int currentColor = gallery.getSelectedItemPosition();

		getProductsFromDB();
		// With getItemPosition returning POSITION_NONE, every page is rebuilt against the reloaded
		// list.
		pagerAdapter.notifyDataSetChanged();
		loadItem(currentPos);
		// a refresh keeps the colour the user picked
		if (currentColor > 0 && currentColor < gallery.getCount())
			gallery.setSelection(currentColor, false);
	}

	/**
	 * Updates the title, subtitle and controls for page pos, or hides them on the extra last page
	 * where products.size() is not greater than pos.
	 */
	private void loadItem(int pos) {
		LogUtils.log(TAG, "load " + pos + " ");
		// For a pager with 11 pages (ten products), positions 6 and above create a new
		// DataSyncTask.
		if (pos > pagerAdapter.getCount() / 2) {
			dataSyncTask = new DataSyncTask(getActivity());
		}

		if (products.size() > pos) {
			((BaseActivity) getActivity()).setTitleText(
					products.get(pos).name);
			tryitNowItemPagerTextView.setText(products.get(pos).labels.get(0));
			gallery.setVisibility(View.VISIBLE);
			galleryHighLightImageView.setVisibility(View.VISIBLE);
			optionsLayout.setVisibility(View.VISIBLE);
			selectedGalleryItem.setVisibility(View.VISIBLE);
			// The gallery needs a new adapter because its count and thumbnails depend on which
			// product page is current.
			gallery.setAdapter(new ImageAdapter(getActivity()));
			polygonBitmapView.setCurrentBitmap(getCurrentBitmap(
					galleryItemPager.getCurrentItem(),
					gallery.getSelectedItemPosition()));
			// The page image is hidden here; onPageSelected then decides whether it animates or
			// stays hidden.
			View view = getCurrentGalleryItem(pos);
			if (view != null) {
				view.setVisibility(ImageView.INVISIBLE);
			}
		} else {
			LogUtils.log(TAG, "hiding");
			gallery.setVisibility(View.INVISIBLE);
			galleryHighLightImageView.setVisibility(View.INVISIBLE);
			tryitNowItemPagerTextView.setText("");
			optionsLayout.setVisibility(View.INVISIBLE);
			selectedGalleryItem.setVisibility(View.INVISIBLE);
			((BaseActivity) getActivity()).setTitleText("");
		}
	}

	/**
	 * Returns the pager child tagged pos, or null if it has not been built or pos is the extra
	 * last page.
	 */
	private View getCurrentGalleryItem(int pos) {

		for (int i = 0; i < galleryItemPager.getChildCount(); i++) {
			View childAt = galleryItemPager.getChildAt(i);
			int index = Integer.parseInt(childAt.getTag().toString());
			// The second test excludes the last page, which holds no product image to animate.
			if (index == pos && pagerAdapter.getCount() - 1 > pos) {

				return childAt;
			}
		}
		return null;
	}

	/**
	 * A colour pick swaps the polygon bitmap, copies the thumbnail into the selected-item view and
	 * shows that colour's label as subtitle.
	 */
	private AdapterView.OnItemSelectedListener galleryItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int position, long arg3) {
			if (gallery.getSelectedItemPosition() < gallery.getCount()) {
				polygonBitmapView.setCurrentBitmap(getCurrentBitmap(
						galleryItemPager.getCurrentItem(), position));
				if (view != null) {
					selectedGalleryItem.setImageDrawable(((ImageView) view)
							.getDrawable());
					// Enforces a 52 dp square minimum so the enlarged selection stays larger than
					// the 40 dp thumbnails.
					selectedGalleryItem.setMinimumHeight(DisplayUtils
							.getDpiSpecificValue(getActivity(), 52));
					selectedGalleryItem.setMinimumWidth(DisplayUtils
							.getDpiSpecificValue(getActivity(), 52));
				}
				int currentItem = galleryItemPager.getCurrentItem();
				// The label lookup is skipped on the extra last page and when nothing is selected.
				if (currentItem > -1 && currentItem < products.size()
						&& position > -1) {
					String lable = products
							.get(galleryItemPager.getCurrentItem()).labels
							.get(position);
					subtitleTextView.setText(lable);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * A page change first loads that product's controls, then either replays the shrink animation
	 * on its image or leaves it hidden when the change came from a download refresh.
	 */
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int pos) {
			LogUtils.log(TAG, pos + " - page selected");
			loadItem(pos);
			View view = getCurrentGalleryItem(pos);
			if (view != null) {
				if (isFromBroadCast) {
					view.setVisibility(ImageView.INVISIBLE);
					isFromBroadCast = false;
				} else {
					view.setVisibility(ImageView.VISIBLE);
					// The animation ends with the listener putting the chosen colour into the
					// polygon view.
					view.startAnimation(animationSet);
				}
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * received when products have been downloaded
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			LogUtils.log("DataSyncTask", "downloading page - received broadcast");
			// Set before refreshing so the page selection caused by the rebuild skips the
			// animation.
			isFromBroadCast = true;
			refreshProducts();

		}
	};

	/**
	 * draws the current product bitmap in perspective over the room image
	 */
	private Bitmap getBitmapOverlay() {
		// Decodes the room photo, copies it into a new bitmap of the same size, scales the polygon
		// into that bitmap's pixels and draws the current colour image warped onto it; the result
		// is stored in bmOverlay.
		DataSyncTask.isActivityAlive = false;
		Bitmap current = getCurrentBitmap(galleryItemPager.getCurrentItem(),
				gallery.getSelectedItemPosition());

		Bitmap bmp1;

		try {
			// The first attempt asks for 1024 by 768; on any exception the photo is decoded again
			// at the display size.
			bmp1 = ImageTools.decodeFile(imagePath, 1024, 768);
			// Create a bitmap the same size as the decoded image
			bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
					bmp1.getConfig());
		} catch (Exception e) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			bmp1 = ImageTools.decodeFile(imagePath, displayMetrics.widthPixels,
					displayMetrics.heightPixels);
			// Create a bitmap the same size as the decoded image
			bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(),
					bmp1.getConfig());
		}
		int widthOfdecodedBmp = bmp1.getWidth();
		int heightOfDecodedBmp = bmp1.getHeight();
		float[] PolygonfloatPoints = new float[points.length];
		// Half the height difference between the activity's wide and normal bitmaps, subtracted
		// from y values before scaling; with 600 and 480 the gap is 60.
		float topHieghtGap = (TryItNowActivity.wideBitmapHeight - TryItNowActivity.bitmapHeight) / 2.0F;
		// map the points onto the decoded bitmap
		for (int i = 0; i < points.length; i++) {
			// Even indices are x values and odd indices are y values, as in the points layout.
			if (i % 2 == 0) {
				PolygonfloatPoints[i] = points[i] * widthOfdecodedBmp
						/ TryItNowActivity.wideBitmapWidth;
			} else {
				// With the 60 gap above, bitmapHeight 480 and a decoded height of 960, y = 300
				// becomes 240 * 960 / 480 - 8 = 472.
				PolygonfloatPoints[i] = (points[i] - topHieghtGap)
						* heightOfDecodedBmp / TryItNowActivity.bitmapHeight
						- 8;
			}

		}

		Canvas comboImage = new Canvas(bmOverlay);
		// The room photo fills the canvas first so the product is drawn on top of it.
		comboImage.drawBitmap(bmp1, new Matrix(), new Paint());

		// draw the product bitmap in perspective
		Matrix matrix = new Matrix();
		if (current != null) {
			// Same corner order as in instantiateItem, but the target is the polygon in
			// decoded-photo pixels rather than view pixels.
			matrix.setPolyToPoly(new float[] {
					0,
					0,
					current.getWidth(),
					0,
					current.getWidth(),
					current.getHeight(),
					0,
					current.getHeight()

			}, 0, PolygonfloatPoints, 0, 4);
			comboImage.drawBitmap(current, matrix, new Paint());
			// Both source bitmaps are recycled once drawn, leaving bmOverlay as the only bitmap
			// the caller has to release.
			current.recycle();

		}
		bmp1.recycle();
		System.gc();
		dataSyncTask = new DataSyncTask(getActivity());
		return bmOverlay;
	}

	/**
	 * Thumbnails for the current product's colours; the count and each image follow the pager's
	 * current item, so the adapter is replaced when the page changes.
	 */
	private class ImageAdapter extends BaseAdapter {

		public ImageAdapter(Context c) {
			ctx = c;

		}

		/**
		 * Zero when there are no products or the pager is on the extra last page.
		 */
		public int getCount() {
			if (products.size() > 0
					&& products.size() > galleryItemPager.getCurrentItem()) {
				return products.get(galleryItemPager.getCurrentItem()).imagesIds.size();
			}
			return 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call builds a new 40 dp ImageView and decodes its bitmap again through
		 * getCurrentBitmap.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(ctx);
			Bitmap resource = getCurrentBitmap(galleryItemPager.getCurrentItem(),
					position);
			iv.setImageBitmap(resource);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setLayoutParams(new Gallery.LayoutParams(DisplayUtils
					.getDpiSpecificValue(getActivity(), 40),
					DisplayUtils.getDpiSpecificValue(getActivity(), 40)));
			iv.setBackgroundResource(R.drawable.gallery_item_border);
			return iv;
		}

		Context ctx;
	}

	/**
	 * Tapping the overlay dismisses it and sets the same flag as the timer, so it is not shown
	 * again.
	 */
	private View.OnClickListener instructionsImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			instructionsImageView.setVisibility(View.GONE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(BaseActivity.Prefs.isTryItNowViewPagerShown, true);
			editor.commit();

		}
	};

	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// On the extra last page there is no product, so the polygon view keeps its bitmap.
			if (galleryItemPager.getCurrentItem() < products.size())
				polygonBitmapView.setCurrentBitmap(getCurrentBitmap(
						galleryItemPager.getCurrentItem(),
						gallery.getSelectedItemPosition()));

		}
	};
}
