/*
 * Shows either a web URL or a bundled HTML page in a WebView. When the intent carries a
 * SubCategory, its html asset is read and rendered at one of three font levels, with a bottom bar
 * for favouriting, sharing and font cycling. Otherwise the URL is loaded directly and the bottom
 * bar is hidden. Link clicks, downloads and page progress go through the clients and listener
 * attached in onCreate.
 */
package com.mm999.meiriyifa;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ZoomButtonsController;

import com.mm999.meiriyifa.bean.SubCategory;
import com.mm999.meiriyifa.frame.RI;

import java.lang.reflect.Field;

public class WebViewActivity extends HeaderActivty {
	private String webUrl, webHtmlStr;
	private WebView mWebView; 
	private ProgressBar mProgress;
	private SubCategory subCate;
	private int[] fontImgs = {R.drawable.web_txt_small, R.drawable.web_txt_middle, R.drawable.web_txt_large};
	/**
	 * Font level 1 to 3; onCreate sets it to 0 so its first simulated click lands on level 1.
	 */
	private int mFontSize = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_webview);
		super.initHeaderView();
		super.initShareButton();
		this.showRightButtonZone(false);
		this.setHeaderTitle("");
		// get url
		webUrl = this.getIntent().getStringExtra("EXTRA_WEB_URL");
		subCate = this.getIntent().getParcelableExtra("EXTRA_SUBCATE");
		if (subCate != null) {
			// Serves as the base URL for loadDataWithBaseURL, so relative links and images in the
			// asset HTML resolve inside cates_html/.
			webUrl = "file:///android_asset/cates_html/";
			String asset = RI.buildString("cates_html/", subCate.html, ".html");
			webHtmlStr = RI.readAssetStr(this, asset);
		}
		// Without a subcategory and without a URL extra there is nothing to show, so the activity
		// closes before any view setup.
		if (TextUtils.isEmpty(webUrl)) {
			this.finish();
			return;
		}
		// init mWebView 
		mProgress = (ProgressBar)this.findViewById(R.id.webview_progress);
		mWebView = (WebView)this.findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();     
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(mWebviewClient);
		setZoomControlGone(mWebView);
		mFontSize = 0;
		// Asset mode renders by faking a font-button click, which raises the level from 0 to 1 and
		// loads the HTML. The bottom bar stays visible only in this mode, so the font branch of
		// onClick never runs with a null webHtmlStr.
		if (!TextUtils.isEmpty(webHtmlStr)) {
			onClick(this.findViewById(R.id.webview_fontsize));
		} else {
			this.findViewById(R.id.webview_bottomview).setVisibility(View.GONE);
			mWebView.loadUrl(webUrl);
		}
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Tries the stock browser package first; if starting it throws, the package is
				// cleared so any app that handles ACTION_VIEW for the URL can take it.
				intent.setPackage("com.android.browser");
				try {
					startActivity(intent);
				} catch (Exception e) {
					intent.setPackage(null);
					startActivity(intent);
				}
			}
		});
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// Gives the WebView focus on touch so that page input fields can take keyboard
					// input. Returning false lets the WebView still handle the touch itself.
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		ViewGroup vg = (ViewGroup)this.findViewById(R.id.webview_bottomview);
		// Each child of the bottom bar is dispatched through onClick below by its view id.
		for (int i=vg.getChildCount()-1; i>-1; --i) {
			vg.getChildAt(i).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.webview_back) {
			this.finish();
		} else if (v.getId() == R.id.webview_record) {
			// With no subcategory (URL mode) nothing is inserted and the failure message is shown.
			if (subCate != null && RecordDB.insertFavContent(subCate)) {
				RI.alert(this, "知识收藏成功");
			} else {
				RI.alert(this, "知识收藏失败，请重试");
			}
		} else if (v.getId() == R.id.webview_share) {
			// Reuses the header share button's handling, so both share buttons act the same.
			this.onClick(header_right_button2);
		} else if (v.getId() == R.id.webview_fontsize) {
			mFontSize ++;
			// Cycles 1 to 3; for example, from 3 a click gives 4, which wraps to 1, selects
			// fontImgs[0] and rebuilds the style token for level 1.
			if (mFontSize > 3) {
				mFontSize = 1;
			}
			String style = RI.buildString("style", mFontSize);
			// Every "style%i" placeholder in the asset HTML is swapped for the current level's
			// token; webHtmlStr itself stays unchanged, so each click starts again from the
			// template.
			String newHtmlStr = webHtmlStr.replace("style%i", style);
			((ImageButton)v).setImageResource(fontImgs[mFontSize - 1]);
			mWebView.loadDataWithBaseURL(webUrl, newHtmlStr, "text/html", "utf8", null);
		} else {
			super.onClick(v);
		}
	}

	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mProgress.setMax(100);
			mProgress.setProgress(newProgress);
		}
	};
	
	private WebViewClient mWebviewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean retVal;
			// http/https links stay in the WebView. Other schemes go to an external ACTION_VIEW
			// handler, if one is installed, and returning true keeps the WebView from loading them.
			if (URLUtil.isNetworkUrl(url)) {
				retVal = super.shouldOverrideUrlLoading(view, url);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
	            intent.setData(Uri.parse(url));  
	            intent.addCategory(Intent.CATEGORY_BROWSABLE);
	            // With component and selector cleared, the intent resolves only by its data URI
	            // and the browsable category.
	            intent.setComponent(null);
	            intent.setSelector(null);
	            try {
	            	startActivity(intent);
	            } catch (ActivityNotFoundException e) {
	            	e.printStackTrace();
	            }
	            // Returned even when no handler exists, so the WebView never tries to load a
	            // non-network scheme itself.
	            retVal = true;
			}
			return retVal;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgress.setVisibility(View.VISIBLE);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgress.setVisibility(View.GONE);
		}
	};
	
	// Keeps pinch zoom but hides the on-screen zoom buttons; older platforms need a hidden controller set via reflection
	@SuppressLint("NewApi")  
    public void setZoomControlGone(WebView view) {  
        Class classType;  
        Field field;
        mWebView.getSettings().setBuiltInZoomControls(true);
        try {  
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {  
                view.getSettings().setDisplayZoomControls(false);  
            } else {  
                classType = WebView.class;  
                // Reaches a private WebView field by name; any reflection failure is caught by the
                // outer catch and zoom buttons may stay visible.
                field = classType.getDeclaredField("mZoomButtonsController");
                field.setAccessible(true);
                ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);  
                mZoomButtonsController.getZoomControls().setVisibility(View.GONE);  
                try {  
                    field.set(view, mZoomButtonsController);  
                } catch (IllegalArgumentException e) {  
                    e.printStackTrace();  
                } catch (IllegalAccessException e) {  
                    e.printStackTrace();  
                }  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }  
}
