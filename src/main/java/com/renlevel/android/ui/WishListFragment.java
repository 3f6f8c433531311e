/*
 * Shows a wish list of the chosen items, plus a login area driven by stored preferences. The
 * constructor copies the items marked selected into the static list RoomGalleryActivity.samples.
 * The list adapter, the quantity spinners and both Contract callbacks then read and write that
 * list, so it is state shared with the activity. onCreateView and onResume read the stored email
 * and password, then show either the sign-in control or the logged-in email with a close-session
 * control. Clicks go to the host through Contract, as onSyncClk with the samples list or as
 * onLoginClicked with the stored credentials.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.WishlistBeanItem;

import java.util.ArrayList;

public class WishListFragment extends BaseFragment<WishListFragment.Contract> implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    private ProductDao productDao;
    private LayoutInflater inflater;
    private ListView listView;
    private Button details;
    private TextView selectedItemsCountTextView;
    private int currentColor;
    private View inflate;
    private String emailId;

    private String password;

    public WishListFragment() {
    }

    @SuppressLint("ValidFragment")
    public WishListFragment(String titleText, ArrayList<WishlistBeanItem> wishListItems) {
        super(titleText);

        // Only the selected items are shown in the wish list
        RoomGalleryActivity.samples = new ArrayList<WishlistBeanItem>();
        // samples was just replaced with a fresh list, so earlier contents are dropped and input
        // order is kept; e.g. A selected, B not, C selected gives [A, C].
        for (int i = 0; i < wishListItems.size(); i++) {
            if (wishListItems.get(i).isSelected) {
                RoomGalleryActivity.samples.add(wishListItems.get(i));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Mode 0 is MODE_PRIVATE; the file name and keys come from BaseActivity.Prefs, the same
        // ones onResume reads.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                BaseActivity.Prefs.name, 0);

        // The literal "EmailId" is the default when no email is stored and is later tested as the
        // not-logged-in marker.
        emailId = sharedPreferences.getString(BaseActivity.Prefs.EmailId, "EmailId");
        // The stored password is the md5 of the one logged in with. It falls back to "EmailId"
        // too, so with no stored password that string is what onLoginClicked receives.
        password = sharedPreferences.getString(BaseActivity.Prefs.Password, "EmailId");
        // Kept for the adapter, which inflates row layouts with it in getView.
        this.inflater = inflater;

        inflate = inflater.inflate(R.layout.fragment_wishlist, container, false);

        // Logged-out state keeps only the sign-in control visible; the else branch hides it and
        // shows the stored email instead.
        if (emailId.equals("EmailId")) {
            inflate.findViewById(R.id.emailIdTextView).setVisibility(View.GONE);
            inflate.findViewById(R.id.closeSession).setVisibility(View.GONE);
        } else {
            inflate.findViewById(R.id.emailId).setVisibility(View.GONE);
            ((TextView) inflate.findViewById(R.id.loginText))
                    .setText("You are logged in as ");
            ((TextView) inflate.findViewById(R.id.emailIdTextView)).setText(emailId);
            // Close-session hands the current samples list to the host through onSyncClk.
            inflate.findViewById(R.id.closeSession).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            getContract().onSyncClk(RoomGalleryActivity.samples);
                        }
                    });

        }

        // The sign-in control and the bottom button share the fragment's onClick, so both take the
        // same branch based on emailId.
        inflate.findViewById(R.id.emailId).setOnClickListener(this);

        inflate.findViewById(R.id.bottomButton).setOnClickListener(this);

        listView = (ListView) inflate.findViewById(R.id.wishlistListView1);
        // The adapter reads RoomGalleryActivity.samples directly, so that list must be filled
        // before the rows are shown.
        listView.setAdapter(new WishlistAdapter());

        return inflate;
    }

    @Override
    public void onClick(View v) {

        // emailId holds the value read at the last onCreateView or onResume; with no stored email
        // the samples go to onSyncClk, otherwise fragmentName is set before onLoginClicked gets
        // the stored credentials.
        if (emailId.equals("EmailId")) {
            getContract().onSyncClk(RoomGalleryActivity.samples);
        } else {
            ((RoomGalleryActivity) getActivity()).fragmentName = "WishListFragment";
            getContract().onLoginClicked(emailId, password);
        }
    }

    private class WishlistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count tracks the shared list's current size.
            return RoomGalleryActivity.samples.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the item; getView reads each item from
            // samples by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated and its ViewHolder stored as the tag only when no recycled view is
            // given; reused rows keep their holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_wishlist, parent, false);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            final WishlistBeanItem wishlistBeanItem = RoomGalleryActivity.samples
                    .get(position);
            ProductDao product = wishlistBeanItem.productDao;

            viewHolder.titleTextView.setText(product.name);
            viewHolder.priceTextView.setText("Price $" + wishlistBeanItem.price);

            // Every row shows this same fixed size text, while the title, price, room name and
            // image vary per item.
            viewHolder.sizeDetails.setText("36\"X 23\"");
            viewHolder.imageTitle.setText(wishlistBeanItem.roomName);
            viewHolder.wishlistImage.setImageURI(wishlistBeanItem.imagePath);

            // A new listener is set on each bind and replaces the one from the row's earlier item,
            // so a recycled row writes quantity to the item now at position.
            viewHolder.spinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                int newPosition, long id) {
                            // Spinner entries are "1".."5", so quantity is index + 1
                            RoomGalleryActivity.samples.get(position).quantity = newPosition + 1;

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

            // Runs after the listener is set, so any selection event it causes writes the same
            // quantity back; quantity must be 1 to 5, e.g. quantity 3 selects index 2, shown as
            // "3".
            viewHolder.spinner
                    .setSelection(RoomGalleryActivity.samples.get(position).quantity - 1);

            return convertView;
        }

        /**
         * Caches row subviews so that findViewById and the spinner adapter setup run once per
         * inflated row, not once per bind.
         */
        private class ViewHolder {
            public View view;
            public Spinner spinner;
            public ImageView wishlistImage;
            public TextView titleTextView;
            public TextView priceTextView;
            public TextView sizeDetails;
            public TextView imageTitle;

            public ViewHolder(View view) {
                this.view = view;

                wishlistImage = (ImageView) view.findViewById(R.id.wishListImage);

                titleTextView = (TextView) view
                        .findViewById(R.id.wishlistRowTitleTextView);
                priceTextView = (TextView) view
                        .findViewById(R.id.wishlistRowPriceTextView);

                sizeDetails = (TextView) view.findViewById(R.id.wishlistRowSize);

                imageTitle = (TextView) view.findViewById(R.id.wishlistRowName);
                spinner = (Spinner) view.findViewById(R.id.wishlistRowQuantitySpinner);

                // Five fixed entries; an entry's index plus one is the quantity, as getView uses
                // it.
                String numbers[] = new String[] { "1", "2", "3", "4", "5" };

                ArrayAdapter aa = new ArrayAdapter(getActivity(),
                        android.R.layout.simple_spinner_item, numbers);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinner.setAdapter(aa);
            }
        }
    }

    public interface Contract {

        public void onSyncClk(ArrayList<WishlistBeanItem> samples);

        public void onLoginClicked(String email, String password);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onResume() {
        // Runs after onCreateView, so inflate is already set; it reads the preferences again so
        // the login area matches what is stored now.
        super.onResume();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                BaseActivity.Prefs.name, 0);

        emailId = sharedPreferences.getString(BaseActivity.Prefs.EmailId, "EmailId");
        password = sharedPreferences.getString(BaseActivity.Prefs.Password, "EmailId");

        if (emailId.equals("EmailId")) {
            inflate.findViewById(R.id.emailIdTextView).setVisibility(View.GONE);
            inflate.findViewById(R.id.closeSession).setVisibility(View.GONE);
            // Visibility is set in both branches because onCreateView may have hidden the views of
            // the other state.
            inflate.findViewById(R.id.emailId).setVisibility(View.VISIBLE);
        } else {
            inflate.findViewById(R.id.emailId).setVisibility(View.GONE);
            inflate.findViewById(R.id.emailIdTextView).setVisibility(View.VISIBLE);
            inflate.findViewById(R.id.closeSession).setVisibility(View.VISIBLE);
            ((TextView) inflate.findViewById(R.id.loginText))
                    .setText("You are logged in as ");
            ((TextView) inflate.findViewById(R.id.emailIdTextView)).setText(emailId);
            // Attached again on each resume; as in onCreateView, close-session sends samples to
            // onSyncClk.
            inflate.findViewById(R.id.closeSession).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            getContract().onSyncClk(RoomGalleryActivity.samples);
                        }
                    });

        }

    }
}
