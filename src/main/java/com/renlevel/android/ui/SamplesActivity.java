/*
 * Hosts SamplesFragment in samplesContainerLayout and converts a product id into ProductDao
 * objects. For each PRODUCTS row matching the id, getProductsFromDB opens a PRODUCTIMAGES cursor
 * and passes both cursors to ProductDao.fromCursors.
 */
package com.renlevel.android.ui;

import android.database.Cursor;
import android.os.Bundle;

import com.renlevel.android.R;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.WishlistBeanItem;

import java.util.ArrayList;

public class SamplesActivity extends BaseActivity {

    /**
     * Public and initially empty, so the hosted fragments can read and share these lists.
     */
    public ArrayList<WishlistBeanItem> wishListItems = new ArrayList<WishlistBeanItem>();
    public ArrayList<GenericDao> itemsInActivity = new ArrayList<GenericDao>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samples);
        attachFragment(R.id.samplesContainerLayout, new SamplesFragment(getResources().getString(R.string.my_samples)), false,
                R.string.my_samples);
    }

    public ArrayList<ProductDao> getProductsFromDB(int productId) {
        ArrayList<ProductDao> products = new ArrayList<ProductDao>();
        Cursor productsCursor = null;
        Cursor productImagesCursor = null;
        try {
            productsCursor = database.query("PRODUCTS", new String[]{
                    "PRODUCT_ID",
					"PRODUCT_NAME",
					"DESCRIPTION",
					"DEFAULT_PRICE"
            }, "PRODUCT_ID=?", new String[]{
                    productId + ""
            }, null, null,
                    null);
            // Stops at isAfterLast, so an id with no matching row returns an empty list rather
            // than null.
            for (productsCursor.moveToFirst(); true; productsCursor.moveToNext()) {
                if (productsCursor.isAfterLast()) break;
                // The selection is null, so this cursor spans every PRODUCTIMAGES row and is
                // passed to fromCursors as is.
                productImagesCursor = database.query("PRODUCTIMAGES",
					new String[]{
							"IMAGE_ID",
							"PRODUCT_ID",
							"LABLE"
					}, null, null, null, null, null);
                products.add(ProductDao.fromCursors(productsCursor, productImagesCursor));
                // Closed after each product, because a new images cursor is opened on every pass.
                productImagesCursor.close();
            }

        } finally {
            productsCursor.close();
        }

        return products;
    }

}
