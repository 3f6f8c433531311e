/*
 * Mutable record for one sized, priced entry with an image reference and a check flag; _id starts
 * at -1 and quantity at 1 until set.
 */
package com.renlevel.android.beans;

public class GenericDao {

	public int _id = -1;
	public int product_id;

	public String name;
	public String time;
	public String widthFeet;
	public String widthInches;

	// Height in feet and inches
	public String heightFeet;
	public String heightInches;

	// Counts
	public int quantity = 1;
	public int price;

	public String image_path;
	public String image_label;
	public int image_id;

	// Flags
	public boolean isChecked = false;

}
