package com.renlevel.android.beans;

import android.net.Uri;

/**
 * This is local representation of Wishlist items on server the main difference
 * here is that the image Id is replaced by an image path
 * 
 */
public class WishlistBeanItem {
	public ProductDao productDao;
	public String roomName;
	public String widthInches;
	public String widthFeet;
	public String hieghtInches;
	public String hieghtFeet;
	public int price;
	public int quantity;
	/**
	 * Used as an index into productDao.imagesIds by createWishListBean, but passed directly as the
	 * color image id by createBeanFrom.
	 */
	public int currentColor;

	// Local data
	public boolean isSelected;
	/**
	 * A local image reference replacing the server image id; not sent in requests.
	 */
	public Uri imagePath;

}
