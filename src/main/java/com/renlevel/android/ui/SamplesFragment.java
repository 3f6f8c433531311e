/*
 * Lists the samples saved in MY_SAMPLES, lets the user tick up to a quota of free samples, and
 * passes the ticked ones to an order screen. The quota is 10 minus the rows already in MYORDERS;
 * onCreateView computes it before loadItemsFromDB, because loading preselects unordered samples up
 * to that quota. The samples list, selectedCount and selectable are shared by the adapter's
 * checkbox and delete listeners and by the bottom button. Each listener rewrites the "N of M
 * Selected" label after changing them. Samples already in MYORDERS stay listed but lose their
 * checkbox.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.SampleBean;
import com.renlevel.android.db.DataBaseManager;
import com.renlevel.android.ui.ConfirmDialogFragment.OnDialogButtonClickListener;

import java.util.ArrayList;

public class SamplesFragment extends BaseFragment {
	LayoutInflater inflater;
	ListView listView;
	ArrayList<SampleBean> samples;
	Button details;
	TextView selectedItemsCountTextView;
	/**
	 * selectedCount is how many listed samples are ticked; selectable is how many more free
	 * samples may be ordered.
	 */
	int selectedCount = 0, selectable = 10;
	SharedPreferences myPrefs;
	View inflate;

	public SamplesFragment() {

	}

	@SuppressLint("ValidFragment")
	public SamplesFragment(String titleText) {
		super(titleText);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here also reapplies the preselection in loadItemsFromDB, so earlier checkbox
		// choices are replaced when the fragment resumes; the list is redrawn from the new samples,
		// which recounts the selection.
		loadItemsFromDB();
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		super.onCreateView(inflater, container, savedInstanceState);

		selectedCount = 0;
		// For example, 3 rows in MYORDERS leave 7. With 10 or more rows the value is zero or
		// negative, and nothing gets preselected.
		selectable = 10 - numberOfItemsOrdered();

		loadItemsFromDB();
		setHasOptionsMenu(false);
		this.inflater = inflater;
		inflate = inflater.inflate(R.layout.fragment_samples, container,
				false);

		((TextView) inflate.findViewById(R.id.textView2)).setText(selectedCount + " of "
				+ selectable + " Selected");
		listView = (ListView) inflate.findViewById(R.id.listView1);
		listView.setAdapter(new SamplesAdapter());

		inflate.findViewById(R.id.bottomButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The over-quota check comes first, so an over-quota selection is refused
						// even though it is not empty. With no quota left, the message says the 10
						// free samples are already ordered.
						if (selectedCount > selectable) {
							final Dialog alertDialog = new Dialog(getActivity(),
									R.style.CenterJustifyTheme);
							alertDialog.setContentView(R.layout.dialog_layout);

							((TextView) alertDialog.findViewById(R.id.dialogTitleTextView))
									.setText("Sample Cart is full");

							if (selectable>0) {
								((TextView) alertDialog.findViewById(R.id.dialogDescTextView))
										.setText("You have more than "
												+ selectable + " samples selected.");
							}else{
								((TextView) alertDialog.findViewById(R.id.dialogDescTextView))
										.setText("You have already ordered 10 FREE samples.");
							}
							
							alertDialog.findViewById(R.id.dialogButtonOK)
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											alertDialog.dismiss();
										}
									});
							alertDialog.show();

						} else if (selectedCount == 0) {
							final Dialog alertDialog = new Dialog(getActivity(),
									R.style.CenterJustifyTheme);
							alertDialog.setTitle("No Samples Selected");
							alertDialog.setContentView(R.layout.dialog_layout);

							alertDialog.findViewById(R.id.dialogTitleTextView).setVisibility(View.GONE);
							((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText("Please select the samples you would like to order.");
							
							alertDialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
								}
							});
							alertDialog.show();
						}else {
							// Copies each ticked sample, in list order, into a GenericDao for
							// OrderInfoFragment.
							ArrayList<GenericDao> items = new ArrayList<GenericDao>();
							for (int i = 0; i < samples.size(); i++) {
								if (samples.get(i).isSelected) {
									GenericDao item = new GenericDao();
									item.heightFeet = samples.get(i).heightFeet;
									item.heightInches = samples.get(i).heightInches;
									item.image_id = samples.get(i).imageId;
									item.image_path = samples.get(i).imageLocation;
									item.isChecked = samples.get(i).isSelected;
									item.name = samples.get(i).imageName;
									item.price = (int) samples.get(i).price;
									item.product_id = samples.get(i).productId;
									item.widthFeet = samples.get(i).widthFeet;
									item.widthInches = samples.get(i).widthInches;

									items.add(item);
								}
							}

							((BaseActivity) getActivity()).attachFragment(
									R.id.samplesContainerLayout,
									new OrderInfoFragment(getResources()
											.getString(R.string.order_info),
											items), true,
									R.string.order_info);
						}

					}
				});

		return inflate;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.room_gallery_menu, menu);
	}

	private class SamplesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return samples.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the sample; the listeners read samples
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Runs a MYORDERS query for every row drawn.
			Boolean isThisAlreadyOrdered = isAlreadyOrdered(
					samples.get(position).productId,
					samples.get(position).imageId);
			ViewHolder holder;
			// Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
			// returns its stored holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_row_samples,
						parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			holder = (ViewHolder) convertView.getTag();

			holder.titleTextView.setText(samples.get(position).productDao.name);
			holder.descriptionTextView.setText(samples.get(position).imageName);
			// Each draw replaces the listeners, so they act on this row's position rather than the
			// one the recycled view showed before.
			holder.details.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((BaseActivity) getActivity()).attachFragment(
							R.id.samplesContainerLayout,
							new SamplesDetailsFragments(getResources()
									.getString(R.string.my_samples),
									samples.get(position)), true,
							R.string.my_samples);
				}
			});

			Uri Imageuri = Uri
					.parse(((MyApplication) getActivity().getApplication())
							.appCacheDir
							.getAbsolutePath()
							+ "/"
							+ samples.get(position).productId
							+ "_"
							+ samples.get(position).imageId + ".png");
			holder.imageView.setImageURI(Imageuri);
			holder.delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final ConfirmDialogFragment cdf = ConfirmDialogFragment
							.newInstance(R.string.empty,
									R.string.delete_samples_item, R.string.ok,
									R.string.cancel);
					cdf.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
						@Override
						public void doPositiveClick() {
							// The list update sits in finally, so the row leaves the screen and
							// the count drops even if the database delete throws.
							try {
								DataBaseManager db = new DataBaseManager(
										getActivity());

								db.deleteMySamplesItem(
										samples.get(position).productId,
										samples.get(position).imageId);
							} finally {
								// Checked before the removal, since afterwards position points at
								// the next sample.
								if (samples.get(position).isSelected) {
									selectedCount--;
								}
								samples.remove(position);
								((TextView) inflate
										.findViewById(R.id.textView2))
										.setText(selectedCount
												+ " of "
												+ selectable
												+ " Selected");
								((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

								// Deleting the last sample shows a notice whose OK button also
								// finishes the activity.
								if (samples.size()==0) {
									final Dialog alertDialog = new Dialog(getActivity(),
											R.style.CenterJustifyThemeNoTitle);
									alertDialog.setContentView(R.layout.dialog_layout);

									alertDialog.findViewById(R.id.dialogTitleTextView).setVisibility(View.GONE);

									((TextView) alertDialog.findViewById(R.id.dialogDescTextView))
											.setText("No samples have been added yet. Add samples through the Room Gallery or Windows Shopper feature.");

									alertDialog.findViewById(R.id.dialogButtonOK)
											.setOnClickListener(new OnClickListener() {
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

						@Override
						public void doNegativeClick() {
							cdf.dismiss();
						}
					});
					cdf.show(getFragmentManager(), "dialog");
				}
			});

			// Attached before the setChecked call below. That call then fires this listener for
			// the current position, not the previous one on a recycled view, and keeps the count
			// in step with the preselection.
			holder.checkBox
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						private boolean alertFlag = false;

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								samples.get(position).isSelected = true;
							} else {
								samples.get(position).isSelected = false;
							}
							// Recounts from scratch and requeries the quota rather than adjusting
							// by one, so the label stays correct after deletes and orders.
							selectedCount = 0;
							
							selectable = 10 - numberOfItemsOrdered();

							for (int i = 0; i < samples.size(); i++) {
								if (samples.get(i).isSelected) {
									selectedCount++;
								}
							}

							// For example, with a quota of 2 and two boxes ticked, ticking a third
							// gives 3 > 2. The tick is undone in the data and the count goes back
							// to 2.
							if (isChecked && selectedCount > selectable) {
								selectedCount--;
								samples.get(position).isSelected = false;
								final Dialog alertDialog = new Dialog(getActivity(),
										R.style.CenterJustifyTheme);
								// only OK closes it, as OK also unticks the box
								alertDialog.setCancelable(false);
								alertDialog.findViewById(android.R.id.title).setVisibility(View.GONE);
								alertDialog.setContentView(R.layout.dialog_layout);
								((TextView) alertDialog.findViewById(R.id.dialogTitleTextView)).setText("Sample Cart is full");
								if (selectable>0) {
									((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText("You have more than "+ selectable + " samples selected.");
								}else{
									((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText("You have already ordered 10 FREE samples.");
								}
								alertDialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										alertDialog.dismiss();
										((CheckBox) buttonView).setChecked(false);
									}
								});
								alertDialog.show();
							}
							((TextView) inflate
									.findViewById(R.id.textView2)).setText(selectedCount
									+ " of "
									+ selectable
									+ " Selected");
							
						}
					});

			// An ordered sample is forced unselected and its checkbox hidden, so it never counts
			// toward selectedCount.
			if (isThisAlreadyOrdered) {
				samples.get(position).isSelected = false;
				holder.checkBox.setVisibility(View.GONE);
			} else {
				holder.checkBox.setClickable(true);
				holder.checkBox.setBackgroundColor(Color.WHITE);
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			// On a new or changed row this fires the listener above, which is how preselected
			// samples reach selectedCount.
			holder.checkBox.setChecked(samples.get(position).isSelected);

			return convertView;

		}
	}

	/**
	 * Holds a row's child views so that recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView titleTextView;
		public TextView descriptionTextView;
		public ImageView imageView;
		public TextView details;
		Button delete;
		public CheckBox checkBox;
		public View view;

		public ViewHolder(View v) {
			view = v;
			this.titleTextView = (TextView) v
					.findViewById(R.id.sampleRowTitleTextView);
			this.descriptionTextView = (TextView) v
					.findViewById(R.id.sampleRowDescriptionTextView);
			this.details = (TextView) v
					.findViewById(R.id.sampleRowDetailsButton);
			this.imageView = (ImageView) v.findViewById(R.id.sampleRowImage);
			this.delete = (Button) v.findViewById(R.id.sampleRowTrashButton);

			this.checkBox = (CheckBox) v
					.findViewById(R.id.sampleRowSelectCheckBox);
		}

	}

	/**
	 * Rebuilds samples from MY_SAMPLES; each row takes the first product returned for its id, and
	 * a row whose id has no product is skipped.
	 */
	private void loadItemsFromDB() {
		Cursor cursor = null;
		try {
			// Reads every MY_SAMPLES row, with no filter or ordering.
			cursor = database.query("MY_SAMPLES", new String[] {
					"IMAGE_PATH", "IMAGE_ID", "PRODUCT_ID",
					"PRICE", "IMAGE_NAME", "WIDTH_INCHES",
					"WIDTH_FEET", "HEIGHT_FEET",
					"HEIGHT_INCHES" }, null, null, null, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			cursor.moveToFirst();
			samples = new ArrayList<SampleBean>();
			if (!cursor.isAfterLast()) {
				do {
					SampleBean bean = new SampleBean();
					bean.imageLocation = cursor.getString(cursor.getColumnIndex("IMAGE_PATH"));
					bean.productId = cursor.getInt(cursor.getColumnIndex("PRODUCT_ID"));
					bean.imageId = cursor.getInt(cursor.getColumnIndex("IMAGE_ID"));
					bean.imageName = cursor.getString(cursor.getColumnIndex("IMAGE_NAME"));
					bean.widthFeet = cursor.getString(cursor.getColumnIndex("WIDTH_FEET"));
					bean.widthInches = cursor.getString(cursor.getColumnIndex("WIDTH_INCHES"));
					bean.heightFeet = cursor.getString(cursor.getColumnIndex("HEIGHT_FEET"));
					bean.heightInches = cursor.getString(cursor.getColumnIndex("HEIGHT_INCHES"));
					ArrayList<ProductDao> products = ((SamplesActivity)getActivity()).getProductsFromDB(bean.productId);
					// a sample whose product is gone from the catalogue is not listed
					if (products.isEmpty())
						continue;
					ProductDao productDao = products.get(0);

					bean.productDao = productDao;
					samples.add(bean);
				} while (cursor.moveToNext());
				// Closed here when rows exist; the finally block closes it when the result was
				// empty.
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(!cursor.isClosed()){
				cursor.close();
			}
		}
		
		// Ordered samples go first; the unordered ones follow and are preselected up to the remaining limit
		ArrayList<SampleBean> orderedSamples = new ArrayList<SampleBean>();
		ArrayList<SampleBean> unOrderedSamples = new ArrayList<SampleBean>();
		for (int i = 0; i < samples.size(); i++) {
			if (isAlreadyOrdered(samples.get(i).productId, samples.get(i).imageId)) {
				orderedSamples.add(samples.get(i));
			}else{
				unOrderedSamples.add(samples.get(i));
			}
		}
		
		// For example, with ordered sample A, unordered samples B, C and D, and a quota of 2, the
		// list becomes A, B, C, D with B and C ticked.
		samples = new ArrayList<SampleBean>();
		for (int i = 0; i < orderedSamples.size(); i++) {
			samples.add(orderedSamples.get(i));
		}
		
		for (int i = 0; i < unOrderedSamples.size(); i++) {
			if (i<selectable) {
				unOrderedSamples.get(i).isSelected = true;
			}
			samples.add(unOrderedSamples.get(i));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Returns whether MYORDERS has any row for this product and image. The int ids are placed
	 * directly into the WHERE clause, e.g. "IMAGE_ID = 3 AND PRODUCT_ID = 12". A failed query
	 * yields false.
	 */
	public Boolean isAlreadyOrdered(int productId, int imageId) {

		Cursor cursor = null;
		Boolean flag = false;
		Log.d("Image Id checking is ", imageId + "");
		try {
			cursor = database.query("MYORDERS", new String[] { "IMAGE_ID",
					"ORDER_ID", "PRODUCT_ID" }, "IMAGE_ID = " + imageId
					+ " AND " + "PRODUCT_ID = " + productId, null, null, null,
					null);
			cursor.moveToFirst();
			
			if (cursor.getCount()>0) {
				flag = true;
			}

			try {
				
				cursor.moveToFirst();

				// The loop only logs each matching row; the result was already decided by the
				// count.
				if (!cursor.isAfterLast()) {
					do {
						Log.d("imageId", cursor.getString(0));
						Log.d("orderId", cursor.getString(1));
						Log.d("ProductId", cursor.getString(2));

					} while (cursor.moveToNext());
					cursor.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
				
			}
		}
		return flag;
	}

	/**
	 * Counts every MYORDERS row regardless of product. Returns 0 if the query throws.
	 */
	public int numberOfItemsOrdered() {

		Cursor cursor = null;
		int count = 0;
		try {
			cursor = database.query("MYORDERS", new String[] { "IMAGE_ID",
					"ORDER_ID", "PRODUCT_ID" }, null, null,
					null, null, null);
			cursor.moveToFirst();
			
			try {
				
				cursor.moveToFirst();
				count = cursor.getCount();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
				
			}
		}
		return count;
	}

	/**
	 * Nothing is saved here; the list is rebuilt from the database in onResume.
	 */
	@Override
	public void onPause() {		
		super.onPause();
	}
}
