/*
 * Builds an alert dialog whose title, message and two button labels are string resource ids kept
 * in the fragment arguments, and hands a press of either button to the listener set on it. Callers
 * create it through newInstance and set the listener before it is shown.
 */
package com.renlevel.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks a yes or no question and reports the answer to its listener.
 */
public class ConfirmDialogFragment extends DialogFragment {

	public interface OnDialogButtonClickListener {
		void doPositiveClick();

		void doNegativeClick();
	}

	private OnDialogButtonClickListener listener;

	/**
	 * Packs the four resource ids under the keys that onCreateDialog reads back, so the keys must
	 * match in both places.
	 */
	public static ConfirmDialogFragment newInstance(int title, int message, int positive, int negative) {
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("message", message);
		args.putInt("positive", positive);
		args.putInt("negative", negative);
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt("title"))
				.setMessage(args.getInt("message"))
				.setPositiveButton(args.getInt("positive"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Each button only reports to the listener; the AlertDialog closes itself
						// after the click.
						listener.doPositiveClick();
					}
				})
				.setNegativeButton(args.getInt("negative"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.doNegativeClick();
					}
				}).create();
	}
}
