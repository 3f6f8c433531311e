/*
 * Holds one sample's title, product and currentColor, inflates fragment_sample_details, and sends
 * an image load request through the application's shared HttpImageManager. The no-argument
 * constructor is for framework re-creation and leaves productDao null.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.httpimage.HttpImageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.ProductDao;

public class SamplesDetailsFragment extends BaseFragment {

	private ProductDao productDao;
	private int currentColor;
	public SamplesDetailsFragment() {
	}

	@SuppressLint("ValidFragment")
	public SamplesDetailsFragment(String title, ProductDao productDao, int currentColor) {
		super(title);
		this.currentColor = currentColor;
		this.productDao = productDao;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The manager comes from the application object, so all screens share one image loader.
		HttpImageManager manager = ((MyApplication) getActivity().getApplication()).getHttpImageManager();
		ImageView imageView = null;

		manager.loadImage(new HttpImageManager.LoadRequest(
				Uri.parse(""), imageView));

		View inflate = inflater.inflate(R.layout.fragment_sample_details, container, false);
		return inflate;
	}
}
