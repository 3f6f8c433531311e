/*
 * Contract for a cache of Bitmap objects keyed by URL strings, with per-entry and whole-cache
 * removal.
 */
package android.httpimage;

import android.graphics.Bitmap;

public interface BitmapCache {
	
	public Bitmap loadData(String url);
	public boolean exists(String url);
	public void invalidate(String url);
	
	public void storeData(String url, Bitmap data);
	public void clear();
}
