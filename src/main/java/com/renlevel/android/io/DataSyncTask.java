/*
 * Downloads the product catalog in numbered sets from a remote JSON service in the background,
 * stores it through DataBaseManager and caches each product image as a PNG. Building a task queues
 * the next set number in the static downloadQueue and may start it; doInBackground then works
 * through the queue, fetching per set the site definitions, every product's detail, all prices,
 * writing the batch to the database and downloading images not yet cached. Static flags are shared
 * with the rest of the app, and local broadcasts announce the first cached image of each product
 * and each finished set.
 */
package com.renlevel.android.io;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.ProductBean;
import com.renlevel.android.beans.ProductDao;
import com.renlevel.android.beans.SiteDefintionsBean;
import com.renlevel.android.db.DataBaseManager;
import com.renlevel.android.util.LogUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DataSyncTask extends AsyncTask<Integer, Object, Object> {
	private static final String TAG = "DataSyncTask";

	public static final String MOBILE_APP_GROUP = "mobileAppGroup";
	public static final String ACTION_PRODUCT_SET_DOWNLOADED = "com.renlevel.intent.productdownloaded";
	public static String HOST = "http://www.shop.example";
	public static String ALLIANCEDOMAINNAME = "www.shop.example";
	/**
	 * Set true by the constructor; once cleared, doInBackground returns at its next check inside
	 * the product or image loop.
	 */
	public static boolean isActivityAlive = true;
	public static boolean isdownloading = false;
	public static boolean isSavingOrSharing = false;
	public static boolean needToUpdateData = false;
	/**
	 * Set numbers still to fetch, in order; the head is the set in progress and is removed only
	 * after that whole set succeeds.
	 */
	public static LinkedList<Integer> downloadQueue;
	public static LinkedList<Integer> queue = new LinkedList<Integer>();
	/**
	 * Number of the set at the head of the queue, or of the last one taken; set 1 makes the
	 * database write replace stored products.
	 */
	public static int presentDownloadingSet = 0;

	/**
	 * fetchNextSet adds a set only while fewer than this many are queued.
	 */
	private static final int QUEUE_SIZE = 2;

	/**
	 * Calls fetchNextSet at once, so constructing the task may also start it; an AsyncTask runs at
	 * most once, so each fetch needs a new instance.
	 */
	public DataSyncTask(Activity activity) {
		isActivityAlive = true;
		reference = new WeakReference<Activity>(activity);
		LogUtils.log(TAG, "object created ");

		fetchNextSet();
	}

	/**
	 * With an empty queue it queues the set after presentDownloadingSet and starts this task:
	 * after set 3, set 4 is queued. With one set queued it adds the one after the last, if absent,
	 * and starts only when no task is running: [4] becomes [4, 5]. With QUEUE_SIZE queued it does
	 * nothing.
	 */
	public void fetchNextSet() {
		LogUtils.log(TAG, "fetching next set");
		if (downloadQueue == null)
			downloadQueue = new LinkedList<Integer>();
		if (downloadQueue.size() == 0) {
			downloadQueue.add(presentDownloadingSet + 1);
			this.execute(1);
		} else if (downloadQueue.size() < QUEUE_SIZE) {
			int nextSet = downloadQueue.getLast() + 1;
			if (!downloadQueue.contains(nextSet))
				downloadQueue.add(nextSet);
			if (!isdownloading)
				this.execute(1);
		}
		LogUtils.log(TAG, "queue = " + downloadQueue);
	}

	private WeakReference<Activity> reference;

	@Override
	protected Object doInBackground(Integer... params) {
		LogUtils.log(TAG, "data sync task started. Queue: " + downloadQueue);
		// Each pass handles the head set; on success it is removed and the next queued set follows
		// in the same run.
		while (downloadQueue.size() > 0) {
			presentDownloadingSet = downloadQueue.peek();
			LogUtils.log(TAG, "downloading page - " + presentDownloadingSet
					+ " " + downloadQueue);
			SiteDefintionsBean siteDefinitionsBean = null;
			HttpClient httpclient = new DefaultHttpClient();
			// Requests the site definitions for the current set, sized by the default width and
			// height; the keys of its Products map are the product ids fetched next.
			HttpGet httpGet = new HttpGet(
					HOST
							+ "/GCCMobileServices/MobileProductService.svc/json/sitedefinitions?authKey=YOUR_AUTH_KEY&alliancedomainname="
							+ ALLIANCEDOMAINNAME
							+ "&defaultHeight=" + ProductDao.defaultHeight + "&defaultWidth=" + ProductDao.defaultWidth
							+ "&MobileAppGroup=" + presentDownloadingSet);
			try {
				LogUtils.log(TAG,
						"excuting - " + httpGet.getURI().getPath());
				ObjectMapper mapper = new ObjectMapper();
				// The body goes through unescapeString before Jackson maps it to the bean.
				siteDefinitionsBean = mapper
						.readValue(
								unescapeString(EntityUtils.toString(httpclient
										.execute(httpGet).getEntity())),
								SiteDefintionsBean.class);
				LogUtils.log(TAG, "site definitions " + siteDefinitionsBean);

				ArrayList<String> imageURls = new ArrayList<String>();
				ArrayList<ProductBean> productBeans = new ArrayList<ProductBean>();
				// get product descriptions;
				ArrayList<Integer> productIds = new ArrayList<Integer>();
				for (String string : siteDefinitionsBean.Products.keySet()) {

					if (!isActivityAlive) {
						return "";
					}
					httpGet = new HttpGet(HOST
							+ "/GCCMobileServices/MobileProductService.svc/json/productdetail?authKey=YOUR_AUTH_KEY&alliancedomainname="
							+ ALLIANCEDOMAINNAME + "&productId=" + string);
					LogUtils.log(TAG, "excuting - "
							+"" + httpGet.getURI().getPath());
					ProductBean bean = mapper.readValue(
							unescapeString(EntityUtils.toString(httpclient
									.execute(httpGet).getEntity())),
							ProductBean.class);
					productBeans.add(bean);
					productIds.add(bean.Id);
					LogUtils.log(TAG, "got product details " + bean);

					for (ProductBean.ColorSwatch colorSwatch : bean.colorSwatches) {

						for (ProductBean.ColorSwatchImage colorSwatchImage : colorSwatch.Value.Images) {
							// Image URLs take the form <image path>/<productId>_<imageId>.png; the
							// id parsing below depends on this shape.
							String imageURl = HOST
									+ siteDefinitionsBean.MobileAppImagePath
									+ "/" + bean.Id + "_" + colorSwatchImage.Id
									+ ".png";
							imageURls.add(imageURl);
						}
					}
				}
				LogUtils.log(TAG, "done loading products");
				// get product prices
				ArrayList<Double> prices = ServiceRequestHelper
						.getProductPrices(ProductDao.defaultWidth, ProductDao.defaultHeight, productIds);
				LogUtils.log(TAG, "done loading product prices");

				// Prices line up with productIds, so product i gets price i; on a null or
				// differently sized list the beans keep their current defaultPrice.
				if (prices != null && productIds.size() == prices.size()) {
					for (int i = 0; i < prices.size(); i++) {
						productBeans.get(i).defaultPrice = prices.get(i);
					}
				} else
					Log.e(TAG, "arraylist is of wrong size");

				// Stops if the activity has been collected, since the database write and the cache
				// path both need it.
				if (reference.get() == null) {
					return "";
				}
				DataBaseManager dataBaseManager = new DataBaseManager(
						reference.get());
				// Set 1 replaces the stored products; later sets are appended to them.
				dataBaseManager.upgradeProducts(
						presentDownloadingSet == 1, productBeans);
				LogUtils.log(TAG, "database upgrade success");

				int lastDownloadedImageId = 0;

				for (String urlString : imageURls) {
					try {

						if (!isActivityAlive) {
							System.gc();
							return "";
						}

						String cachePath = ((MyApplication) (reference.get()
								.getApplication())).appCacheDir
								.getAbsolutePath();

						// Appends the URL's last segment with its slash, giving
						// appCacheDir/<productId>_<imageId>.png.
						cachePath = cachePath
								+ urlString.substring(urlString
										.lastIndexOf('/'));
						// Only missing images are downloaded; an image already cached still gets
						// its flag set below.
						if (!new File(cachePath).exists()) {
							LogUtils.log(TAG, "downloading - " + urlString);
							HttpGet httpGetImage = new HttpGet(urlString);
							byte[] bytes = EntityUtils
									.toByteArray(httpclient.execute(
											httpGetImage).getEntity());
							Bitmap bitmap = BitmapFactory.decodeByteArray(
									bytes, 0, bytes.length);
							if (reference.get() == null) {
								return "";
							}

							FileOutputStream out = new FileOutputStream(
									new File(cachePath));
							// Re-encodes the decoded bitmap as PNG; the quality value is ignored
							// for this lossless format.
							bitmap.compress(
									Bitmap.CompressFormat.PNG,
									100,
									out);
							out.close();
							bitmap.recycle();
							System.gc();

						}

						// For .../12_7.png, id is 7 (between the last '_' and '.png') and
						// product_id is 12 (between the last '/' and the last '_').
						int id = Integer
								.parseInt(urlString
										.substring(
												urlString.lastIndexOf("_") + 1,
												urlString.lastIndexOf(".png")));
						int product_id = Integer
								.parseInt(urlString.substring(
										urlString.lastIndexOf("/")+1,
										urlString.lastIndexOf("_")));
						// Images are listed product by product, so a change of product_id marks
						// the first cached image of the next product and sends one broadcast for
						// it.
						if (product_id != lastDownloadedImageId) {
							lastDownloadedImageId = product_id;
							if (reference.get() != null) {
								LocalBroadcastManager.getInstance(
										reference.get())
										.sendBroadcast(
												new Intent(
														ACTION_PRODUCT_SET_DOWNLOADED));
							}
						}

						LogUtils.log(TAG,
								"updating " + product_id + "_" + id
										+ " flag with 1");
						dataBaseManager.updateImageFlag(product_id, id, 1);

					} catch (Exception e) {
						// drop a partially written image file
						try {
							int id = Integer
									.parseInt(urlString
											.substring(
													urlString
															.lastIndexOf("_") + 1,
													urlString
															.lastIndexOf(".png")));
							int product_id = Integer
									.parseInt(urlString.substring(
											urlString.lastIndexOf("/")+1,
											urlString.lastIndexOf("_")));
							String cachePath = ((MyApplication) (reference
									.get().getApplication())).appCacheDir
									.getAbsolutePath();
							cachePath = cachePath
									+ urlString.substring(
											urlString.lastIndexOf('/'));
							File myFile = new File(cachePath);
							if (myFile.exists())
								myFile.delete();
						} catch (Exception ex) {
							// A failure during cleanup leaves the image loop and reaches the outer
							// handler, which keeps the set queued.
							throw ex;
						}
					}
				}
				// Tells listeners the whole set is stored and its images processed.
				if (reference.get() != null) {
					LocalBroadcastManager.getInstance(reference.get())
							.sendBroadcast(
									new Intent(ACTION_PRODUCT_SET_DOWNLOADED));
				}
				// The set is finished, so the head leaves the queue and the while loop moves to
				// the next one.
				downloadQueue.remove();

			} catch (Exception e) {

				// Any failure in fetching, parsing or storing the set ends this run after logging.
				LogUtils.log(TAG, e.getMessage() + " Exception");
				if (!isActivityAlive)
					break;
				// the set stays queued, and the next fetchNextSet tries it again
				break;

			}
		}
		return "";
	}

	/**
	 * Drops the first and last characters and undoes Java-style escapes: "{\"Id\":5}" becomes
	 * {"Id":5}. A body shorter than two characters throws, which the caller's handler catches.
	 */
	private String unescapeString(String content) {
		return StringEscapeUtils.unescapeJava(content.substring(1,
				content.length() - 1));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isdownloading = true;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Clears the running flag so a later fetchNextSet can start a new task, and marks that
		// stored data has changed.
		isdownloading = false;
		needToUpdateData = true;
	}
}
