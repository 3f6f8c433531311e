/*
 * Shows one product image with its description and an editable size, and fetches a new price when
 * the width or height changes. The constructors pick the product, the image index and the mode
 * (room gallery or try-it-now), and reset the static size fields that the spinners and the price
 * task share across instances. onCreateView builds the size spinners, whose inch selections start
 * a WebServiceTask. The task puts the returned price into the price view and into
 * productDao.defaultPrice, which the email body, the sample save and the Flurry event later read.
 * The options menu offers syncing to the wish list, saving to samples, sharing by Facebook or
 * email, and deleting the gallery item.
 */
package com.renlevel.android.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlevel.android.R;
import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.WishlistBeanItem;
import com.renlevel.android.db.DataBaseManager;
import com.renlevel.android.io.ServiceRequestHelper;
import com.renlevel.android.util.FacebookHelper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RoomGalleryItemDetailsFragment extends BaseFragment
{
	/**
	 * Selects the try-it-now mode: labels and image ids come from productDao instead of items, and
	 * the options menu stays empty.
	 */
	private boolean               isTryItNow = false;

	/**
	 * Index of the shown image, used for items as well as productDao.labels and imagesIds, so it
	 * must be valid in whichever list the current mode reads.
	 */
	private int                   currentColor;
	private ProductDao            productDao;
	
	boolean                       isRoomGallery;
	
	/**
	 * Replaced by the activity's list when Sync to Web is chosen; the initial empty list is not
	 * read here.
	 */
	private ArrayList<WishlistBeanItem>wishListItems=new ArrayList<WishlistBeanItem >();;
	ArrayList<GenericDao> items=new ArrayList<GenericDao>();
	private Context context;
	
	/**
	 * Static, so every instance of this fragment shares the spinner lists and the chosen size; the
	 * constructors and onCreateView reset them.
	 */
	static List<String> widthInchesList,widthSizesList;
	/**
	 * Width and height in whole inches sent to the price service; set from the spinner position
	 * plus 7.
	 */
	static double present_width,present_height;
	static double presentWidthSizes,presentHeightSizes;
	static String presentHeightSize;
	/**
	 * Spinner labels of the last selection, such as 36" or 3/8; read by the email body, the sample
	 * save and the Flurry event.
	 */
	static String present_width_inches,present_height_inches,presentWidthSize;

	TextView priceTextView;
	ImageView phone;
	int selectionsToIgnore=2;
	Spinner widthInches,widthSize,heightInches,heightSize;
	ProgressDialog progressDialog;
	/**
	 * Product ids for the price request; rebuilt with only the current product id before each
	 * request.
	 */
	ArrayList<Integer>ids;
	/**
	 * Result of the last price request, written on the background thread and read in
	 * onPostExecute.
	 */
	ArrayList<Double>prices;
	TextView estimateTextView,dateTextView;

	public RoomGalleryItemDetailsFragment()
	{

	}

	/**
	 * Gallery-mode constructor: the title is the name of the item at currentColor, and items is
	 * kept by reference, so a delete also changes the caller's list.
	 */
	@SuppressLint("ValidFragment")
	public RoomGalleryItemDetailsFragment(String titleText,boolean isRoomGallery, ProductDao productDao, int currentColor, ArrayList<GenericDao> items) {
		super(items.get(currentColor).name);
		this.isRoomGallery = isRoomGallery;
		this.currentColor = currentColor;
		this.productDao = productDao;
		this.items = items;
		// the height spinner opens on 60"
		present_height=ProductDao.defaultHeight;
	}

	/**
	 * Try-it-now constructor: the title is the label at currentColor, and width, height and both
	 * fractional sizes are reset so values from an earlier instance do not carry over.
	 */
	@SuppressLint("ValidFragment")
	public RoomGalleryItemDetailsFragment(String titleText, boolean isRoomGallery, ProductDao productDao, int currentColor, ArrayList<GenericDao> items, boolean isTryItNow) {
		super(productDao.labels.get(currentColor));
		this.isRoomGallery = isRoomGallery;
		this.currentColor = currentColor;
		this.productDao = productDao;
		this.items = items;
		this.isTryItNow = isTryItNow;
		present_height=ProductDao.defaultHeight;
		present_width=ProductDao.defaultWidth;
		presentWidthSizes=0;
		presentHeightSizes=0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
	
		// Labels 7" through 120" (114 entries), so position p means p+7 inches; both inch
		// listeners rely on this offset.
		widthInchesList = new ArrayList<String>();
		for (int i=7;i<121;i++)
		{
		widthInchesList.add(i+"\"");
		}
		
		// Eighth-inch fractions for the size spinners, shared by width and height.
		widthSizesList=new ArrayList<String>();
		widthSizesList.add("0/0");
		widthSizesList.add("1/8");
		widthSizesList.add("1/4");
		widthSizesList.add("3/8");
		widthSizesList.add("1/2");
		widthSizesList.add("5/8");
		widthSizesList.add("3/4");
		widthSizesList.add("7/8");
		
		View inflate = inflater.inflate(R.layout.fragment_room_gallery_details, container, false);

		// Outside try-it-now the navbar is hidden; in try-it-now the quote heading changes and the
		// date view is hidden.
		if (!isTryItNow) 
		{
			inflate.findViewById(R.id.navbar_tryitNow).setVisibility(View.GONE);

		}
		else
		{
			((TextView) inflate.findViewById(R.id.roomGallerySavedQouteTextView)).setText("Get a Quick Quote!");
			inflate.findViewById(R.id.roomGalleryDetailsDateTextView).setVisibility(View.GONE);
		}

		context = inflate.getContext();
		((TextView) inflate.findViewById(R.id.Description)).setText(productDao.description);
		((TextView) inflate.findViewById(R.id.sampleDetailsTitleTextView)).setText(productDao.name);
		if (!isTryItNow) 
		{
			((TextView) inflate.findViewById(R.id.sampleDetailsTextView)).setText(items.get(currentColor).image_label);
			((TextView) inflate.findViewById(R.id.roomGalleryDetailsDateTextView)).setText(items.get(currentColor).time);

		}
		else
		{
			((TextView) inflate.findViewById(R.id.sampleDetailsTextView)).setText(productDao.labels.get(currentColor));
		}

		//price
		((TextView) inflate.findViewById(R.id.sampleDetailsPriceTextTextView)).setText("$ "+Double.valueOf(productDao.defaultPrice).toString());

		final Uri imageUri;
		if (isTryItNow) 
		{
			// The cached image path is <cache dir>/<product id>_<image id>.png; try-it-now takes
			// the image id from productDao.imagesIds, a gallery item from its own image_id.
			imageUri = Uri.parse(((MyApplication)getActivity().getApplication()).appCacheDir.getAbsolutePath() + "/" + productDao.id + "_" + productDao.imagesIds.get(currentColor) + ".png");
	
		}
		else
		{
			imageUri = Uri.parse(((MyApplication)getActivity().getApplication()).appCacheDir.getAbsolutePath() + "/" + productDao.id + "_" + items.get(currentColor).image_id + ".png");
		}
		
		((ImageView) inflate.findViewById(R.id.sampleDetailsImageView)).setImageURI(imageUri);
		
		((ScrollView)inflate.findViewById(R.id.sampleDetailsTextScrollView)).getHeight();
		
		priceTextView=((TextView) inflate.findViewById(R.id.sampleDetailsPriceTextTextView));
		
		// Two decimals, e.g. 45.5 shows as "45.50".
		priceTextView.setText("$ "+String.format(Locale.US, "%.2f", productDao.defaultPrice));
		// Reads the formatted text back so defaultPrice is rounded to two decimals: for 45.456 the
		// view shows "$ 45.46", the substring after "$" is " 45.46", and parseDouble ignores the
		// leading space and yields 45.46. Locale.US keeps the dot that parseDouble expects.
		String price=priceTextView.getText().toString();
		productDao.defaultPrice=Double.parseDouble((price.substring((price.indexOf("$ ")+1),price.length())));
		
		//width
		widthInches = (Spinner) inflate.findViewById(R.id.roomGalleryDetailsWidthInchesSpinner);
	     
		// Adding data to dropDown list
		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_selection_item, R.id.spinnerItemTextView, widthInchesList);
		widthInches.setAdapter(dataAdapter);
		widthInches.setBackgroundResource(R.drawable.dropdown1);
		// Placeholder until the first width callback stores the selected label.
		present_width_inches ="0";
		// Position 29 opens the width at 36".
		widthInches.setSelection(29);
		widthInches.setOnItemSelectedListener
		(
			new AdapterView.OnItemSelectedListener() 
			{

				@SuppressWarnings("deprecation")
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) 
				{
					// selectionsToIgnore starts at 2 and is shared by the width and height
					// spinners, so the first two selection callbacks only show the cached price
					// and decrement it; after that, each user change starts a price request.
					if (selectionsToIgnore>0)
					{
						if (productDao.defaultPrice>0)
						{
						 priceTextView.setText("$ "+String.format(Locale.US, "%.2f", productDao.defaultPrice));
						}
						else
						{
							priceTextView.setText("N/A");
						}
						selectionsToIgnore--;
					}
					else
					{
						// Position to inches: position 29 gives 36.
						present_width=pos+7;
						ids=new ArrayList<Integer>();
						ids.add(productDao.id);
						// The dialog is kept in a field so onPostExecute can dismiss it; a new
						// request replaces the reference.
						progressDialog=ProgressDialog.show(getActivity(), null, "Loading...");
						new WebServiceTask().execute("");
						Log.d("onItemSelected", "selectionsToIgnore = "+selectionsToIgnore);
					}
					// Stored on every callback, ignored ones included, so the label always matches
					// the spinner.
					present_width_inches=dataAdapter.getItem(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) 
				{
					
				}
			}
		);
    
		//--------------------------------------------------------------------------------------------------------------------//
		//width size
		
		widthSize = (Spinner) inflate.findViewById(R.id.roomGalleryDetailsWidthSizeSpinner);
		final ArrayAdapter<String> sizesDataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_selection_item, R.id.spinnerItemTextView, widthSizesList);
		widthSize.setAdapter(sizesDataAdapter);
		// Resets the width sent in requests to the product default; only a width selection that
		// passes the ignore count overwrites it.
		present_width=ProductDao.defaultWidth;
		
		
		widthSize.setBackgroundResource(R.drawable.dropdown1);
		widthSize.setOnItemSelectedListener
		(
				new AdapterView.OnItemSelectedListener() 
				{

					@SuppressWarnings("deprecation")
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
					{
						// Fraction label such as 3/8, saved as widthFeet and put in front of the
						// inch label in the Flurry event.
						presentWidthSize=sizesDataAdapter.getItem(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) 
					{
						
					}
				}
		);
		//-----------------------------------------------------------------------------------------------------------------
		//height
		heightInches = (Spinner) inflate.findViewById(R.id.roomGalleryDetailsHeightInchesSpinner);
		// Same 7" to 120" adapter as width, so the same +7 offset applies.
		heightInches.setAdapter(dataAdapter);
		heightInches.setBackgroundResource(R.drawable.dropdown1);
		
		heightSize = (Spinner) inflate.findViewById(R.id.roomGalleryDetailsHeightsizeSpinner);
		heightSize.setAdapter(sizesDataAdapter);
		heightSize.setBackgroundResource(R.drawable.dropdown1);
		heightSize.setOnItemSelectedListener
		(
				new AdapterView.OnItemSelectedListener() 
				{

					@SuppressWarnings("deprecation")
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
					{
						presentHeightSize=sizesDataAdapter.getItem(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) 
					{
						
					}
				}
		);
		
		
        
        // Position 53 opens the height at 60".
        heightInches.setSelection(53);
        
        heightInches.setOnItemSelectedListener
		(
			new AdapterView.OnItemSelectedListener() 
			{


				@SuppressWarnings("deprecation")
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) 

				{
					if (selectionsToIgnore>0)
					{
						if (productDao.defaultPrice>0)
						{
						 priceTextView.setText("$ "+String.format(Locale.US, "%.2f", productDao.defaultPrice));
						}
						else
						{
							priceTextView.setText("N/A");
						}
						selectionsToIgnore--;
					}
					else
					{
						// Same offset as width: position 53 gives 60 inches.
						present_height=pos+7;
						ids=new ArrayList<Integer>();
						ids.add(productDao.id);
						progressDialog=ProgressDialog.show(getActivity(), null, "Loading...");
						new WebServiceTask().execute("");
						Log.d("onItemSelected", "selectionsToIgnore = "+selectionsToIgnore);
					}
					
					present_height_inches=dataAdapter.getItem(pos);
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) 
				{
					
				}
			}
		);

		// Entries outside the room gallery show a quote heading instead of a date.
		if (!isRoomGallery) 
		{
			estimateTextView=((TextView) inflate.findViewById(R.id.roomGallerySavedQouteTextView));
			estimateTextView.setText("Get a Quick Quote!");

			dateTextView=((TextView) inflate.findViewById(R.id.roomGalleryDetailsDateTextView));
			dateTextView.setVisibility(View.GONE);
		}

		// Tapping the phone icon shows the number in a dialog whose Call button starts ACTION_CALL
		// with a tel: URI.
		phone=(ImageView) inflate.findViewById(R.id.roomGalleryDetailsPhoneImageView);
		phone.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setMessage("(555)010-0199");
			    builder.setPositiveButton("Call", new DialogInterface.OnClickListener() 
			    {
			    	public void onClick(DialogInterface dialog, int which) 
			    	{
			    		try 
			    		{
			    			Intent callIntent = new Intent(Intent.ACTION_CALL);
			    			callIntent.setData(Uri.parse("tel:5550100199"));

			    			startActivity(callIntent);
			    		}	
			    		catch (ActivityNotFoundException activityException) {
			    	                             }
			    	}
			    });
			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			    {
			    	public void onClick(DialogInterface dialog, int whichButton) {
			    		dialog.dismiss();
			    	}
			    });
	    
			    AlertDialog alert = builder.show();
	    

			    // The message view exists only once show() has built the dialog, so centering
			    // happens after it.
			    TextView messageText = (TextView)alert.findViewById(android.R.id.message);
			    messageText.setGravity(Gravity.CENTER);
			}
		});
		return inflate;
	}

	/**
	 * Items 1 to 4 are added only outside try-it-now; onOptionsItemSelected matches them by these
	 * ids.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!isTryItNow) {
			menu.add(0, 1, 0, "Sync to Web");
			menu.add(1, 2, 0, "Add to Samples");
			menu.add(1, 3, 0, "Share");
			menu.add(1, 4, 0, "Delete");
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The checks are separate ifs rather than else-ifs, and super.onOptionsItemSelected runs
		// for every item at the end.
		if (item.getItemId() == 1) 
		{
			//sync to web
			wishListItems = ((RoomGalleryActivity)getActivity()).wishListItems;
			wishListItems.get(currentColor).isSelected = true;
			// The wish list opens in the room container in gallery mode and in the try-it-now
			// container otherwise.
			int i = isRoomGallery ? R.id.roomContainerLayout : R.id.tryItNowContainer;

			((BaseActivity)getActivity()).attachFragment(i, new WishListFragment("", wishListItems), true, R.string.empty);
		}
		
		if (item.getItemId() == 2)
		{
			saveMySamples(currentColor);
		}
		
		// Matched by title rather than id; pops this fragment off the back stack.
		if (item.getTitle().equals("Photo"))
		{
			getActivity().getSupportFragmentManager().popBackStack();
		}
		if (item.getItemId() == 3) 
		{
			// Share dialog with two choices, Facebook and email; each closes the dialog after
			// starting its action.
			Dialog alertDialog = new Dialog(getActivity(), R.style.CenterJustifyThemeNoTitle);
			   alertDialog.setContentView(R.layout.fragment_dialog_share_options);
			   
			   
			  TextView shareOption=(TextView) alertDialog.findViewById(R.id.inputDialogFaceBook);
			  
			  shareOption.setOnClickListener(new View.OnClickListener() 
				{
					// Built once with the activity's Facebook object when this listener is
					// created.
					FacebookHelper fbhelper = new FacebookHelper(getActivity(), ((RoomGalleryActivity)getActivity()).facebook);
					
					private void postMessage() 
					{
						String path = items.get(currentColor).image_path;
						
						fbhelper.updsteStatement("I customized " + productDao.name + " with the www.windowstore.example Window Shopper!", path, new Facebook.DialogListener() 
						{
							
							@Override
							public void onFacebookError(FacebookError e) 
							{
								Log.e("Facebook error", e.toString());
							}
							
							@Override
							public void onError(DialogError arg0) 
							{
								
							}
							
							@Override
							public void onComplete(Bundle arg0) 
							{
								
								
							}
							
							@Override
							public void onCancel() 
							{
								
							}
						});
					}
					
					@Override
					public void onClick(View v) 
					{
						// Posting waits for login, either through onComplete or at once through
						// onSynchronousLogin; the share dialog closes right after login starts.
						fbhelper.login(new FacebookHelper.FacebookHelperListener() 
						{
							
							@Override
							public void onFacebookError(FacebookError arg0) 
							{
								
							}
							
							@Override
							public void onError(DialogError arg0) 
							{
								
							}
							
							@Override
							public void onComplete(Bundle arg0) 
							{
								postMessage();
							}
							
							@Override
							public void onCancel() 
							{
								
							}

							@Override
							public void onSynchronousLogin() 
							{
								postMessage();
							}
						});
						alertDialog.dismiss();
					}
					
				});
			   shareOption=(TextView) alertDialog.findViewById(R.id.inputDialogEmail);
			   shareOption.setOnClickListener(new View.OnClickListener() 
			    {
				
					public void onClick(View v) 
					{
			        sendEmail();
			        // Close dialog
			        alertDialog.dismiss();
					}
			        			    
			    });
			 
			   alertDialog.show();
			
		}
		
		if (item.getItemId() == 4)
		{
			// Asks for confirmation; only the positive button deletes.
			ConfirmDialogFragment cdf = ConfirmDialogFragment.newInstance(R.string.empty, R.string.delete_gallery_item, R.string.ok, R.string.cancel);
			cdf.setOnDialogButtonClickListener(new ConfirmDialogFragment.OnDialogButtonClickListener() {
				
				@Override
				public void doPositiveClick() {
					DataBaseManager db = new DataBaseManager(getActivity());
					// Deletes the database row by the item's _id, then removes the entry from the
					// list shared with the caller before leaving the screen.
					db.deleteRoomGalleryItem(items.get(currentColor)._id);
					items.remove(currentColor);
					getActivity().getSupportFragmentManager().popBackStack();
				}
				
				@Override
				public void doNegativeClick() {
					cdf.dismiss();
				}
			});
			cdf.show(getFragmentManager(), "dialog");
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	public void sendEmail()
	{
		//Create the intent.

		
		String sub="Custom Blinds Created with The Window Shopper";
		// The same stored path supplies the attachment and the image name in the body.
		String ImagePath=items.get(currentColor).image_path;
		File dir = new File(Environment.getExternalStorageDirectory(), getString(getActivity().getApplicationInfo().labelRes));

		String body=getEmailBody(ImagePath);
		File file = new File(ImagePath);
		
		Log.d("dir",dir.getAbsolutePath());
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		//set the type
		emailIntent.setType("image/jpeg");
		//add the message
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		//add the subject
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,Uri.fromFile(file));
		//start the email activity
		startActivity(Intent.createChooser(emailIntent, "Share via:"));
	}
	
	/**
	 * Builds the email text from the product, the image file name, the chosen size labels and the
	 * current defaultPrice.
	 */
	public String getEmailBody(String ImagePath)
	{
		//construct the body of the email
		String body ="";
	    // Dimensions are the chosen width and height in inches; the price has two decimals as on
	    // the screen.
	    body+="<p>"+"Product Name:"+"\t"+ productDao.name +" < <a href =\"http://www.windowstore.example/control/product/productID,"+productDao.id+"\"> http://www.windowstore.example/control/product/productID,"+productDao.id+"</a> >"+"<br/>"+"Image Name:"+"\t"+ ImagePath.substring(ImagePath.lastIndexOf('/')+1, ImagePath.length())+"<br/>"+"Description:"+"\t"+productDao.description+"<br/>"+"Dimensions:"+"\t"+present_width_inches+"X"+present_height_inches+"<br/>"+"Price:"+"\t $ "+String.format(Locale.US, "%.2f", productDao.defaultPrice);
	    // For ImagePath /a/b/12_3.png, lastIndexOf('/') is 4 and the name is 12_3.png; a path with
	    // no '/' gives -1+1=0 and the whole string. Html.fromHtml turns each <br/> into a line
	    // break and drops the tags, leaving the link's visible URL text.
	    return Html.fromHtml(body).toString();
	}
	
	public void saveMySamples(int position)
	{
		try
		{
			// Copies the gallery item at position into a new sample record together with the size
			// chosen on screen.
			GenericDao dao=new GenericDao();
			dao.product_id=items.get(position).product_id;
			dao.image_path=Uri.parse(((MyApplication)getActivity().getApplication()).appCacheDir.getAbsolutePath() + "/" + items.get(position).product_id + "_" + items.get(position).image_id + ".png").getPath().toString();
			dao.image_id=items.get(position).image_id;
			dao.name=items.get(position).image_label;
			// The cast truncates: 45.99 becomes 45.
			dao.price=(int) productDao.defaultPrice;
			// The fraction labels go into the Feet fields and the inch labels into the Inches
			// fields.
			dao.widthFeet=presentWidthSize;
			dao.heightFeet=presentHeightSize;
			dao.heightInches=present_height_inches;
			dao.widthInches=present_width_inches;
			
			Cursor cursor=null;
			Boolean cursorFlag=false;
			try
			{
				// A sample counts as a duplicate when any MY_SAMPLES row has the same image id and
				// product id; both ids are written straight into the selection string.
				cursor =database.query("MY_SAMPLES", null, "IMAGE_ID = "+dao.image_id+" AND PRODUCT_ID = "+dao.product_id , null, null, null, null);
				if (cursor !=null && cursor.getCount() > 0)
				{
					cursorFlag=true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				cursor.close();
			}
			// A duplicate only shows a notice; otherwise the record is written through
			// DataBaseManager.
			if (cursorFlag==true)
			{
				Dialog alertDialog = new Dialog(getActivity(), R.style.CenterJustifyTheme);
				alertDialog.findViewById(android.R.id.title).setVisibility(View.GONE);
				alertDialog.setContentView(R.layout.dialog_layout);
				((TextView) alertDialog.findViewById(R.id.dialogTitleTextView)).setText("Duplicate Item");
				((TextView) alertDialog.findViewById(R.id.dialogDescTextView)).setText("This product already exists in your sample cart");
				alertDialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						alertDialog.dismiss();
					}
				});
				alertDialog.show();
			}
			else
			{
				DataBaseManager db=new DataBaseManager(getActivity());
				db.insertOrUpdateMySamplesItem(dao);
			}


		}
		catch(Exception e)
		{
			// Any exception while building, checking or saving is printed and nothing more
			// happens.
			e.printStackTrace();
		}
	}


	/**
	 * Runs one price request off the UI thread, reading the static width and height and the ids
	 * field when doInBackground runs.
	 */
	class WebServiceTask extends AsyncTask<Object, Object, Object> 
	{

		@Override
		protected Object doInBackground(Object... params) 
		{
			// ids holds one product, so only the first price is used.
			prices = ServiceRequestHelper.getProductPrices(present_width, present_height,ids);

			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
			
			if (prices != null) 
			{
				// A positive first price is shown, becomes the new defaultPrice and is logged;
				// zero or negative shows NA.
				if (prices.get(0)>0)
				{
					priceTextView.setText("$ "+String.format(Locale.US, "%.2f", prices.get(0)));
					productDao.defaultPrice=prices.get(0);
					
					HashMap<String, String> flurryDetails = new HashMap<String, String>();
					flurryDetails.put("Product Name", productDao.name);
					flurryDetails.put("Image Name", isTryItNow ? productDao.labels.get(currentColor) : items.get(currentColor).image_label);
					// Joins fraction and inch labels, so "3/8" and "36\"" give 3/836".
					flurryDetails.put("Width",presentWidthSize+present_width_inches);
					flurryDetails.put("Height",presentHeightSize+present_height_inches);
					flurryDetails.put("Price",prices.get(0).toString());
					FlurryAgent.logEvent("MeasurementEstimate", flurryDetails);
				}
				else
				{
					priceTextView.setText("NA");
				}
					
			}
			// Dismissed whether or not prices came back; a null list leaves the old price text.
			progressDialog.hide();
			progressDialog.dismiss();
		}
	}
}
