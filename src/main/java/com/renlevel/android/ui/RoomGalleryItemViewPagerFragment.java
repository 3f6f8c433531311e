/*
 * Shows a swipeable pager of saved room images held in items, starting at the page passed to the
 * constructor, and offers share, wishlist, sample and delete actions for whichever page is
 * current. Every action reads galleryItemPager.getCurrentItem() as an index into items. Most
 * actions then pass that item's product_id to the hosting RoomGalleryActivity's getProductsFromDB
 * and use only element 0 of the shared products field. The host must be a RoomGalleryActivity. The
 * pager is built in onCreateView, and the handlers depend on it existing.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.WishlistBeanItem;
import com.renlevel.android.db.DataBaseManager;
import com.renlevel.android.util.FacebookHelper;
import com.renlevel.android.util.ImageTools;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class RoomGalleryItemViewPagerFragment extends BaseFragment {
    /**
     * Shared by reference with the pager adapter and with RoomGalleryItemDetailsFragment, so
     * removing an entry in the delete handler changes the page count the adapter reports.
     */
    private ArrayList<GenericDao> items;
    private int position;
    private ViewPager galleryItemPager;
    /**
     * Overwritten by every product lookup; only element 0 is ever read, so each lookup needs at
     * least one row.
     */
    private ArrayList<ProductDao> products;
    private ImageButton addToSamples, sync, share;
    private TextView samplesCountTextView;

    /**
     * Filled from the default display in onCreateView before the adapter is set, so
     * instantiateItem decodes each bitmap at screen width and height.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Framework re-creation path; leaves items null and position 0, because only the other
     * constructor supplies data.
     */
    public RoomGalleryItemViewPagerFragment() {

    }

    @SuppressLint("ValidFragment")
    public RoomGalleryItemViewPagerFragment(ArrayList<GenericDao> items, int position) {
        // The starting item's name becomes the title, so position must be a valid index into
        // items.
        super(items.get(position).name);
        this.items = items;
        this.position = position;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the Details and Delete entries do
        // not appear.
        setHasOptionsMenu(true);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        View inflate = inflater.inflate(R.layout.fragment_room_gallery_item_view_pager, container, false);
        galleryItemPager = (ViewPager) inflate.findViewById(R.id.roomGalleryViewPager);
        galleryItemPager.setAdapter(new MyPagerAdapter());
        // The listener is attached after this call, so the initial page fires no onPageSelected;
        // the title for that page comes from the constructor instead.
        galleryItemPager.setCurrentItem(position);
        galleryItemPager.setOnPageChangeListener(onPageChangeListener);
        share = (ImageButton) inflate.findViewById(R.id.button_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog alertDialog = new Dialog(getActivity(), R.style.CenterJustifyThemeNoTitle);
                alertDialog.setContentView(R.layout.fragment_dialog_share_options);

                final TextView facebook = (TextView) alertDialog.findViewById(R.id.inputDialogFaceBook);
                facebook.setOnClickListener(new View.OnClickListener() {
                    // Created when the dialog's listener is built, from the activity's facebook
                    // field.
                    FacebookHelper fbhelper = new FacebookHelper(getActivity(), ((RoomGalleryActivity)getActivity()).facebook );
                    private void postMessage(){
                        // Read when posting, not when the dialog opened, so it matches the page
                        // showing at that moment.
                        String picpath = items.get(galleryItemPager.getCurrentItem()).image_path;

                        // The page shown is the one shared.
                        products = ((RoomGalleryActivity) getActivity()).getProductsFromDB(items.get(galleryItemPager.getCurrentItem()).product_id);

                        // Without a product row there is no name for the message, so a toast is
                        // shown and nothing is posted.
                        if(products != null && products.size() > 0) {

                            String msg = "I customized " + products.get(0).name + " with the www.shop.example Window Shopper!";
                            // Posts the message together with the current image path; of the
                            // outcomes, only Facebook errors are logged.
                            fbhelper.updsteStatement(msg, picpath, new Facebook.DialogListener (){

                                @Override
                                public void onComplete(Bundle values) {
                                }

                                @Override
                                public void onFacebookError(FacebookError e) {
                                    //show error
                                    Log.e("Facebook error", e.toString());
                                }

                                @Override
                                public void onError(DialogError e) {
                                    // ignore all other errors
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                        else{
                            Toast.makeText(getActivity(), "Internal error", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onClick(View v) {

                        // Both login outcomes post: onComplete after a login dialog, and
                        // onSynchronousLogin when a session already exists. Errors and cancel post
                        // nothing.
                        fbhelper.login(new FacebookHelper.FacebookHelperListener(){
                            @Override
                            public void onComplete(Bundle values) {
                                postMessage();
                            }

                            @Override
                            public void onFacebookError(FacebookError e) {}
                            @Override
                            public void onError(DialogError e) {}
                            @Override
                            public void onCancel() {}
                            @Override
                            public void onSynchronousLogin() {
                                // called when no login dialog was needed
                                postMessage();
                            }
                        });
                        // Runs right after login is started, without waiting for its callbacks.
                        alertDialog.dismiss();
                    }
                });

                final TextView email = (TextView) alertDialog.findViewById(R.id.inputDialogEmail);
                email.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the page currently shown, as the Facebook path does.
                        sendEmail(galleryItemPager.getCurrentItem());
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });
        sync = (ImageButton) inflate.findViewById(R.id.button_sync);
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears every selection, then marks only the entry at the current page index. The
                // page index is used directly in wishListItems, so that list must be in the same
                // order as items and at least as long.
                for (int i = 0; i < ((RoomGalleryActivity) getActivity()).wishListItems.size(); i++) {
                    ((RoomGalleryActivity) getActivity()).wishListItems.get(i).isSelected = false;
                }

                final ArrayList<WishlistBeanItem> wishListItems = ((RoomGalleryActivity) getActivity()).wishListItems;
                wishListItems.get(galleryItemPager.getCurrentItem()).isSelected = true;
                ((BaseActivity) getActivity()).attachFragment(R.id.roomContainerLayout, new WishListFragment("", wishListItems), true, R.string.empty);
            }
        });

        addToSamples = (ImageButton) inflate.findViewById(R.id.button_add_to_samples);
        addToSamples.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("RoomGalleryViewPager", "addTosamples");
                browseSamples();
            }
        });
        samplesCountTextView = (TextView) inflate.findViewById(R.id.samplesCountTextView);
        // Shown once at creation; saveMySamples refreshes it after each insert.
        samplesCountTextView.setText(getSamplesCount() + "");
        return inflate;
    }

    /**
     * Opens the details screen for the current page's first product, passing the page index and
     * the shared items list along.
     */
    private void browseSamples() {

        products = ((RoomGalleryActivity) getActivity()).getProductsFromDB(items.get(galleryItemPager.getCurrentItem()).product_id);

        ((BaseActivity) getActivity()).attachFragment(R.id.roomContainerLayout, new RoomGalleryItemDetailsFragment(getResources().getString(R.string.room_gallery_details), true, products.get(0), galleryItemPager.getCurrentItem(), items), true, R.string.room_gallery_details);
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            ((BaseActivity) getActivity()).setTitleText(items.get(position).name);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count follows items directly, which is why the delete handler must install
            // a fresh adapter after removing an entry.
            return items.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each page is a new ImageView decoded from the file at screen size; a null image_path
            // leaves it blank. The view itself is returned as the page key, so isViewFromObject
            // compares by equality.
            ImageView galleryImage = new ImageView(getActivity());
            GenericDao galleryItem = items.get(position);
            if (galleryItem.image_path != null) {
                galleryImage.setImageBitmap(ImageTools.decodeFile(galleryItem.image_path, displayMetrics.widthPixels, displayMetrics.heightPixels));
            }
            ((ViewPager) container).addView(galleryImage);
            return galleryImage;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null means no adapter state is kept across re-creation.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

    }

    /**
     * Counts rows in MY_SAMPLES using the inherited database. Any exception returns the count
     * still at 0, so a failed query shows "0".
     */
    private int getSamplesCount() {
        int count = 0;
        Cursor c = null;
        try {
            c = database.rawQuery("select count(_ID) from MY_SAMPLES", null);
            c.moveToFirst();
            count = c.getInt(0);
        } catch (Exception e) {
            return count;
        } finally {
            c.close();
        }
        return count;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 0, 0, "Details");
        menu.add(1, 4, 0, "Delete");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("Title is", item.getTitle() + "");
        // Id 4 is the Delete entry added in onCreateOptionsMenu; Details is matched by its title
        // instead.
        if (item.getItemId() == 4) {
            ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstance(R.string.empty, R.string.delete_gallery_item, R.string.ok, R.string.cancel);
            cdf.setOnDialogButtonClickListener(new ConfirmDialogFragment.OnDialogButtonClickListener() {

                @Override
                public void doPositiveClick() {
                    DataBaseManager db = new DataBaseManager(getActivity());
                    // The _id is read before the entry is removed at the same index. Reversing the
                    // two steps would delete the wrong row.
                    db.deleteRoomGalleryItem(items.get(galleryItemPager.getCurrentItem())._id);
                    items.remove(galleryItemPager.getCurrentItem());
                    // The title is taken from index 0 because the pager is reset to the first page
                    // below. For example, deleting page 2 of 3 leaves 2 pages and shows the first.
                    if (items.size() > 0) {
                        ((BaseActivity) getActivity()).setTitleText(items.get(0).name);
                    }
                    // A fresh adapter makes the pager re-query getCount after the list has shrunk.
                    galleryItemPager.setAdapter(new MyPagerAdapter());

                    galleryItemPager.setCurrentItem(0);
                    galleryItemPager.invalidate();

                    // With nothing left to show, a message dialog appears and its OK button
                    // finishes the activity.
                    if (items.size() == 0) {
                        ((BaseActivity) getActivity()).setTitleText("");
                        final Dialog alertDialog = new Dialog(getActivity(), R.style.CenterJustifyThemeNoTitle);
                        alertDialog.setContentView(R.layout.dialog_layout);
                        TextView dialogTitle = (TextView) alertDialog.findViewById(R.id.dialogTitleTextView);
                        dialogTitle.setVisibility(View.GONE);
                        TextView dialogDesc = (TextView) alertDialog.findViewById(R.id.dialogDescTextView);
                        dialogDesc
                                .setText("There are no images in your gallery yet. Save room images to your gallery through the Windows Shopper feature.");
                        Button button = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();

                                getActivity().finish();
                            }
                        });
                        alertDialog.show();
                    }
                }

                @Override
                public void doNegativeClick() {
                    cdf.dismiss();
                }
            });
            cdf.show(getFragmentManager(), "dialog");
        }

        // Not exclusive with the Delete branch; both fall through to super.
        if (item.getTitle().equals("Details")) {
            products = ((RoomGalleryActivity) getActivity()).getProductsFromDB(items.get(galleryItemPager.getCurrentItem()).product_id);
            ((BaseActivity) getActivity()).attachFragment(R.id.roomContainerLayout, new RoomGalleryItemDetailsFragment(getResources().getString(R.string.room_gallery_details), true, products.get(0), galleryItemPager.getCurrentItem(), items), true, R.string.room_gallery_details);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds an ACTION_SEND intent with an HTML body, a subject, and the page's image attached as
     * a file Uri, then shows a chooser.
     */
    public void sendEmail(int position) {
        String subject = "Custom Blinds Created with The Window Shopper";
        Log.d("items", items.get(position).name);
        String picpath = items.get(position).image_path;

        // Built from external storage and the app label, but used only in the log line below.
        File dir = new File(Environment.getExternalStorageDirectory(), getString(getActivity().getApplicationInfo().labelRes));
        String emailBodyHtml = getEmailBody(position, picpath);

        File f = new File(picpath);

        Log.d("dir", dir.getAbsolutePath());

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBodyHtml));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));

        startActivity(Intent.createChooser(intent, "Share via:"));
    }

    /**
     * Builds HTML from the first product: its name and product link, the image file name, its
     * description, a fixed dimensions text and the default price. Each call overwrites products.
     */
    public String getEmailBody(int position, String picpath) {

        String emailBody = "";
        products = ((RoomGalleryActivity) getActivity()).getProductsFromDB(items.get(position).product_id);

        String productName = products.get(0).name;
        int productId = products.get(0).id;
        // Keeps the text after the last slash: "/a/b/room.png" gives "room.png". With no slash,
        // lastIndexOf returns -1, so the whole path is kept.
        String imageName = picpath.substring(picpath.lastIndexOf('/') + 1, picpath.length());
        String description = products.get(0).description;
        String dimensions = "36\"X60\"";
        emailBody = "<p>Product Name:\t" + productName + " < <a href =\"http://www.shop.example/control/product/productID,"+productId+"\"> "+"http://www.shop.example/control/product/productID,"+productId+"</a> >";

        emailBody = emailBody + "<br/>Image Name:\t" + imageName + "<br/>Description:\t" + description + "<br/>Dimensions:\t"
                + dimensions + "<br/>Price:\t $"
                + String.format(Locale.US, "%.2f", products.get(0).defaultPrice);

        return emailBody;
    }

    /**
     * Adds the current page's product and image to MY_SAMPLES unless a row with the same IMAGE_ID
     * and PRODUCT_ID already exists, in which case a dialog is shown. Exceptions are printed and
     * swallowed.
     */
    public void saveMySamples(int position) {
        try {
            GenericDao mySampleItem = new GenericDao();
            products = ((RoomGalleryActivity) getActivity()).getProductsFromDB(items.get(position).product_id);
            ProductDao currentProductDao = products.get(0);
            mySampleItem.product_id = currentProductDao.id;
            // Builds the cache file name as "<productId>_<imageId>.png" from the item's image_id.
            mySampleItem.image_path = Uri.parse(((MyApplication) getActivity().getApplication()).appCacheDir.getAbsolutePath() + "/" + currentProductDao.id + "_" + String.valueOf(items.get(position).image_id) + ".png").getPath().toString();
            mySampleItem.image_id = items.get(position).image_id;
            Log.d("Saving image Id", "" + mySampleItem.image_id);
            mySampleItem.name = items.get(position).image_label;
            // The cast truncates, so a price of 12.99 is stored as 12.
            mySampleItem.price = (int) currentProductDao.defaultPrice;
            Cursor cursor = null;
            try {
                cursor = database.query("MY_SAMPLES", null,
                        "IMAGE_ID = " + mySampleItem.image_id + " AND PRODUCT_ID = " + mySampleItem.product_id, null,
                        null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    Log.d("Coming here", "In dialog");
                    final Dialog alertDialog = new Dialog(getActivity(), R.style.CenterJustifyTheme);
                    alertDialog.setTitle("Duplicate Item");
                    alertDialog.setContentView(R.layout.dialog_layout);
                    TextView dialogTitle = (TextView) alertDialog.findViewById(R.id.dialogTitleTextView);
                    dialogTitle.setVisibility(View.GONE);
                    TextView dialogDesc = (TextView) alertDialog.findViewById(R.id.dialogDescTextView);
                    dialogDesc.setText("This product already exists in your sample cart");
                    Button button = (Button) alertDialog.findViewById(R.id.dialogButtonOK);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // The finally block still closes the cursor before this return.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
            DataBaseManager db = new DataBaseManager(getActivity());
            db.insertOrUpdateMySamplesItem(mySampleItem);
            // Re-queries the count so the badge reflects the insert.
            samplesCountTextView.setText(getSamplesCount() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
