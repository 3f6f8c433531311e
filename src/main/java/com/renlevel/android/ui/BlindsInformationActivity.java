/*
 * Shows three help tabs: about, contact and resources. onCreate reads three HTML assets into
 * strings once and shows the about page in the WebView. Each radio button's check listener either
 * shows the WebView wrapper and loads that tab's string, or hides it and shows the resource button
 * layout. The listeners also colour the checked label blue and the other two white. myWebClient
 * sends mail, phone and shop links to other apps and loads every other link inside the same
 * WebView.
 */
package com.renlevel.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.renlevel.android.R;

import java.io.InputStream;

public class BlindsInformationActivity extends Activity {

	private RadioButton info,contactus,resources;
	WebView webview ;
	/**
	 * These strings are filled once in onCreate and reused by every tab switch, so switching tabs
	 * never reads the assets again.
	 */
	String infoText;
	String contactText;
	 String resourceText;
	 RelativeLayout resourceLayout;
	 LinearLayout webViewWrapper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_blinds_info);
		info = (RadioButton)findViewById(R.id.radioInfo);
		info.setTextColor(getResources().getColor(R.color.info_text_blue));
		contactus= (RadioButton)findViewById(R.id.radioContactus);
		resources = (RadioButton)findViewById(R.id.radioResources);
		webview = ((WebView)findViewById(R.id.webview_compontent));
		// The client is set before the first load, so links on the opening page already pass
		// through shouldOverrideUrlLoading.
		webview.setWebViewClient(new myWebClient());
		webview.getSettings().setJavaScriptEnabled(true);
		resourceLayout = (RelativeLayout)findViewById(R.id.ResourceLayout);
		webViewWrapper = (LinearLayout)findViewById(R.id.webViewWrapper);
		
		try {
			

			AssetManager assetManager = getAssets();
			InputStream in_s = assetManager.open("AboutSection.html");
			// Each asset is copied into a byte array sized by available() and decoded with the
			// platform default charset by new String(byte[]).
			byte[] buffer = new byte[in_s.available()];
			in_s.read(buffer);
			in_s.close();
			infoText  = new String(buffer);
			in_s = assetManager.open("contact.html");
			buffer = new byte[in_s.available()];
			in_s.read(buffer);
			in_s.close();
			contactText  = new String(buffer);
			in_s = assetManager.open("resources.html");
			buffer = new byte[in_s.available()];
			in_s.read(buffer);
			in_s.close();
			resourceText  = new String(buffer);
			
		} catch (Exception e) {
			// Any failure in the three reads replaces the about and contact text with this
			// message, so those tabs show it instead of an empty page.
			contactText = "Error: can't show help." ;
			infoText = "Error: can't show help." ;
		}
		
		// The asset folder as base URL lets relative links and images in the HTML resolve against
		// the app's bundled assets.
		webview.loadDataWithBaseURL("file:///android_asset/",infoText, "text/html", "UTF-8", "");
		
		info.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Check listeners fire on both check and uncheck, and only the checked branch
				// acts, so the tab being left does nothing.
				if(isChecked){
					resourceLayout.setVisibility(View.GONE);
					webViewWrapper.setVisibility(View.VISIBLE);
				// This local view shadows the field but is found by the same id, so it is the same
				// WebView.
				WebView webview = (WebView) findViewById(R.id.webview_compontent);
				webview.getSettings().setJavaScriptEnabled(true);
				  webview.loadDataWithBaseURL("file:///android_asset/",infoText, "text/html", "UTF-8", "");
				  webview.setWebViewClient(new myWebClient());
				 buttonView.setTextColor(getResources().getColor(R.color.info_text_blue));
				  ((CompoundButton)findViewById(R.id.radioContactus)).setTextColor(Color.WHITE);
				  ((CompoundButton)findViewById(R.id.radioResources)).setTextColor(Color.WHITE);

				}
			}
		});
		
		contactus.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
				
					resourceLayout.setVisibility(View.GONE);
					webViewWrapper.setVisibility(View.VISIBLE);
					WebView webview = (WebView) findViewById(R.id.webview_compontent);
				
					webview.setWebViewClient(new myWebClient());
					webview.getSettings().setJavaScriptEnabled(true);
							
					// Unlike the other two tabs, the contact page is loaded with loadData and no
					// asset base URL.
					webview.loadData(contactText,"text/html", "UTF-8");
					webview.requestFocus();
					buttonView.setTextColor(getResources().getColor(R.color.info_text_blue));
					 ((CompoundButton)findViewById(R.id.radioInfo)).setTextColor(Color.WHITE);
					 ((CompoundButton)findViewById(R.id.radioResources)).setTextColor(Color.WHITE);

				}
			}
		});
		
		resources.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					WebView webview = (WebView) findViewById(R.id.webview_compontent);
				   
					// The resources tab swaps the layouts the other way, so the WebView load below
					// happens while its wrapper is hidden.
					webViewWrapper.setVisibility(View.GONE);
					resourceLayout.setVisibility(View.VISIBLE);
					Button chooseBlinds = (Button)findViewById(R.id.button2);
					Button measureBlinds = (Button)findViewById(R.id.button3);
					Button installBlinds = (Button)findViewById(R.id.button4);
					
					// The buttons are wired each time this tab is checked; setOnClickListener
					// replaces the previous listener, so repeats add no duplicates.
					chooseBlinds.setOnClickListener(resourceClickListener);
					measureBlinds.setOnClickListener(resourceClickListener);
					installBlinds.setOnClickListener(resourceClickListener);
					
				
					webview.setWebViewClient(new myWebClient());
					webview.getSettings().setJavaScriptEnabled(true);
					
					webview.loadDataWithBaseURL("file:///android_asset/",resourceText, "text/html", "UTF-8", "");
					webview.requestFocus();
					buttonView.setTextColor(getResources().getColor(R.color.info_text_blue));
					((CompoundButton)findViewById(R.id.radioContactus)).setTextColor(Color.WHITE);
					 ((CompoundButton)findViewById(R.id.radioInfo)).setTextColor(Color.WHITE);

				}
			}
		});
		
		
		
	}
	
	/**
	 * Maps each resource button id to a fixed external video page opened with ACTION_VIEW; any
	 * other id does nothing.
	 */
	View.OnClickListener resourceClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button2:
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/user/exampleshop?feature=pvchclk#p/c/0/2RVZfT9QsA8"));
				startActivity(intent);
				break;
				
			case R.id.button3:
				Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/playlist?list=PL5473AF8CB23818AB"));
				startActivity(intent1);
				break;
				
			case R.id.button4:
				Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/exampleshop?feature=pvchclk#p/c/CE5F697B296BA0CC/0/WQmYxgq8n1ISent"));
				startActivity(intent2);
			default:
				break;
			}
			
		}
	};
	
	 
    /**
     * Applied in onCreate and again by each tab listener, so link handling stays the same
     * whichever tab loaded the page.
     */
    public class myWebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        // Mail, phone and shop links leave the page; everything else loads in place.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A mailto to the customer-service address keeps that address only; any other mailto
            // is sent to the sales address with a fixed subject, ignoring the address in the link.
            if (url.startsWith("mailto:")){
            	Intent mailer = new Intent(Intent.ACTION_SEND);
                mailer.setType("message/rfc822");
                if(url.startsWith("mailto:CustomerService@shop.example")){
                	 mailer.putExtra(Intent.EXTRA_EMAIL, new String[] { "CustomerService@shop.example" });     	
                }else{
                	 mailer.putExtra(Intent.EXTRA_EMAIL, new String[] { "sales@shop.example" }); 
                	 mailer.putExtra(Intent.EXTRA_SUBJECT,"Talk about window coverings");
                }
                startActivity(Intent.createChooser(mailer, "Share via:"));
            	}else if (url.startsWith("tel:")){
            		// Every tel: link dials the one fixed number rather than the number in the
            		// link, and ACTION_CALL places the call straight away.
            		Intent phoneIntent=new Intent(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:5550100199"));
                    startActivity(phoneIntent);
            	}
              else if (url.startsWith("http://www.shop.example")){
            	  // Any link under the shop host opens the shop's home page in another app, so the
            	  // link's path is dropped.
            	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example"));
            	  startActivity(i);
              }
              else{
            	 view.loadUrl(url);
              }

            // Returning true tells the WebView the app has handled every URL, which is why the
            // last branch loads it explicitly.
            return true;

        }
    } 
	}
