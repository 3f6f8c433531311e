/*
 * Collects the customer's name, address, phone and email, checks the required fields, and builds a
 * sample order request with one free unit of each chosen item, which it sends through
 * ServiceRequestHelper. When the reply holds an order id, each item is saved with that id through
 * DataBaseManager and a thank-you dialog appears whose OK button pops the back stack. Other
 * replies and failures show an error dialog and leave the form as it was. The click listener and
 * the order listener both read the same items list given to the constructor.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.SampleOrderRequestBean;
import com.renlevel.android.db.DataBaseManager;
import com.renlevel.android.io.ServiceRequestHelper;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Takes the customer's details and orders the chosen free samples from the shop.
 */
public class OrderInfoFragment extends BaseFragment {

	/**
	 * The samples to order, given by the caller; both the request items and the saved order rows
	 * are built from this list.
	 */
	private ArrayList<GenericDao> items;
	private EditText firstName, lastName, address1, address2, city, postalCode, phone, email;
	private Spinner state;
	private ProgressDialog progressDialog;

	public OrderInfoFragment() {
	}

	@SuppressLint("ValidFragment")
	public OrderInfoFragment(String title, ArrayList<GenericDao> items) {
		super(title);
		this.items = items;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_info, container, false);
		firstName = (EditText) view.findViewById(R.id.editText1);
		lastName = (EditText) view.findViewById(R.id.editText2);
		address1 = (EditText) view.findViewById(R.id.editText3);
		address2 = (EditText) view.findViewById(R.id.editText4);
		city = (EditText) view.findViewById(R.id.editText5);
		state = (Spinner) view.findViewById(R.id.orderInfoStatesSpinner);
		postalCode = (EditText) view.findViewById(R.id.editText6);
		phone = (EditText) view.findViewById(R.id.editText7);
		email = (EditText) view.findViewById(R.id.editText8);
		view.findViewById(R.id.bottomButton).setOnClickListener(onOrderClickListener);
		return view;
	}

	/**
	 * Trimmed text, so a field holding only spaces counts as empty.
	 */
	private static String text(EditText editText) {
		return editText.getText().toString().trim();
	}

	private View.OnClickListener onOrderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean isValid = true;
			for (EditText required : new EditText[] { firstName, lastName, address1, city, postalCode, email }) {
				if (text(required).equals("")) {
					required.setError("Value required");
					isValid = false;
				}
			}
			// The pattern is only tried when the email has text, so an empty email shows just the
			// required error.
			if (!text(email).equals("") && !Patterns.EMAIL_ADDRESS.matcher(text(email)).matches()) {
				email.setError("Please enter a valid email address.");
				isValid = false;
			}
			if (!isValid)
				return;

			SampleOrderRequestBean bean = new SampleOrderRequestBean();
			bean.freeSampleOrder = new SampleOrderRequestBean.SampleOrderRequestBeanWrapper();
			// A fixed affiliate number is sent with every order.
			bean.freeSampleOrder.affiliate = 204;
			SampleOrderRequestBean.SampleOrderRequestBeanCustomer customer = new SampleOrderRequestBean.SampleOrderRequestBeanCustomer();
			customer.firstName = text(firstName);
			customer.lastName = text(lastName);
			customer.address1 = text(address1);
			customer.address2 = text(address2);
			customer.city = text(city);
			customer.state = state.getSelectedItem().toString();
			customer.postalcode = text(postalCode);
			customer.phone = text(phone);
			customer.email = text(email);
			bean.freeSampleOrder.customer = customer;
			bean.freeSampleOrder.items = new ArrayList<SampleOrderRequestBean.SampleOrderRequestBeanItem>();
			for (GenericDao item : items) {
				SampleOrderRequestBean.SampleOrderRequestBeanItem orderItem = new SampleOrderRequestBean.SampleOrderRequestBeanItem();
				orderItem.productId = item.product_id;
				orderItem.imageId = item.image_id;
				// Each item goes in as one unit at zero price; an item listed twice is sent twice.
				orderItem.quantity = 1;
				orderItem.unitPrice = 0;
				bean.freeSampleOrder.items.add(orderItem);
			}
			// Both callbacks of orderListener dismiss this progress dialog.
			progressDialog = ProgressDialog.show(getActivity(), null, "Placing your order...");
			ServiceRequestHelper.orderSamples(orderListener, bean);
		}
	};

	private ServiceRequestHelper.ResponseListener orderListener = new ServiceRequestHelper.ResponseListener() {

		@Override
		public void onSuccess(String responseString) {
			progressDialog.dismiss();
			try {
				// The reply must carry a freeSampleOrder object; a missing object or malformed
				// JSON throws, and the exception's message is shown in the error dialog.
				JSONObject order = new JSONObject(responseString).getJSONObject("freeSampleOrder");
				// Success is judged by the presence of orderId alone; otherwise the reply's
				// message, or an empty string when it has none, is shown.
				if (order.has("orderId")) {
					String orderId = order.getString("orderId");
					// One row per item, all with the same order id.
					DataBaseManager db = new DataBaseManager(getActivity());
					for (GenericDao item : items)
						db.saveMyOrder(item.product_id, item.image_id, orderId);
					showDialog("Thank you", "Your free samples are on their way. Order number " + orderId + ".", true);
				} else {
					showDialog("Error", order.optString("message"), false);
				}
			} catch (Exception e) {
				showDialog("Error", e.getMessage(), false);
			}
		}

		@Override
		public void onFailure(Exception exception) {
			progressDialog.dismiss();
			showDialog("Failure", "Unable to place your order now. Please try after some time.", false);
		}
	};

	/**
	 * isOrdered makes the OK button also pop the back stack; error dialogs only close.
	 */
	private void showDialog(String title, String message, final boolean isOrdered) {
		final Dialog alertDialog = new Dialog(getActivity(), R.style.CenterJustifyThemeNoTitle);
		alertDialog.setContentView(R.layout.dialog_layout);
		((TextView) alertDialog.findViewById(R.id.dialogTitleTextView)).setText(title);
		((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText(message);
		alertDialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// back to the sample pack, which then shows these samples as ordered
				if (isOrdered)
					getFragmentManager().popBackStack();
			}
		});
		alertDialog.show();
	}
}
