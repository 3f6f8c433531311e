package com.renlevel.android.beans;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * POJO representing product in this POJO one Product record should exists no
 * duplicate products
 * 
 */
public class ProductDao implements Serializable {

	public int id;
	public String name;
	public String description;
	public ArrayList<Integer> imagesIds;
	public ArrayList<String> labels;
	public double defaultPrice;

	// UI Configurations
	public static final int defaultWidth = 36;
	public static final int defaultHeight = 60;

	/**
	 * Images path on the server
	 */
	public static String imagePath = "";

	/**
	 * initialize Product DAO From Cursor
	 * 
	 * @param productsCursor
	 * @param imagesCursor
	 * @return {@link ProductDao} instance loaded with the data from the cursor
	 */
	public static ProductDao fromCursors(final Cursor productsCursor, final Cursor imagesCursor) {

		// Both cursors must already be positioned: productsCursor on the product row, imagesCursor
		// may be at any position since it is rewound here.
		final ProductDao productDao = new ProductDao();

		productDao.id = productsCursor.getInt(productsCursor.getColumnIndex("PRODUCT_ID"));
		productDao.name = productsCursor.getString(productsCursor.getColumnIndex("PRODUCT_NAME"));
		productDao.description = productsCursor.getString(productsCursor.getColumnIndex("DESCRIPTION"));

		// Loading images into the array list
		productDao.imagesIds = new ArrayList<Integer>();
		productDao.labels = new ArrayList<String>();
		imagesCursor.moveToFirst();
		// An empty images cursor leaves both lists empty rather than failing.
		if (!imagesCursor.isAfterLast()) {
			do {
				productDao.imagesIds.add(imagesCursor.getInt(imagesCursor.getColumnIndex("IMAGE_ID")));
				// Appending "" turns a null label into the text "null", so labels never holds null
				// and stays the same length as imagesIds.
				productDao.labels.add((imagesCursor.getString(imagesCursor.getColumnIndex("LABLE"))) + "");
			} while (imagesCursor.moveToNext());
		}

		// load the default Price
		productDao.defaultPrice = productsCursor.getDouble(productsCursor.getColumnIndex("DEFAULT_PRICE"));
		Log.d("Price value", "" + productDao.defaultPrice);

		return productDao;

	}

	@Override
	public String toString() {
		// Prints only the id, so list displays using toString show numbers, not names.
		return "" + id;
	}

}
