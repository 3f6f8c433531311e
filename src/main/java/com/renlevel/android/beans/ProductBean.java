/*
 * Jackson-mapped product record: the top bean holds id, name, description and colour swatches,
 * each wrapping a value with an id and images. Unknown JSON properties are skipped at every level,
 * and defaultPrice is left out of JSON mapping.
 */
package com.renlevel.android.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductBean {

	public int Id;
	public String Name;
	public String Desc;
	@JsonIgnore
	public double defaultPrice;

	public ArrayList<ColorSwatch> colorSwatches;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ColorSwatch {

		public ColorSwatchValue Value;

	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ColorSwatchValue {
		public int Id;
		public ArrayList<ColorSwatchImage> Images;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ColorSwatchImage {
		public int Id;
		public String Label;
		/**
		 * Starts at 0 for each image unless JSON or code sets it.
		 */
		public int image_flag = 0;
	}

}
