/*
 * Shows the room images saved in the ROOMGALLERY table as a grid of checkable rows and acts on the
 * checked rows: share one to Facebook, email several, delete them, or copy them into MY_SAMPLES.
 * loadItemsFromDB fills items, and onCreateView rebuilds the host activity's wishListItems so that
 * index i in both lists is the same row. The checkbox listener, the select-all button and onResume
 * keep isChecked and isSelected in step at each index. Every menu action first shows an error
 * dialog when nothing is checked. The host activity is cast to both RoomGalleryActivity and
 * BaseActivity.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.SampleBean;
import com.renlevel.android.beans.WishlistBeanItem;
import com.renlevel.android.db.DataBaseManager;
import com.renlevel.android.util.DisplayUtils;
import com.renlevel.android.util.FacebookHelper;
import com.renlevel.android.util.ImageTools;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ConfirmSamplesFragment extends BaseFragment {

	/**
	 * Set in onCreateView; onResume and the delete handler use its adapter, so they rely on the
	 * view having been created.
	 */
	GridView gridView;
	int samplesCount;
	/**
	 * Rows read from ROOMGALLERY. loadItemsFromDB assigns a new list each time, so a reference
	 * handed out earlier, such as the one given to RoomGalleryItemViewPagerFragment, keeps the old
	 * list.
	 */
	public ArrayList<GenericDao> items;
	public ArrayList<SampleBean> sampleBeans;
	LayoutInflater inflater;
	/**
	 * Picks the row layout and checkbox id, and the container used by the sync button. When true,
	 * image clicks and checkbox listeners are not installed.
	 */
	boolean isInSamples;
	/**
	 * Shared between saveMySamples, which sets it when a row already exists, and
	 * onOptionsItemSelected, which reads it after its loop and resets it.
	 */
	Boolean alertFlag = false;
	/**
	 * Leaves isInSamples false, so rows use the room-gallery layout and are checkable.
	 */
	public ConfirmSamplesFragment() {
		items = new ArrayList<GenericDao>();
		sampleBeans = new ArrayList<SampleBean>();
	}

	/**
	 * Holds the last WishlistBeanItem built in onCreateView; sendEmail reads its productDao, so
	 * that needs at least one row to have been loaded there.
	 */
	WishlistBeanItem beanItem;

	TextView samplesSelectionCount;


	/**
	 * Stores the caller's sampleBeans list itself rather than a copy, and starts items empty until
	 * loadItemsFromDB runs.
	 */
	@SuppressLint("ValidFragment")
	public ConfirmSamplesFragment(String title, boolean isSample,
			ArrayList<SampleBean> sampleBeans, int samplesCount) {
		super(title);
		isInSamples = isSample;
		items = new ArrayList<GenericDao>();
		this.sampleBeans = sampleBeans;
		this.samplesCount = samplesCount;
	}

	private Integer[] imageIds = { R.drawable.gallery_item,
			R.drawable.gallery_item, R.drawable.gallery_item };

	/**
	 * Reads columns by position in the projection order (0 PRODUCT_ID through 6 TIME). Each row's
	 * price is the first matching product's defaultPrice truncated to int, so 24.99 becomes 24.
	 * Every loaded row starts unchecked.
	 */
	private void loadItemsFromDB() {
		items = new ArrayList<GenericDao>();
		Cursor cursor = null;
		try{
			cursor = database.query("ROOMGALLERY", new String[] { "PRODUCT_ID",
					"IMAGE_PATH", "IMAGE_NAME", "IMAGE_ID", "_ID",
					"IMAGE_LABEL", "TIME" }, null, null, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		// If the query threw, cursor is null here; the resulting exception is caught below and
		// items stays empty.
		try {
			// On an empty cursor this leaves isAfterLast true, so the loop body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				GenericDao wishlistItem = new GenericDao();
				wishlistItem.name = cursor.getString(2);
				wishlistItem.product_id = cursor.getInt(0);
				wishlistItem.image_path = cursor.getString(1);
				wishlistItem.image_id = cursor.getInt(3);
				wishlistItem._id = cursor.getInt(4);
				wishlistItem.image_label = cursor.getString(5);
				wishlistItem.time = cursor.getString(6);
				// An empty product list makes get(0) throw; the catch below then stops the load,
				// keeping the rows already added.
				wishlistItem.price = (int) ((RoomGalleryActivity) getActivity())
						.getProductsFromDB(wishlistItem.product_id).get(0).defaultPrice;
				wishlistItem.isChecked = false;

				items.add(wishlistItem);

				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor only when an exception skipped the close inside the try.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	/**
	 * Uses the button's current label to choose a direction. With the label "Select All" and three
	 * rows, all three become checked, the matching wishListItems entries are marked selected, and
	 * the label flips to "Deselect All". With no rows the loop does not run, and the label follows
	 * the previous buttonFlag value.
	 */
	private View.OnClickListener onSelectAllClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			for (int i = 0; i < items.size(); i++) {
					if(((TextView) view).getText().equals("Select All")){
						items.get(i).isChecked = true;
						buttonFlag = true;
					}
					else{
						items.get(i).isChecked = false;
						buttonFlag = false;
					}	
					((RoomGalleryActivity) getActivity()).wishListItems.get(i).isSelected =  items.get(i).isChecked;
			}
			((TextView) view).setText(buttonFlag == true ? "Deselect All": "Select All");
			((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		}
	};
	/**
	 * Records the direction of the last select-all pass so the label can be set after the loop.
	 */
	private boolean buttonFlag = true;
	
	/**
	 * Adds items 3 and 4, which onOptionsItemSelected dispatches on.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		menu.add(Menu.FIRST, 3, 0, "Share");
		menu.add(Menu.FIRST, 4, 0, "Delete");
		super.onCreateOptionsMenu(menu, inflater);
	}
	/**
	 * Returns false for an empty list.
	 */
	private boolean areAnyItemsSelected(){
		Boolean isanySelected = false;
		for(int i=0;i<items.size();i++){
			if(items.get(i).isChecked){
				isanySelected = true;
			}
		}		
		return isanySelected;
	}
	/**
	 * Looks up the window title view before setContentView so it can be hidden, then fills the
	 * custom layout with a fixed error message.
	 */
	private void showAlertDialog(){
		final Dialog alertDialog = new Dialog(getActivity(),R.style.CenterJustifyTheme);
		TextView title = (TextView) alertDialog.findViewById(android.R.id.title);
		title.setVisibility(View.GONE);
		alertDialog.setContentView(R.layout.dialog_layout);
		
		final TextView dialogTitle = (TextView) alertDialog.findViewById(R.id.dialogTitleTextView);
		final TextView dialogDescription = (TextView) alertDialog.findViewById(R.id.dialogDescTextView);
		dialogTitle.setText("Error");
		dialogDescription.setText("No items selected");
		final Button okButton = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				
			}
		});
		
		alertDialog.show();
	}
	/**
	 * Every branch sits behind the selection check. The superclass result is returned whichever
	 * branch ran.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if(!areAnyItemsSelected()){
			showAlertDialog();
		}else{
			
			// Copies each checked row into MY_SAMPLES. counter counts the checked rows so the
			// duplicate message can be singular or plural; for example, two checked rows with one
			// duplicate gives the plural text.
			if (item.getItemId() == 2) {
				int counter = 0;
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).isChecked) {
						saveMySamples(i);
						counter++;
					}
				}
				if (alertFlag) {
					alertFlag = false;
					final Dialog alertDialog = new Dialog(getActivity(),R.style.CenterJustifyTheme);
					alertDialog.setTitle("Duplicate Item");
					alertDialog.setContentView(R.layout.dialog_layout);
					final TextView dialogTitle = (TextView) alertDialog.findViewById(R.id.dialogTitleTextView);
					dialogTitle.setVisibility(View.GONE);
					final TextView dialogDescription = (TextView) alertDialog.findViewById(R.id.dialogDescTextView);
					final Button okButton = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});

					if(counter>1){
						dialogDescription.setText("One or more products you selected already exists in your sample cart.");	
					}else{
						dialogDescription.setText("This product already exists in your sample cart.");
					}					
					alertDialog.show();
				}
			}
			// Opens a share chooser dialog with Facebook and email entries. Each entry dismisses
			// this dialog itself.
			if (item.getItemId() == 3) {
				final Dialog alertDialog = new Dialog(getActivity(),R.style.CenterJustifyThemeNoTitle);
				
				alertDialog.setContentView(R.layout.fragment_dialog_share_options);
				TextView inputDialogFaceBookView = (TextView) alertDialog.findViewById(R.id.inputDialogFaceBook);
				inputDialogFaceBookView.setOnClickListener(new View.OnClickListener(){

					// Created when the listener is built, using the activity's Facebook instance.
					FacebookHelper fbhelper = new FacebookHelper(getActivity(), ((RoomGalleryActivity)getActivity()).facebook);
					
					// Walks every checked row; the last checked row's path and product name win.
					// onClick allows only one checked row through, so that row is the one posted.
					private void postMessage(){
						int counter = 0;
						String productName = "";
						String path = "";
						
						Map<String,String> params = new HashMap<String, String>();
						params.put("Shared Through","FaceBook");
						for(int i=0; i<items.size(); i++){
							if(items.get(i).isChecked){
								counter++;
								path= items.get(i).image_path;
								params.put("Product Name", items.get(i).name);
								productName = ((RoomGalleryActivity) getActivity()).getProductsFromDB(items.get(i).product_id).get(0).name;
								params.put("Image Name", items.get(i).image_label);
							}
						}
						FlurryAgent.logEvent("SharedRoom",params);
						
						// Posts the product name with the image at path; every result callback
						// below only logs or ignores the outcome.
						fbhelper.updsteStatement("I customized " + productName + " with the www.storefront.example Window Shopper!", path,
							new Facebook.DialogListener() {
								
								@Override
								public void onFacebookError(FacebookError e) {
									
									Log.e("Facebook error",e.toString());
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
					}
					@Override
					public void onClick(View v) {
						// Allows at most one checked row. For two or more, it shows an error whose
						// OK button also closes the share dialog, and returns before any login.
						int counter =0;
						for(int i=0; i<items.size(); i++){
							if(items.get(i).isChecked){
								counter++;
							}
						}
						if(counter>1){
							final Dialog newalertDialog = new Dialog(getActivity(), R.style.CenterJustifyTheme);
							TextView title = (TextView) newalertDialog.findViewById(android.R.id.title);
							title.setVisibility(View.GONE);
							newalertDialog.setContentView(R.layout.dialog_layout);

							final TextView dialogTitle = (TextView) newalertDialog.findViewById(R.id.dialogTitleTextView);
							final TextView dialogDescription = (TextView) newalertDialog.findViewById(R.id.dialogDescTextView);
							dialogTitle.setText("Too many images");
							dialogDescription.setText("Please select only one item to share on facebook.");
							final Button okButton = (Button) newalertDialog.findViewById(R.id.dialogButtonOK);
							okButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									newalertDialog.dismiss();
									alertDialog.dismiss();
								}
							});
							
							newalertDialog.show();
							
							
							return;
						}
						

						// Both the completion callback and the synchronous-login callback lead to
						// postMessage, so the post follows whichever path the helper takes.
						fbhelper.login(new FacebookHelper.FacebookHelperListener(){

							@Override
							public void onFacebookError(FacebookError e) {
								
								
							}

							@Override
							public void onError(DialogError e) {
								
								
							}

							@Override
							public void onComplete(Bundle values) {
								
								postMessage();
							}

							@Override
							public void onCancel() {
								
								
							}

							@Override
							public void onSynchronousLogin() {
								
								postMessage();
							}});
						// Closes the chooser right after starting login; the post continues
						// through the callbacks.
						alertDialog.dismiss();
					}});
				TextView emailView = (TextView) alertDialog.findViewById(R.id.inputDialogEmail);
				emailView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendEmail();
						alertDialog.dismiss();
					}
				});
				
				alertDialog.show();
			}

			// Counts checked rows only to pick the singular or plural confirmation string.
			if (item.getItemId() == 4) {
				int counter =0;
				for(int i=0; i<items.size(); i++){
					if(items.get(i).isChecked){
						counter++;
					}
				}
				ConfirmDialogFragment cdf;
				if(counter>1){
					cdf = ConfirmDialogFragment.newInstance(
							R.string.empty,	R.string.delete_gallery_items,R.string.ok, R.string.cancel);	
				}else{
					cdf = ConfirmDialogFragment.newInstance(
							R.string.empty,R.string.delete_gallery_item,R.string.ok, R.string.cancel);
				}
				

				// Each checked row is removed from the database by _id and from both lists at the
				// same index. This keeps wishListItems aligned with items.
				cdf.setOnDialogButtonClickListener(new ConfirmDialogFragment.OnDialogButtonClickListener() {

					@Override
					public void doPositiveClick() {
						try {
							// The loop walks the list it shrinks; going backwards keeps every
							// not-yet-visited index pointing at the same row.
							for (int i = items.size() - 1; i >= 0; i--) {
								if (items.get(i).isChecked) {
									Log.d("delete", "deleted "
											+ items.get(i).name);
									// A new DataBaseManager is made for each deleted row.
									DataBaseManager db = new DataBaseManager(
											getActivity());
									db.deleteRoomGalleryItem(items
											.get(i)._id);
									(((RoomGalleryActivity) getActivity()).wishListItems)
											.remove(i);
									items.remove(i);
								}
							}
						} finally {
							// The nested finally resets the adapter and checks for an empty
							// gallery even if the reload throws.
							try {	
								// Replaces items with a fresh, all-unchecked read of the table;
								// wishListItems keeps its remaining entries, which were removed in
								// step.
								loadItemsFromDB();
							}finally {
								gridView.setAdapter(new ImageAdapter());
								gridView.invalidate();
								// An empty gallery shows a notice, and its OK button finishes the
								// whole activity.
								if(items.size()==0){
									final Dialog alertDialog = new Dialog(getActivity(),R.style.CenterJustifyThemeNoTitle);
									alertDialog.setContentView(R.layout.dialog_layout);
									
									final TextView dialogTitle = (TextView) alertDialog.findViewById(R.id.dialogTitleTextView);
									dialogTitle.setVisibility(View.GONE);
									final TextView dialogDescription = (TextView) alertDialog.findViewById(R.id.dialogDescTextView);
									dialogDescription.setText("There are no images in your gallery yet. Save room images to your gallery through the Windows Shopper feature.");
									final Button okButton = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
									okButton.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											alertDialog.dismiss();
											getActivity().finish();
										}
									});
									alertDialog.show();
										}
							}
							
						}
					}

					@Override
					public void doNegativeClick() {
						// Dismisses without changing any row.
						cdf.dismiss();
					}
				});
				cdf.show(getFragmentManager(), "dialog");
			}
		
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the inflater for ImageAdapter. It then loads the rows and builds one WishlistBeanItem
	 * for each before the adapter is attached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_confirm_samples,
				container, false); 

		
		loadItemsFromDB();

		setHasOptionsMenu(true);
		// Rebuilds the activity's wishListItems with one WishlistBeanItem per gallery row, so index
		// i there corresponds to items.get(i) for the selection sync used elsewhere.
		((RoomGalleryActivity) getActivity()).wishListItems.clear();
		for (int i = 0; i < items.size(); i++) {
			ProductDao productDao = ((RoomGalleryActivity) getActivity())
					.getProductsFromDB(items.get(i).product_id).get(0);
			beanItem = new WishlistBeanItem();
			beanItem.productDao = productDao;
			beanItem.roomName = items.get(i).name;
			beanItem.currentColor = items.get(i).image_id;
			beanItem.price = items.get(i).price;
			Log.d("Price",items.get(i).price+"");
			// Points at the cached render named from the product id and image id; product 12 with
			// image 3 gives appCacheDir + "/12_3.png", the same pattern saveMySamples uses.
			beanItem.imagePath = Uri.parse(((MyApplication) getActivity()
					.getApplication()).appCacheDir.getAbsolutePath()
					+ "/"
					+ productDao.id
					+ "_"
					+ items.get(i).image_id
					+ ".png");
			beanItem.isSelected = false;
			(((RoomGalleryActivity) getActivity()).wishListItems).add(beanItem);

		}
		// Hidden on screen, yet the label and click listener are still set.
		Button sync = (Button) view.findViewById(R.id.bottomButton);
		sync.setVisibility(View.GONE);
		sync.setText("Sync to Web Wishlist");
		gridView = (GridView) view.findViewById(R.id.cinfirmSamplesGridView);
		Log.d("Debug", "image Adapter set");
		gridView.setAdapter(new ImageAdapter());
		samplesSelectionCount = (TextView) view
				.findViewById(R.id.confirmSamplesSelectedTextView);
		samplesSelectionCount.setVisibility(View.GONE);
		sync.setOnClickListener(onSyncToWebClickListener);
		return view;
	}

	/**
	 * Opens a WishListFragment over the activity's wishListItems in the container chosen by
	 * isInSamples, after the usual empty-selection check.
	 */
	private View.OnClickListener onSyncToWebClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(!areAnyItemsSelected()){
				showAlertDialog();
			}else{
				int id = isInSamples ? R.id.tryItNowContainer
						: R.id.roomContainerLayout;
				((BaseActivity) getActivity()).attachFragment(id, new WishListFragment("",
						((RoomGalleryActivity) getActivity()).wishListItems), true, R.string.empty);
				
			}
		}
	};

	/**
	 * Removes the navigation buttons that onResume installs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		((BaseActivity) getActivity()).removeNavigationBarButtons();
	}

	/**
	 * Reloads rows, which start unchecked, then copies isSelected back by index; this needs
	 * wishListItems to be at least as long as items. For example, selections true, false, true
	 * leave the button as select_all, because any unchecked row switches it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).setupNavigationButton(
				R.string.deselect_all, onSelectAllClickListener, false);
		loadItemsFromDB();
		for (int i = 0; i < items.size(); i++) {
			items.get(i).isChecked = ((RoomGalleryActivity) getActivity()).wishListItems
					.get(i).isSelected;
			if(!items.get(i).isChecked){
				((BaseActivity) getActivity()).setupNavigationButton(
						R.string.select_all, onSelectAllClickListener, false);		
			}
		}
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		
	}

	/**
	 * Positions index items directly, and getItem and getItemId both return the position itself.
	 */
	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			Log.d("Status", "Items size " + items.size());
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			int resId = isInSamples ? R.layout.grid_view_item_confirm_samples
					: R.layout.grid_view_item_room_galley;
			// Every row is inflated anew; a recycled view is never reused.
			if (convertView == null || convertView instanceof View) {
				view = inflater.inflate(resId, parent, false);
				view.setTag(new ViewHolder(view));
			}
			holder = (ViewHolder) view.getTag();
			

			GenericDao gDao = items.get(position);
			// Decodes the file at a 50-unit display-specific size for each row; a row without a
			// path keeps the layout's default image.
			if (gDao.image_path != null) {
				holder.imageView.setImageBitmap(ImageTools.decodeFile(gDao.image_path,
						DisplayUtils.getDpiSpecificValue(getActivity(), 50),
						DisplayUtils.getDpiSpecificValue(getActivity(), 50)));
			}
			// Tapping an image opens a pager over the current items list, starting at this row.
			if(!isInSamples){
				holder.imageView
				.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						((BaseActivity) getActivity()).attachFragment(
								R.id.roomContainerLayout,
								new RoomGalleryItemViewPagerFragment(items,
										position), true, "Study");
					}
				});
			}
			
			holder.checkBox.setText(gDao.name);
			// The initial state is set before the listener is attached, so it does not trigger the
			// listener.
			if(!isInSamples){
				if (gDao.isChecked) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// Keeps this row's index for the listener.
					int pos = position;
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						// Ignores events for an index past the end of items, which can happen
						// after rows are deleted.
						if (items.size() > pos) {
							if (isChecked) {
								(((RoomGalleryActivity) getActivity()).wishListItems)
										.get(pos).isSelected = true;
								items.get(pos).isChecked = true;
							} else {
								(((RoomGalleryActivity) getActivity()).wishListItems)
										.get(pos).isSelected = false;
								items.get(pos).isChecked = false;
							}
								// Counts checked rows; for example, 4 of 4 checked shows
								// deselect_all, while 3 of 4 shows select_all.
								int counter = 0;
							for(int i=0;i<items.size();i++){
								if(items.get(i).isChecked){
									counter++;
								}
							}
							if (counter == items.size()) {
								((BaseActivity) getActivity())
										.setupNavigationButton(
												R.string.deselect_all,
												onSelectAllClickListener,
												false);
							}else{	
							((BaseActivity) getActivity()).setupNavigationButton(
								R.string.select_all,onSelectAllClickListener, false);	
							}
							// Keeps the box matching the stored state.
							holder.checkBox.setChecked(items.get(pos).isChecked);
						}
					}
				});
			}
			// In samples mode the box is shown unchecked with a custom drawable and gets no
			// listener.
			if(isInSamples){
				holder.checkBox.setChecked(false);
				holder.checkBox.setButtonDrawable(R.drawable.rounded_corners_style);
			}
		
			// Even and odd positions get different border drawables.
			if (position % 2 == 0) {
				view.setBackgroundResource(R.drawable.item_border_bottom_right);
			} else {
				view.setBackgroundResource(R.drawable.item_border_bottom);
			}
			view.setPadding(5, 0, 0, 0);
			return view;
		}
	}

	/**
	 * Both modes share the image view id; the checkbox id depends on isInSamples.
	 */
	private class ViewHolder {
		ImageView imageView;
		CheckBox checkBox;

		public ViewHolder(View convertView) {
			imageView = (ImageView) convertView
					.findViewById(R.id.gridViewItemConfirmSamplesImageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(8, 8, 8, 8);
			checkBox = (CheckBox) convertView
					.findViewById(isInSamples ? R.id.gridViewItemConfirmSamplesCheckBox
							: R.id.roomGallaryItemTextView);
		}
	}

	/**
	 * Joins one HTML block per checked row and attaches each row's image file. It then sends a
	 * single ACTION_SEND_MULTIPLE intent through a chooser. A row that throws adds neither text
	 * nor attachment, and the rest still go out.
	 */
	public void sendEmail() {
		String body = "";
		String sub = "Custom Blinds Created with The Window Shopper";
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isChecked) {
				File file = null;
				try {
					ProductDao productDao = ((RoomGalleryActivity) getActivity())
							.getProductsFromDB(items.get(i).product_id).get(0);
					// currentColor is the place of the row's image id among the product's images.
					body += getEmailBody(productDao, productDao.imagesIds.indexOf(items.get(i).image_id),
							items.get(i).image_path);

					file = new File(items.get(i).image_path);
					Uri u = Uri.fromFile(file);
					uriList.add(u);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		String path = beanItem.productDao.imagePath;
		File file = new File(
				android.os.Environment.getExternalStorageDirectory(),
				getString(getActivity().getApplicationInfo().labelRes));

		File file2 = new File(path);
		Log.d("dir", file.getAbsolutePath());

		// The body goes in as Spanned text from Html.fromHtml, and the Uri list goes in as
		// EXTRA_STREAM.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(body));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
		emailIntent.putExtra(Intent.EXTRA_STREAM, uriList);
		startActivity(Intent.createChooser(emailIntent, "Share via:"));

	}

	/**
	 * Builds one HTML paragraph with the product link, file name, color label, description, fixed
	 * dimensions and price. It also logs an email share event.
	 */
	public String getEmailBody(ProductDao productDao, int currentColor,
			String path) {
		String body = "";
		body += "<p>Product Name:\t"
				+ productDao.name
				+ " < <a href =\"http://www.storefront.example/control/product/productID,"
				+ productDao.id
				+ "\"> http://www.storefront.example/control/product/productID,"
				+ productDao.id + "</a> >" + "<br/>Image Name:\t"
				+ path.substring(path.lastIndexOf('/') + 1, path.length())
				+ "<br/>Color:\t" + productDao.labels.get(currentColor)
				+ "<br/>Description:\t" + productDao.description
				+ "<br/>Dimensions:\t36\"X60\"" + "<br/>Price:\t $"
				+ String.format(Locale.US, "%.2f", productDao.defaultPrice);
		Map<String , String> params = new HashMap<String, String>();
		params.put("Shared Through","Email");
		
		params.put("Product Name",productDao.name);
		params.put("Image Name",productDao.labels.get(currentColor));
		FlurryAgent.logEvent("SharedRoom",params);
		
		return body;
	}
	
	/**
	 * Builds a sample entry pointing at the cached render for this row's product and image. It
	 * inserts the entry only when MY_SAMPLES has no row with the same IMAGE_ID and PRODUCT_ID.
	 * Exceptions are printed and not rethrown.
	 */
	public void saveMySamples(int position) {
		try {
			GenericDao item = new GenericDao();
			item.product_id = items.get(position).product_id;
			item.image_path = Uri.parse(
					((MyApplication) getActivity().getApplication()).appCacheDir
							.getAbsolutePath()
							+ "/"
							+ items.get(position).product_id
							+ "_"
							+ items.get(position).image_id + ".png").getPath()
					.toString();
			item.image_id = items.get(position).image_id;
			item.name = items.get(position).image_label;
			

			Cursor cursor = null;
			try {
			    // Both ids are ints joined straight into the selection text, with no selection
			    // arguments.
			    cursor = database.query("MY_SAMPLES", null, "IMAGE_ID" + " = " + item.image_id + " AND "+"PRODUCT_ID"+" = "+item.product_id, null, null, null, null);
		        if (cursor != null && cursor.getCount()>0) {
		        	// Only sets the flag; onOptionsItemSelected resets it after its loop, so
		        	// within one pass it stays set after the first duplicate.
		        	alertFlag = true;
			    }

			    
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
			if(!alertFlag){
			DataBaseManager db = new DataBaseManager(getActivity());
			// Each call creates its own DataBaseManager for the insert, then logs a ProductSaved
			// event.
			db.insertOrUpdateMySamplesItem(item);
			
			Map<String , String> params = new HashMap<String, String>();
			params.put("Product Name",item.name);
			params.put("Image Name",item.image_label);
			FlurryAgent.logEvent("ProductSaved",params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
