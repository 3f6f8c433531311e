/*
 * Tests the store information screen. Its three radio tabs swap between pages in one web view and
 * a panel of resource buttons, and the chosen tab's label takes a colour. A resource button opens
 * a video link. The web view's client turns mail, phone and shop links into intents and loads
 * other links in place.
 */
package com.renlevel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;

import com.renlevel.android.ui.BlindsInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreInfoTest {

	@Test
	public void tabsShowTheirPagesAndResourcesOpenTheVideos() {
		BlindsInformationActivity info = Robolectric.buildActivity(BlindsInformationActivity.class).setup().get();
		WebView web = info.findViewById(R.id.webview_compontent);
		// The first page is loaded with a base URL and the contact page without one, so each check
		// reads its own record from the shadow web view.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("About the store"));

		((RadioButton) info.findViewById(R.id.radioContactus)).setChecked(true);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("mailto:CustomerService@shop.example"));
		// the chosen tab's label stands apart, the others are white
		assertEquals(info.getResources().getColor(R.color.info_text_blue),
				((RadioButton) info.findViewById(R.id.radioContactus)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((RadioButton) info.findViewById(R.id.radioInfo)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((RadioButton) info.findViewById(R.id.radioResources)).getCurrentTextColor());

		((RadioButton) info.findViewById(R.id.radioResources)).setChecked(true);
		// Resources hides the web view wrapper and shows the button panel; choosing Info brings
		// the wrapper back.
		assertEquals(View.VISIBLE, info.findViewById(R.id.ResourceLayout).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.webViewWrapper).getVisibility());
		// button3 hands its video list to the system through ACTION_VIEW.
		info.findViewById(R.id.button3).performClick();
		Intent video = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.youtube.com/playlist?list=PL5473AF8CB23818AB", video.getDataString());

		((RadioButton) info.findViewById(R.id.radioInfo)).setChecked(true);
		assertEquals(View.VISIBLE, info.findViewById(R.id.webViewWrapper).getVisibility());
	}

	@Test
	public void linksInThePagesGoWhereTheyBelong() {
		BlindsInformationActivity info = Robolectric.buildActivity(BlindsInformationActivity.class).setup().get();
		WebView web = info.findViewById(R.id.webview_compontent);
		// Calls the client directly, as a tap on a link in the page would.
		WebViewClient client = shadowOf(web).getWebViewClient();
		ShadowActivity activity = shadowOf(info);

		client.shouldOverrideUrlLoading(web, "mailto:CustomerService@shop.example");
		// A mail link starts a wrapping intent whose EXTRA_INTENT carries the address; the sales
		// address also gets a subject.
		Intent mail = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "CustomerService@shop.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		client.shouldOverrideUrlLoading(web, "mailto:sales@shop.example");
		mail = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "sales@shop.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Talk about window coverings", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The call goes to the number the phone button uses, not the one in the link.
		client.shouldOverrideUrlLoading(web, "tel:5550100111");
		Intent call = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100199", call.getDataString());

		client.shouldOverrideUrlLoading(web, "http://www.shop.example/blinds");
		// A link into the shop's own site opens the site's home address in another app.
		assertEquals("http://www.shop.example", activity.getNextStartedActivity().getDataString());

		client.shouldOverrideUrlLoading(web, "http://help.example/faq");
		// Any other link starts nothing and loads inside the web view.
		assertNull(activity.getNextStartedActivity());
		assertEquals("http://help.example/faq", shadowOf(web).getLastLoadedUrl());
	}
}
