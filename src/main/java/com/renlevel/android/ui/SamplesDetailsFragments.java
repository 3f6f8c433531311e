/*
 * Shows one saved sample: the product's name, description and price, the sample's image from the
 * app cache, fixed default width and height labels, and a phone icon that opens a call dialog.
 * onCreateView does all the work in one pass and reads the bean from the fragment arguments, so
 * the screen can be rebuilt from those arguments alone.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.SampleBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Details screen for one saved sample; the two-argument constructor keeps the bean in the
 * arguments, so a fragment the system recreates through the no-argument form reads it back.
 */
public class SamplesDetailsFragments extends BaseFragment {
	LayoutInflater inflater;
	TextView priceTextView, widthInches, widthSize, heightInches, heightSize,
			estimateTextView, dateTextView;
	SampleBean bean;
	static double present_height;
	static double present_width;
	ImageView phone;
	boolean isRoomGallery;
	/**
	 * Shared by every instance and refilled on each onCreateView. The first list holds inch labels
	 * from 7" through 120" (114 entries); the second holds eighth-inch fractions from "0/0" to
	 * "7/8".
	 */
	static List<String> widthInchesList, widthSizesList;

	public SamplesDetailsFragments() {
	}

	@SuppressLint("ValidFragment")
	public SamplesDetailsFragments(String titleText, SampleBean bean) {
		super(titleText);
		this.bean = bean;
		Bundle arguments = new Bundle();
		arguments.putSerializable("bean", bean);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		final View inflate = inflater.inflate(
				R.layout.fragment_sample_details, container, false);

		widthInchesList = new ArrayList<String>();
		for (int i = 7; i < 121; i++) {
			widthInchesList.add(i + "\"");
		}
		widthSizesList = new ArrayList<String>();
		widthSizesList.add("0/0");
		widthSizesList.add("1/8");
		widthSizesList.add("1/4");
		widthSizesList.add("3/8");
		widthSizesList.add("1/2");
		widthSizesList.add("5/8");
		widthSizesList.add("3/4");
		widthSizesList.add("7/8");

		phone = (ImageView) inflate.findViewById(R.id.sampleDatailsPhoneImageView);
		phone.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog shows the number as text; only the Call button dials.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage("(555)010-0199");
				builder.setPositiveButton("Call",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try{
								Intent callIntent = new Intent(
										Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:5550100199"));
								// ACTION_CALL starts the call directly instead of opening a
								// dialer. If no activity handles it, the exception is swallowed
								// and the tap does nothing.
								startActivity(callIntent);
								}catch (ActivityNotFoundException activityException){
								}
							}
						});
				builder.setNegativeButton(
						"Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				// show() must run before the lookup, because the message view exists only once the
				// dialog is shown; the message is then centered.
				TextView textView = (TextView) builder.show().findViewById(
						android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			}
		});
		
		// Needs the "bean" argument. Its ProductDao supplies the name, description, price and
		// image file id used below.
		bean = (SampleBean) getArguments().getSerializable("bean");
		ProductDao productDao = bean.productDao;
		Log.d("Element details", bean.heightFeet+"--"+bean.widthFeet);
		((TextView) inflate.findViewById(R.id.Description)).setText(productDao.description);
		
		((TextView) inflate.findViewById(R.id.sampleDetailsTitleTextView))
				.setText(productDao.name);
		((TextView) inflate.findViewById(R.id.sampleDetailsTextView))
				.setText(bean.imageName);
		((TextView) inflate.findViewById(R.id.sampleDetailsPriceTextTextView))
				.setText("$ " + productDao.defaultPrice);
		
		// The cached image is named productId_imageId.png. For example, product 12 with image 3
		// reads appCacheDir/12_3.png, the same path SamplesFragment builds for its list rows.
		Uri Imageuri = Uri.parse(((MyApplication) getActivity().getApplication()).appCacheDir.getAbsolutePath() + "/" + productDao.id + "_"
				+ bean.imageId + ".png");
		((ImageView) inflate.findViewById(R.id.mySampleDetailsImageView))
				.setImageURI(Imageuri);
		
		priceTextView = (TextView) inflate
				.findViewById(R.id.sampleDetailsPriceTextTextView);
		
		// Overwrites the price set a few lines above with two decimals, e.g. 12.5 as "12.50".
		priceTextView.setText("$ " + String.format(Locale.US, "%.2f", productDao.defaultPrice));

		widthInches = (TextView) inflate
				.findViewById(R.id.roomGalleryDetailsWidthInchesSpinner);
		// The size labels use ProductDao's class-wide default width and height, not the bean's own
		// dimensions; both fraction labels start at 0/0.
		widthInches.setText(ProductDao.defaultWidth + "\"");
		widthSize = (TextView) inflate
				.findViewById(R.id.roomGalleryDetailsWidthSizeSpinner);
		widthSize.setText("  0/0'");
		heightInches = (TextView) inflate
				.findViewById(R.id.roomGalleryDetailsHeightInchesSpinner);
		heightInches.setText(" " + ProductDao.defaultHeight + "\"");
		heightSize = (TextView) inflate
				.findViewById(R.id.roomGalleryDetailsHeightsizeSpinner);
		heightSize.setText("  0/0'");

		return inflate;
	}



}
