/*
 * Sends requests to a remote store service and reports results through ResponseListener callbacks.
 * The wish list and sample order calls serialize a bean to JSON with Jackson and PUT it under
 * serverUrl. The price calls build a GET from DataSyncTask constants and AUTH_KEY. Asynchronous
 * calls hand the request to ServiceRequestTask, which runs it on a background thread and delivers
 * the body or the exception on the main thread. Price bodies become a list aligned with the
 * requested ids through parseProductPricesResponse.
 */
package com.renlevel.android.io;

import android.os.AsyncTask;
import android.util.Log;

import com.renlevel.android.beans.SampleOrderRequestBean;
import com.renlevel.android.beans.WishlistRequestBean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequestHelper {

    /**
     * Each task executes only the first request passed to execute and builds its own
     * DefaultHttpClient, so requests share no connection state.
     */
    static class ServiceRequestTask extends AsyncTask<HttpUriRequest, Object, Object> {

        private static final String TAG = "ServiceRequestHelper";

        /**
         * The listener is held weakly, so a pending request does not keep it reachable; if it has
         * been collected when the response arrives, the result is dropped.
         */
        public ServiceRequestTask(WeakReference<ResponseListener> listener) {
            listenerRef = listener;
        }

        private WeakReference<ResponseListener> listenerRef;

        /**
         * Returns either the body as a String or the IOException itself; onPostExecute tells
         * success from failure by this runtime type alone.
         */
        @Override
        protected Object doInBackground(HttpUriRequest... params) {

            Object o = null;
            HttpClient client = new DefaultHttpClient();
            try {
                Log.d(TAG, "executing");
                final HttpUriRequest uriRequest = params[0];
                HttpResponse response = client.execute(uriRequest);
                o = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "response :-" + o);
            } catch (IOException e) {
                e.printStackTrace();
                o = e;
            }

            return o;
        }

        /**
         * Runs on the main thread: a String goes to onSuccess, an Exception goes to onFailure
         * unchanged, and any other value, such as null, becomes a generic onFailure.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (listenerRef != null && listenerRef.get() != null) {
                if (listenerRef != null) {
                    if (result instanceof String) {
                        listenerRef.get().onSuccess("" + result);
                    } else if (result instanceof Exception) {
                        listenerRef.get().onFailure((Exception) result);
                    } else {
                        listenerRef.get().onFailure(new Exception("error"));
                    }
                }
            }
        }
    }

    private final static String TAG = "ServiceRequestHelper";

    private static final String AUTH_KEY = "YOUR_AUTH_KEY";

    /**
     * Base for the two PUT endpoints; price requests use DataSyncTask.HOST instead.
     */
    private static String serverUrl = "http://www.storefront.example" + "/SiteGateway.Web";

    /**
     * Returns at once; the PUT to serverUrl + "/wishlist" runs in a ServiceRequestTask, and
     * AsyncTask requires execute to be called from the main thread.
     */
    public static void syncWishList(WishlistRequestBean bean, ResponseListener wishListListener) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String tmpString = mapper.writeValueAsString(bean);
            Log.d("ServiceRequestHelper", "request: " + tmpString);

            HttpPut wishLisHttpPut = new HttpPut(serverUrl + "/wishlist");
            wishLisHttpPut.setHeader("Content-Type", "application/json");

            wishLisHttpPut.setEntity(new StringEntity(tmpString));
            ServiceRequestTask wishListsTask = new ServiceRequestTask(
                    new WeakReference<ResponseListener>(wishListListener));
            wishListsTask.execute(wishLisHttpPut);

        } catch (Exception e) {
            // Serialization or entity errors are only printed here, so the listener receives
            // neither callback in that case.
            e.printStackTrace();
        }

    }

    public static interface ResponseListener {
        void onSuccess(String responseString);

        void onFailure(Exception exception);
    }

    /**
     * Same flow as syncWishList but with the path "/order/sample"; here the listener is the first
     * parameter.
     */
    public static void orderSamples(ResponseListener samplesListener,
            SampleOrderRequestBean requestBean) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String tmpString = mapper.writeValueAsString(requestBean);
            Log.d("ServiceRequestHelper", "request: " + tmpString);

            HttpPut wishLisHttpPut = new HttpPut(serverUrl + "/order/sample");
            wishLisHttpPut.setHeader("Content-Type", "application/json");

            wishLisHttpPut.setEntity(new StringEntity(tmpString));
            ServiceRequestTask wishListsTask = new ServiceRequestTask(
                    new WeakReference<ResponseListener>(samplesListener));
            wishListsTask.execute(wishLisHttpPut);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks the calling thread for the whole round trip, so it cannot run on the main thread; any
     * network or parse exception is printed and null is returned.
     */
    public static ArrayList<Double> getProductPrices(double width, double height,
            ArrayList<Integer> productIds) {
        ArrayList<Double> prices = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient
                    .execute(getProductPricesRequest(width, height, productIds));
            String responseString = EntityUtils.toString(response.getEntity());

            prices = parseProductPricesResponse(productIds, responseString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return prices;
    }

    /**
     * The listener receives the raw body, which still has to go through
     * parseProductPricesResponse.
     */
    public static void getProductPrices(double width, double height, ArrayList<Integer> productIds,
            ResponseListener productPriceResListner) {

        ServiceRequestTask wishListsTask = new ServiceRequestTask(
                new WeakReference<ResponseListener>(productPriceResListner));
        wishListsTask.execute(getProductPricesRequest(width, height, productIds));

    }

    /**
     * The body is a quoted, escaped JSON string: the outer characters are cut off, Java escapes
     * are undone, and the object at [0].Value.ByProductId is read as id to price. For productIds
     * [12, 7] and ByProductId {"7":"19.5"} the result is [-1.0, 19.5]. A body shorter than two
     * characters makes substring throw.
     */
    public static ArrayList<Double> parseProductPricesResponse(ArrayList<Integer> productIds,
            String responseString) throws JSONException {

        String jsonArrayString = responseString.substring(1, responseString.length() - 1);
        String theString = StringEscapeUtils.unescapeJava(jsonArrayString);
        Log.d(TAG, theString);
        JSONArray theJsonArray = new JSONArray(theString);
        JSONObject theDataObject = theJsonArray.getJSONObject(0).getJSONObject("Value")
                .getJSONObject("ByProductId");
        ArrayList<Double> prices = new ArrayList<Double>();
        // Pre-filling gives the list the size and order of productIds, so set can place each price
        // by index and ids without a price stay at -1.0.
        for (int pId : productIds)
            prices.add(-1.0);
        Iterator<?> iter = theDataObject.keys();
        while (iter.hasNext()) {
            String key = "" + iter.next();
            // indexOf finds the first match, so a repeated id gets only its first slot filled. A
            // key absent from productIds gives -1, and set then throws IndexOutOfBoundsException;
            // a non-numeric key makes parseInt throw.
            prices.set(productIds.indexOf(Integer.parseInt(key)),
                    Double.parseDouble(theDataObject.getString(key)));
            Log.d(TAG, key + "-" + theDataObject.getString(key));
        }
        Log.d(TAG, "prices - " + prices);
        return prices;
    }

    private static HttpGet getProductPricesRequest(double width, double height,
            ArrayList<Integer> productIds) {
        // ArrayList.toString gives "[3, 5]"; stripping the brackets leaves "3, 5", which
        // URLEncoder turns into "3%2C+5". An empty list yields an empty productIds value.
        String appendIdPrameter = productIds.toString();
        appendIdPrameter = appendIdPrameter.substring(1, appendIdPrameter.length() - 1);
        String getRequestPath = DataSyncTask.HOST + "/GCCMobileServices/MobileProductService.svc/json/"
                + "productprices?" + "authKey" + "=" + AUTH_KEY + "&"
                + "alliancedomainname" + "=" + DataSyncTask.ALLIANCEDOMAINNAME + "&" + "height"
                + "=" + height + "&" + "width" + "=" + width + "&" + "productIds" + "="
                + URLEncoder.encode(appendIdPrameter);
        // the auth key is masked so it does not end up in the log
        Log.d(TAG, "executing - " + getRequestPath.replace(AUTH_KEY, "***"));
        HttpGet httpGetRequest = new HttpGet(getRequestPath);

        return httpGetRequest;
    }

}
