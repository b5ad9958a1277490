/*
 * Shows a terms-of-use page in a WebView and reports whether the user agreed, with the page's JSON
 * result, through a static callback when the activity is destroyed. The URL and the back-button
 * option come from the intent. When a loaded page carries the result-page title, a javascript: URL
 * passes the text of the element with id result to JavaScriptInterface.getOAuthResult. That method
 * parses it, sets the static agree flag and JSON, saves the ad push choices and finishes.
 * onDestroy then calls consumeCallback, which delivers the stored values once and clears the
 * callback.
 */
package com.ixrorio.hsp.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.ui.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 웹뷰팝업으로 약관동의 페이지를 구현한다.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TermsOfUseWebviewActivity extends Activity {
	
	/** The Constant TAG. */
	private static final String TAG = TermsOfUseWebviewActivity.class.getSimpleName();

	/** JavaScript expression passed to the interface method. */
	private static final String JS_PARAM = "document.getElementById('result').innerHTML";

	/** JSON key of the error type. */
	private static final String JSON_KEY_ERROR_TYPE_PARAM = "errorType";

	/** [IntentKey] key of the url to load. */
	public static final String INTENT_KEY_URL = "url";

	/** [IntentKey] an option for whether to show a back button. */
	public static final String INTENT_KEY_USING_BACK_BUTTON = "usingBackButton";

	/** javascriptInterface name. */
	private static final String JS_INTERFACE_NAME = "GetJavaScriptInterface";

	/** javascriptInterface method name. */
	private static final String JS_METHOD_NAME = "getOAuthResult";

	/** The title of the result page. */
	private static final String RESULT_PAGE_TITLE = "Login Result";
	
	/** The callback. */
	private static HSPUtil.HSPTermsOfUseWebviewCB mCallback = null;
	
	/**
	 * This is static so that the JavaScript bridge and the static consumeCallback share it; it is
	 * true only after a result page reports success.
	 */
	private static boolean mAgreeResult = false;
	
	/**
	 * Holds the parsed result page content; stays null if the result page was never reached or its
	 * text was not valid JSON.
	 */
	private static JSONObject mResultJson = null;
	
	private Button mBackButton;
	
	private RelativeLayout mCloseButton;
	
	private TextView mTitleView;
	
	/**
	 * Defaults to true when the intent lacks the extra.
	 */
	private boolean mUsingBackButton;
	
	private WebView mWebView;
	
	
	/**
	 * Instantiates a new terms of use webview activity.
	 */
	public TermsOfUseWebviewActivity() {}

	/**
	 * Sets the callback.
	 *
	 * @param callback the new callback
	 */
	public static void setCallback (HSPUtil.HSPTermsOfUseWebviewCB callback) {
		mCallback = callback;
	}
	
	/**
	 * Consume callback.
	 */
	private static void consumeCallback () {
		// Fires at most once per setCallback; closing before the result page arrives reports false
		// and null.
		if(mCallback != null){
			mCallback.onCheckResult(mAgreeResult, mResultJson);
			mCallback = null;
		}
	}

	private static String getJavaScriptURL(final String jsInterfaceName, final String jsInterMethodName, final String jsParameter){
		// With this class's constants the result is
		// javascript:window.GetJavaScriptInterface.getOAuthResult(document.getElementById('result').innerHTML);
		// the page evaluates the argument and passes the resulting string to the Java method.
		return "javascript:window." + jsInterfaceName + "." + jsInterMethodName + "(" + jsParameter + ");";
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		// Both fields are static and keep values from an earlier instance, so they are reset
		// before any page loads.
		mAgreeResult = false;
		mResultJson = null;
		View layout = ResourceUtil.getLayout("hsp_webview_terms_of_use");
		setContentView(layout);
		
		Intent intent = new Intent(getIntent());
		
		String url = intent.getStringExtra(INTENT_KEY_URL);
		mUsingBackButton = intent.getBooleanExtra(INTENT_KEY_USING_BACK_BUTTON,
				true);
		
		Log.v(TAG, "url: " + url);
		Log.v(TAG, "usingBackButton: " + mUsingBackButton);
		
		View titleLayout = layout.findViewWithTag("title_layout");
		// The title bar is hidden, yet mTitleView is still kept up to date by the chrome client.
		titleLayout.setVisibility(View.GONE);
		
		mTitleView = (TextView) layout.findViewWithTag("title_view");
		
		mBackButton = (Button) layout.findViewWithTag("back_button");
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mCloseButton = (RelativeLayout) layout.findViewWithTag("close_button");
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing here also ends in onDestroy, so the callback still receives whatever
				// result was stored.
				finish();
			}
		});
		mWebView = (WebView) layout.findViewWithTag("webview");
		setUpWebView(mWebView);

		mWebView.loadUrl(url);
		// Registered under JS_INTERFACE_NAME, the name the javascript: URL built in onPageFinished
		// calls.
		mWebView.addJavascriptInterface(new JavaScriptInterface(), JS_INTERFACE_NAME);
	}
	
	/**
	 * Sets up web view.
	 *
	 * @param webview the new up web view
	 */
	protected void setUpWebView(WebView webview) {
		Log.v(TAG, "setUpWebView()");
		
		webview.setWebViewClient(new BrowserWebViewClient());
		webview.setWebChromeClient(new BrowserWebChromeClient());
		webview.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Update back button.
	 */
	protected void updateBackButton() {
		Log.v(TAG, "updateBackButton()");
		// INVISIBLE keeps the button's space in the layout; it shows only when the option is on
		// and the WebView has history to go back to.
		if (!mUsingBackButton || !mWebView.canGoBack()) {
			mBackButton.setVisibility(View.INVISIBLE);
		} else {
			mBackButton.setVisibility(View.VISIBLE);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed()");
		
		// The back key first steps back through the WebView's history; only with no history left
		// does it close the activity, which then reports through onDestroy.
		if (mWebView.canGoBack()) {
			mWebView.stopLoading();
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");
		
		consumeCallback();
		super.onDestroy();
	}

	/**
	 * The Class for BrowserWebViewClient.
	 */
	protected class BrowserWebViewClient extends WebViewClient {
		
		/** The Constant TAG. */
		private final String TAG = BrowserWebViewClient.class.getSimpleName();

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading("+ url +")");
			
			return super.shouldOverrideUrlLoading(view, url);
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted("+ url +")");
			super.onPageStarted(view, url, favicon);
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished("+ url +")");
			// Runs after every page load, so the back button's visibility follows the history as
			// it grows.
			updateBackButton();
			super.onPageFinished(view, url);


			// Read the result from the result page
			String pageTitle = view.getTitle();
			// Only the page titled RESULT_PAGE_TITLE carries the result; other pages are left
			// alone.
			if (RESULT_PAGE_TITLE.equals(pageTitle)) {
				String jsURL = getJavaScriptURL(JS_INTERFACE_NAME, JS_METHOD_NAME, JS_PARAM);
				if(!jsURL.isEmpty()){
					view.loadUrl(jsURL);
				}
			}
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
		 */
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			Log.d(TAG, "onReceivedError("+ error +")");
			
			super.onReceivedError(view, request, error);


		}
	}
	
	/**
	 * The Class BrowserWebChromeClient.
	 */
	protected class BrowserWebChromeClient extends WebChromeClient {
		
		/** The Constant TAG. */
		private final String TAG = BrowserWebChromeClient.class.getSimpleName();

		/* (non-Javadoc)
		 * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Log.d(TAG, "onProgressChanged("+ newProgress +")");
			
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebChromeClient#onReceivedTitle(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			Log.d(TAG, "onReceivedTitle("+ title +")");
			
			super.onReceivedTitle(view, title);
			// Keeps the hidden title view in step with each page's title.
			mTitleView.setText(title);
		}
	}

	public class JavaScriptInterface{
		@JavascriptInterface
		public void getOAuthResult(String responseJson) {
			Log.d(TAG, "getOAuthToken : " + responseJson);

            try {
				mResultJson = new JSONObject(responseJson);

				// A result without errorType counts as success. Example: {"adPushAgree":true} gets
				// errorType SUCCESS, so mAgreeResult becomes true.
				if( !mResultJson.has(JSON_KEY_ERROR_TYPE_PARAM)){
					mResultJson.put(JSON_KEY_ERROR_TYPE_PARAM, "SUCCESS");
				}

				if(mResultJson.getString(JSON_KEY_ERROR_TYPE_PARAM).equalsIgnoreCase("SUCCESS")){
					mAgreeResult = true;

					try{
						boolean adPushAgree;
						boolean adNightPushAgree;

						// The push flags are read as JSON booleans, then as strings if that fails;
						// any string other than "true" in any case gives false. A missing key
						// makes the fallback throw too, so neither flag is saved.
						try{
							adPushAgree = mResultJson.getBoolean("adPushAgree");
							adNightPushAgree = mResultJson.getBoolean("adNightPushAgree");
						} catch (JSONException e){
							adPushAgree = mResultJson.getString("adPushAgree").equalsIgnoreCase("true");
							adNightPushAgree = mResultJson.getString("adNightPushAgree").equalsIgnoreCase("true");
						}

						//save
						PreferenceUtil.savePreferenceWithPackg(HSPMessage.AD_PUSH_KEY, adPushAgree);
						PreferenceUtil.savePreferenceWithPackg(HSPMessage.AD_NIGHT_PUSH_KEY, adNightPushAgree);
					}catch (Exception e){
						Log.w(TAG, "Failed to get push settings : " + e.getMessage());
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Exception : "+e.getMessage());
			}
			// Every path finishes, and onDestroy then hands the stored result to the callback.
			finish();
		}
	}
}
