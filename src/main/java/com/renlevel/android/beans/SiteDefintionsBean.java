package com.renlevel.android.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;

/**
 * POJO that holds the site definitions used for the API. Not all fields
 * are defined here, just the ones that are parsed from the response
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteDefintionsBean {

	/**
	 * Only these two fields are read from the response; every other property is ignored.
	 */
	public String MobileAppImagePath;
	/**
	 * A LinkedHashMap keeps the products in the order they appear in the JSON.
	 */
	public LinkedHashMap<String, Object> Products;

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Product {
		public int Id;
	}

}
