package com.renlevel.android.ui;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import com.renlevel.android.acra.MyApplication;

/**
 * A screen part with a title for the nav bar, the app's database, and its host activity seen as
 * the contract T it talks to.
 */
public class BaseFragment<T> extends Fragment {

	private String titleTag;
	protected SQLiteDatabase database;

	public BaseFragment() {
	}

	public BaseFragment(String titleTag) {
		this.titleTag = titleTag;
	}

	public String getTitleTag() {
		return titleTag;
	}

	public void setTitleTag(String titleTag) {
		this.titleTag = titleTag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set only on attach, so database is null before the fragment is attached to an activity.
		database = ((MyApplication) activity.getApplication()).database;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is set only when there is one and the host is a BaseActivity; any other host
		// keeps its current title.
		if (titleTag != null && getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).setTitleText(titleTag);
	}

	/**
	 * Unchecked: the host activity must implement T, or the caller gets a ClassCastException where
	 * it uses the result.
	 */
	@SuppressWarnings("unchecked")
	public T getContract() {
		return (T) getActivity();
	}
}
