/*
 * Wraps the app's SQLite database for products, product images, room gallery items, samples and
 * orders, with the table and column names kept as constants in nested interfaces. Each operation
 * opens a database through getDataBase, stores it in the shared writableDatabase field, does its
 * work and closes it in a finally block, so no connection is held between calls. upgradeProducts
 * writes a downloaded batch of products and their swatch images in one transaction and flags each
 * image by whether its PNG is already in the app cache. updateImageFlag and deleteUnloadedImage
 * then adjust single image rows.
 */
package com.renlevel.android.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renlevel.android.acra.MyApplication;
import com.renlevel.android.beans.GenericDao;
import com.renlevel.android.beans.ProductBean;

import java.io.File;
import java.util.ArrayList;

public class DataBaseManager {

	/**
	 * Used to build each DatabaseHelper; upgradeProducts also casts it to Activity to reach the
	 * application's cache directory, so there it must be an Activity whose application is
	 * MyApplication.
	 */
	Context context;

	public DataBaseManager(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new DatabaseHelper on every attempt and asks for a writable or readable database.
	 * An exception while opening is swallowed and the open is retried every 500 ms until it
	 * succeeds, so the call blocks rather than fails. The caller owns the returned database and
	 * must close it.
	 */
	public SQLiteDatabase getDataBase(Boolean isWritable) {

		SQLiteDatabase writableDatabase = null;
		while (writableDatabase == null) {
			try {
				if (isWritable) {
					writableDatabase = new DatabaseHelper(context)
							.getWritableDatabase();
				} else
					writableDatabase = new DatabaseHelper(context)
							.getReadableDatabase();
			} catch (Exception e) {
				try {
					// Pauses before the next attempt so failing opens are not repeated in a tight
					// loop; an interrupt only prints its trace and the loop goes on.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		return writableDatabase;
	}

	/**
	 * Reassigned by each method to the database it opens, and closed again in that method's
	 * finally block.
	 */
	public SQLiteDatabase writableDatabase;

	/**
	 * Table names passed to the SQLite calls in this class.
	 */
	public interface Tables {
		String PRODUCT = "PRODUCTS";
		String PRODUCT_IMAGES = "PRODUCTIMAGES";
		String ROOM_GALLERY = "ROOMGALLERY";
		String MY_SAMPLES = "MY_SAMPLES";
		String MY_ORDERS = "MYORDERS";
	}

	public interface ProductsColumns {
		String PRODUCT_ID = "PRODUCT_ID";
		String PRODUCT_NAME = "PRODUCT_NAME";
		String DESCRIPTION = "DESCRIPTION";
		String DEFAULT_PRICE = "DEFAULT_PRICE";
	}

	/**
	 * One row per swatch image of a product; updates and deletes find a row by PRODUCT_ID together
	 * with IMAGE_ID.
	 */
	public interface ProductImagesColumns {
		String PRODUCT_ID = "PRODUCT_ID";
		String IMAGE_ID = "IMAGE_ID";
		String LABLE = "LABLE";
		String IMAGE_FLAG = "IMAGE_FLAG"; // could be 1 or 0 only
	}

	public interface RoomGalleryColumns {
		/**
		 * Row key matched against GenericDao._id when a room gallery item is updated or deleted.
		 */
		String ROOM_GALLERY_ID = "_ID";
		String IMAGE_NAME = "IMAGE_NAME";
		String IMAGE_PATH = "IMAGE_PATH";
		String IMAGE_ID = "IMAGE_ID";
		String PRODUCT_ID = "PRODUCT_ID";
		String IMAGE_LABEL = "IMAGE_LABEL";
		String TIME = "TIME";
	}

	public interface MySamplesColumns {
		String MY_SAMPLES_ID = "_ID";
		String IMAGE_NAME = "IMAGE_NAME";
		String IMAGE_PATH = "IMAGE_PATH";
		String IMAGE_ID = "IMAGE_ID";
		String PRODUCT_ID = "PRODUCT_ID";
		String WIDTH_FEET = "WIDTH_FEET";
		String WIDTH_INCHES = "WIDTH_INCHES";
		String HEIGHT_FEET = "HEIGHT_FEET";
		String HEIGHT_INCHES = "HEIGHT_INCHES";
		String PRICE = "PRICE";
	}

	public interface MyOrdersColumns {
		String ORDER_ID = "ORDER_ID";
		String IMAGE_ID = "IMAGE_ID";
		String PRODUCT_ID = "PRODUCT_ID";
	}

	/**
	 * Precompiled inserts for PRODUCTS and PRODUCTIMAGES, created on the open database at the
	 * start of each upgradeProducts call and closed in its finally block.
	 */
	DatabaseUtils.InsertHelper productInsertHelper, productImageInsertHelper;

	/**
	 * Writes each bean as a PRODUCTS row and every image of each of its color swatches as a
	 * PRODUCTIMAGES row, all in one transaction. With isDelete true both tables are emptied first,
	 * so the batch replaces what was stored; otherwise rows are appended. An exception is printed
	 * and the transaction ends unmarked, so none of the batch is kept. The database is closed
	 * before returning.
	 */
	public void upgradeProducts(boolean isDelete,
			ArrayList<ProductBean> beanList) {
		writableDatabase = getDataBase(true);
		try {
			productInsertHelper = new DatabaseUtils.InsertHelper(
					writableDatabase, Tables.PRODUCT);
			productImageInsertHelper = new DatabaseUtils.InsertHelper(
					writableDatabase, Tables.PRODUCT_IMAGES);
			writableDatabase.beginTransaction();
			// in the transaction, so a failed insert keeps the products there were
			if (isDelete) {
				writableDatabase.delete(Tables.PRODUCT, null, null);
				writableDatabase.delete(Tables.PRODUCT_IMAGES, null, null);
			}
			for (ProductBean bean : beanList) {
				// Clears the previous row's bindings before this bean's values are bound.
				productInsertHelper.prepareForInsert();
				productInsertHelper.bind(
						productInsertHelper
								.getColumnIndex(ProductsColumns.PRODUCT_ID),
						bean.Id);
				productInsertHelper.bind(
						productInsertHelper
								.getColumnIndex(ProductsColumns.PRODUCT_NAME),
						bean.Name);
				productInsertHelper
						.bind(productInsertHelper
								.getColumnIndex(ProductsColumns.DESCRIPTION),
								bean.Desc);
				productInsertHelper
						.bind(productInsertHelper
								.getColumnIndex(ProductsColumns.DEFAULT_PRICE),
								bean.defaultPrice);
				// Inserts the product row; its image rows below reuse bean.Id as PRODUCT_ID.
				productInsertHelper.execute();
				for (ProductBean.ColorSwatch colorSwatch : bean.colorSwatches) {
					for (ProductBean.ColorSwatchImage colorSwatchImage : colorSwatch.Value.Images) {
						productImageInsertHelper.prepareForInsert();
						productImageInsertHelper
								.bind(productImageInsertHelper
										.getColumnIndex(ProductImagesColumns.IMAGE_ID),
										colorSwatchImage.Id);
						productImageInsertHelper
								.bind(productImageInsertHelper
										.getColumnIndex(ProductImagesColumns.LABLE),
										colorSwatchImage.Label);
						productImageInsertHelper
								.bind(productImageInsertHelper
										.getColumnIndex(ProductImagesColumns.PRODUCT_ID),
										bean.Id);
						// Same cache name the sync task saves images under,
						// appCacheDir/<productId>_<imageId>.png; product 12 with image 7 gives
						// .../12_7.png.
						String imageFilePath = ((MyApplication) ((Activity) context)
								.getApplication()).appCacheDir
								.getAbsolutePath()
								+ "/"
								+ bean.Id
								+ "_"
								+ colorSwatchImage.Id + ".png";
						File myFile = new File(imageFilePath);

						Log.d("BeanId", bean.Id + "" + myFile.exists());
						// IMAGE_FLAG is 1 when the image is already cached and 0 otherwise;
						// updateImageFlag sets it to 1 once the download is done.
						if (myFile.exists()) {
							productImageInsertHelper.bind(
									productImageInsertHelper
											.getColumnIndex(ProductImagesColumns.IMAGE_FLAG),
									1);
						} else {
							productImageInsertHelper
									.bind(productImageInsertHelper
											.getColumnIndex(ProductImagesColumns.IMAGE_FLAG),
											0);
						}
						productImageInsertHelper.execute();
					}

				}
			}
			// Reached only if every insert succeeded; endTransaction in the finally block commits
			// only when this was called.
			writableDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			productInsertHelper.close();
			productImageInsertHelper.close();
			writableDatabase.endTransaction();
			writableDatabase.close();
		}

	}

	/**
	 * Removes the PRODUCTIMAGES row matching both ids, passed as strings for the two placeholders.
	 * Returns the count of rows removed, or -1 if the delete threw.
	 */
	public int deleteUnloadedImage(int bean_id, int image_id) {
		try {
			writableDatabase = getDataBase(true);
			return writableDatabase.delete(Tables.PRODUCT_IMAGES,
					ProductImagesColumns.PRODUCT_ID + "=?" + " and "
							+ ProductImagesColumns.IMAGE_ID + "=?",
					new String[] { "" + bean_id, "" + image_id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			writableDatabase.close();
		}
		return -1;
	}

	/**
	 * Sets IMAGE_FLAG on the rows matching product_id and image_id. Returns the count of rows
	 * changed, 0 when none match, or -1 when the update threw.
	 */
	public int updateImageFlag(int product_id, int image_id, int flag) {
		try {
			writableDatabase = getDataBase(true);
			ContentValues cv = new ContentValues();
			cv.put(ProductImagesColumns.IMAGE_FLAG, flag);
			return writableDatabase.update(Tables.PRODUCT_IMAGES, cv,
					ProductImagesColumns.PRODUCT_ID + "=?" + " and "
							+ ProductImagesColumns.IMAGE_ID + "=?",
					new String[] { "" + product_id, "" + image_id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			writableDatabase.close();
		}
		return -1;
	}

	/**
	 * An _id of -1 marks a new item and inserts a row; any other value updates the row whose _ID
	 * equals it. _ID itself is never put in the values. Exceptions are not caught and reach the
	 * caller after the database is closed.
	 */
	public void insertOrUpdateRoomGalleryItem(GenericDao dao) {
		try {
			writableDatabase = getDataBase(true);
			ContentValues cv = new ContentValues();
			cv.put(RoomGalleryColumns.IMAGE_NAME, dao.name);
			cv.put(RoomGalleryColumns.IMAGE_PATH, dao.image_path);
			cv.put(RoomGalleryColumns.PRODUCT_ID, dao.product_id);
			cv.put(RoomGalleryColumns.IMAGE_ID, dao.image_id);
			cv.put(RoomGalleryColumns.IMAGE_LABEL, dao.image_label);
			cv.put(RoomGalleryColumns.TIME, dao.time);
			if (dao._id == -1) {
				writableDatabase.insert(Tables.ROOM_GALLERY, null, cv);
			} else {
				writableDatabase.update(Tables.ROOM_GALLERY, cv,
						RoomGalleryColumns.ROOM_GALLERY_ID + " =?",
						new String[] { dao._id + "" });
			}

		} finally {
			writableDatabase.close();
		}
	}

	/**
	 * Removes the room gallery row with this _ID; a failure is printed, not thrown.
	 */
	public void deleteRoomGalleryItem(int _id) {
		try {
			writableDatabase = getDataBase(true);
			writableDatabase.delete(Tables.ROOM_GALLERY,
					RoomGalleryColumns.ROOM_GALLERY_ID + "=?", new String[] { _id
							+ "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			writableDatabase.close();
		}
	}

	/**
	 * Same rule as the room gallery method: -1 inserts, any other _id updates that row. Returns
	 * true whenever it completes; a failure arrives as an exception rather than as false.
	 */
	public Boolean insertOrUpdateMySamplesItem(GenericDao dao) {
		try {
			writableDatabase = getDataBase(true);
			ContentValues cv = new ContentValues();

			cv.put(MySamplesColumns.IMAGE_NAME, dao.name);
			cv.put(MySamplesColumns.IMAGE_PATH, dao.image_path);
			cv.put(MySamplesColumns.IMAGE_ID, dao.image_id);
			cv.put(MySamplesColumns.PRODUCT_ID, dao.product_id);
			cv.put(MySamplesColumns.WIDTH_FEET, dao.widthFeet);
			cv.put(MySamplesColumns.WIDTH_INCHES, dao.widthInches);
			cv.put(MySamplesColumns.HEIGHT_FEET, dao.heightFeet);
			cv.put(MySamplesColumns.HEIGHT_INCHES, dao.heightInches);
			cv.put(MySamplesColumns.PRICE, dao.price);
			if (dao._id == -1) {
				writableDatabase.insert(Tables.MY_SAMPLES, null, cv);
			} else
				writableDatabase.update(Tables.MY_SAMPLES, cv,
						MySamplesColumns.MY_SAMPLES_ID + " =?",
						new String[] { dao._id + "" });

		} finally {
			writableDatabase.close();
		}
		return true;
	}

	/**
	 * Matches on product and image rather than _ID, so every MY_SAMPLES row for that pair is
	 * removed.
	 */
	public void deleteMySamplesItem(int product_id, int image_id) {
		try {
			writableDatabase = getDataBase(true);
			writableDatabase.delete(Tables.MY_SAMPLES,
					MySamplesColumns.PRODUCT_ID + " =? AND "
							+ MySamplesColumns.IMAGE_ID + " = ? ",
					new String[] { product_id + "", image_id + "" });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			writableDatabase.close();
		}
	}

	/**
	 * Appends one MYORDERS row tying an order id to a product image; exceptions reach the caller
	 * after the database is closed.
	 */
	public void saveMyOrder(int product_id, int image_id, String order_id) {
		try {
			writableDatabase = getDataBase(true);
			ContentValues cv = new ContentValues();
			cv.put(MyOrdersColumns.ORDER_ID, order_id);
			cv.put(MyOrdersColumns.IMAGE_ID, image_id);
			cv.put(MyOrdersColumns.PRODUCT_ID, product_id);
			writableDatabase.insert(Tables.MY_ORDERS, null, cv);
		} finally {
			writableDatabase.close();
		}
	}
}
