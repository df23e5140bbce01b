/*
 * A WebView that places itself inside an inflated "custom_screen" layout. It adds itself to the
 * main_content frame and uses the fullscreen_custom_content frame to host fullscreen views handed
 * over by the page, such as HTML5 video. Callers must put getLayout() on screen, not the view
 * itself. The chrome client sends load progress and page titles to the hosting activity. The
 * customView and customViewCallback fields link onShowCustomView, onHideCustomView and the
 * back-key handling.
 */
package com.dorvalix.swadrt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class HTML5WebView extends WebView {

    private Context context;

    private FrameLayout rootLayout;
    private FrameLayout contentContainer;
    private FrameLayout fullscreenContainer;
    private View customView;
    private FrameLayout customScreen;

    private WebChromeClient.CustomViewCallback customViewCallback;
    private CustomWebChromeClient chromeClient;

    private EpubView epubView;
	
    /**
     * One shared params instance that fills the parent in both directions.
     */
    static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    private class CustomWebChromeClient extends WebChromeClient {

        private Bitmap defaultVideoPoster;
        private View videoLoadingView;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Decoded once on first request and reused after that.
            if (defaultVideoPoster == null)
                defaultVideoPoster = BitmapFactory.decodeResource(getResources(), SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "drawable", "default_video_poster"));

            return defaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated only once and returned on every later call.
            if (videoLoadingView == null) {
                final LayoutInflater inflater = LayoutInflater.from(HTML5WebView.this.context);
                videoLoadingView = inflater.inflate(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "layout", "video_loading_progress"), null);
            }

            return videoLoadingView;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Geolocation requests are always denied without asking the user and are not
            // remembered.
            callback.invoke(origin, false, false);
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is showing, so repeated hide calls are harmless.
            if (customView == null)
                return;

            // Hide the custom view.
            customView.setVisibility(View.GONE);
            // Remove the custom view from its container.
            fullscreenContainer.removeView(customView);
            // Cleared before the callback runs, so isCustomViewShowing already reports false.
            customView = null;
            fullscreenContainer.setVisibility(View.GONE);
            // Show the content view.
            customViewCallback.onCustomViewHidden();
            HTML5WebView.this.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            ((Activity)HTML5WebView.this.context).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
        }

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            ((Activity)HTML5WebView.this.context).setTitle(title);
        }

        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
            // Hides the web view so the fullscreen container is the only visible content.
            HTML5WebView.this.setVisibility(View.GONE);

            // if a view already exists then immediately terminate the new one
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // Add the custom view to its container.
            fullscreenContainer.addView(view);
            customView = view;
            customViewCallback = callback;

            // Finally show the custom view container.
            fullscreenContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Loads every navigation in this same view rather than handing it to another app, and logs it.
     */
    private class LinkWebViewClient extends WebViewClient {

        @Override
		public boolean shouldOverrideUrlLoading (final WebView view, final String url) {
            Log.i("HTML5WebView","shouldOverrideUrlLoading: " + url);
        	
        	view.loadUrl(url);       	
            return true;
        }
        
    }

    public HTML5WebView(final Context context) {
        super(context);
        // The context must be an EpubView, because init casts it.
        init(context);
    }

    private void init(final Context context) {
        this.context = context;
        this.epubView = (EpubView)context;

        final Activity act = (Activity)context;
        this.rootLayout = new FrameLayout(context);
        final LayoutInflater inflater = LayoutInflater.from(act);
        this.customScreen = (FrameLayout)inflater.inflate(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "layout", "custom_screen"), null);
        this.contentContainer = (FrameLayout)this.customScreen.findViewById(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "id", "main_content"));
        this.fullscreenContainer = (FrameLayout)this.customScreen.findViewById(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "id", "fullscreen_custom_content"));
        // rootLayout is the view that getLayout returns for the activity to display.
        this.rootLayout.addView(this.customScreen, MATCH_PARENT_PARAMS);
        this.chromeClient = new CustomWebChromeClient();
        setWebChromeClient(this.chromeClient);

        // A hosting activity may replace this client with its own.
        setWebViewClient(new LinkWebViewClient());

        // Configure the webview
        final WebSettings s = getSettings();
        s.setBuiltInZoomControls(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSavePassword(true);
        s.setSaveFormData(true);
        s.setJavaScriptEnabled(true);
        
        s.setGeolocationEnabled(true);
        // Fixed database path for geolocation data.
        s.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");

        // enable DOM storage for the page
        s.setDomStorageEnabled(true);

        // The web view lives in the content frame, so hiding it and showing the fullscreen frame
        // swaps the two.
        this.contentContainer.addView(this);
    }

    public void hideCustomView() {
        this.chromeClient.onHideCustomView();
    }

    public boolean isCustomViewShowing() {
        return this.customView != null;
    }

    public FrameLayout getLayout() {
        return this.rootLayout;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Moves back in the page history only while no fullscreen view is showing and history
        // exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.customView == null && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
