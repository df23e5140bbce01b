/*
 * Displays a bundled document in an HTML5WebView, choosing the source from the "documenttype"
 * extra. For "pdfs" the data URL is loaded as given; for every other type the data path is
 * resolved as a file inside the private bundle directory. For "epub" the contents page is scanned
 * for chapter links, and these feed the chapter menu. loadEpub fills chapterEntries, chapterCount
 * and bookBaseUrl; showChapter and the next/previous methods move chapterIndex through them. A
 * "close" extra of "1" shows a toast and finishes the activity.
 */
package com.dorvalix.swadrt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

public class EpubView extends Activity {

	HTML5WebView webView;
	
	/**
	 * Filled from index 1 upward by loadEpub, with slot 0 unused; each entry is "href,label".
	 */
	String[] chapterEntries = new String[1000];
	String contentsUrl;
	int chapterIndex;
	int chapterCount;
	String bookBaseUrl;
	/**
	 * Read by buildMenu to decide which chapter items appear; showChapter recomputes them.
	 */
	Boolean hasNextChapter, hasPreviousChapter;
	
	String dataUrl, documentType, title;
	SwadRT swadRT;
	
	WebViewClient webClient = new EpubWebClient(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set before any menu is built, because null Boolean fields would throw when unboxed in
        // buildMenu.
        hasNextChapter = hasPreviousChapter = false;
        
        webView = new HTML5WebView(this);

        Intent intent = getIntent();
        
        // get the SwadRT instance
        swadRT = (SwadRT)intent.getSerializableExtra("swadrt");
        
        // get value passed through the intent
        dataUrl = intent.getStringExtra("data");
        documentType = intent.getStringExtra("documenttype");
        title = intent.getStringExtra("title");
        
        // This content view is only temporary; it is replaced below by the web view's wrapping
        // layout.
        setContentView(SwadRT.getResourceId(SwadRT.appContext.getPackageName(), "layout", "epubview"));

        // Requires a non-null "title" extra.
        if (title.length() > 0)
            setTitle(title);
        
        final WebSettings webSettings = webView.getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Only the last setWebViewClient call stays in effect, so webClient, set below, replaces
        // this client.
        webView.setWebViewClient(new EpubWebViewClient());
        
        String url;
        if (documentType.equals("pdfs")) {
        	url = dataUrl;
        }
        else
        	url = "file://" + new File(SwadRT.appContext.getDir(swadRT.bundleDir, Context.MODE_PRIVATE), dataUrl).getAbsolutePath();

        webView.setWebViewClient(webClient); 
        
        // A saved state restores the web view history instead of reloading or reparsing the
        // document.
        if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
        	if (documentType.equals("epub"))
        		loadEpub(dataUrl, url);
        	else
        		webView.loadUrl(url);
	      
        setContentView(webView.getLayout());
        
        // Passes the launch intent through the same close check that later intents receive.
        onNewIntent(intent);
    }

    /**
     * Item ids 1 to 6 are the cases in handleMenuItem. Before Honeycomb the menu is rebuilt on
     * every open in onPrepareOptionsMenu; from Honeycomb on it is built in onCreateOptionsMenu and
     * rebuilt after invalidateOptionsMenu.
     */
    private void buildMenu(Menu menu) {
    	if (!documentType.equals("pdfs")) {
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		        menu.add(0, 0x1, 1, "Previous");
		        menu.add(0, 0x2, 2, "Next");
    		}
    		else {
		        menu.add(0, 0x1, 1, "<").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        menu.add(0, 0x2, 2, ">").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		}
    	}
        if (documentType.equals("epub")) {
        	if (hasPreviousChapter)
        		menu.add(0, 0x3, 3, "Previous Chapter");
	        menu.add(0, 0x4, 4, "Contents");
        	if (hasNextChapter)
        		menu.add(0, 0x5, 5, "Next Chapter");
        }
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	        menu.add(0, 0x6, 6, "Exit");
    	else
    		menu.add(0, 0x6, 6, "Exit").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Returns true only for the six ids that buildMenu creates.
     */
    private boolean handleMenuItem(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case 0x1: /* previous */
            webView.goBack();
            handled = true;
        	break;
        case 0x2: /* next */
            webView.goForward();
            handled = true;
        	break;
        case 0x3: /* previous chapter */
        	goToPreviousChapter();
        	handled = true;
        	break;
        case 0x4: /* contents */
        	// contentsUrl is the contents page URL that loadEpub stored.
        	webView.loadUrl(contentsUrl);
            if (swadRT.hasLicense) {
            	Toast.makeText(this, "Contents", Toast.LENGTH_SHORT).show();
            }
            handled = true;
        	break;
        case 0x5: /* next chapter */
        	goToNextChapter();
        	handled = true;
        	break;
        case 0x6: /* exit */
            finish();
        	handled = true;
            break;
        }
        return handled;
    }
    
    /**
     * Takes the href part before the comma, e.g. "ch2.html,Part 2" has its comma at position 9,
     * giving "ch2.html", which is appended to bookBaseUrl.
     */
    void goToNextChapter() {
    	chapterIndex++;
    	int pos = swadRT.positionOf(",", chapterEntries[chapterIndex]);
    	String chapter = bookBaseUrl + swadRT.substringOneBased(chapterEntries[chapterIndex], 1, pos -  1);
    	webView.loadUrl(chapter);
    }
    
    
    private class EpubWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            return false;
        }
    }    
    
    /**
     * Finds the chapter whose full URL matches reference, ignoring any '#' fragment, and updates
     * the index, the navigation flags and the menu.
     */
    void showChapter(String reference) {
    	int pos = swadRT.positionOf("#", reference);
    	if (pos > 0)
        	reference = swadRT.substringOneBased(reference, 1, pos -  1);
    
    	int count = 1;
    	Boolean found = false;
    	String entry = "";
    	String chapter;
    	int ch = 0;
    	
    	while (count <= chapterCount && !found) {
    		entry = bookBaseUrl + chapterEntries[count];
    		ch = swadRT.positionOf(",", entry);
    		chapter = swadRT.substringOneBased(entry, 1, ch - 1);
        	entry = swadRT.substringOneBased(entry, ch + 1, entry.length() - ch);
        	if (chapter.equals(reference))
        		found = true;
        	else
        		count++;
    	}
    	// 0 means the reference is not a listed chapter, so neither chapter button is offered
    	// unless chapters follow it.
    	chapterIndex = (found) ? count : 0;
    	hasPreviousChapter = (chapterIndex > 1);
    	hasNextChapter = (chapterIndex < chapterCount);
        if (swadRT.hasLicense && chapterIndex > 0 && !entry.equals("")) {
            // Labels come from HTML markup, so entities are converted to plain text before they
            // are shown.
            entry = Html.fromHtml(entry).toString();
        	Toast.makeText(this, entry, Toast.LENGTH_SHORT).show();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            invalidateOptionsMenu();

    }

    /**
     * Parses the contents file for case-sensitive HREF="..." links and loads the first linked
     * chapter, or the contents page itself when no link is found.
     */
    void loadEpub(String filename, String baseUrl) {
    	final String tag = "HREF=";
    	String ref, text, label;
    	int leftDelimiter, rightDelimiter, pos;
    	Boolean found;
    	
    	chapterCount = 0;
    	chapterIndex = 0;
    	contentsUrl = baseUrl;
    	// Keeps everything up to the last '/', so chapter hrefs resolve relative to the contents
    	// page.
    	bookBaseUrl = swadRT.getParentPath(baseUrl);

    	text = swadRT.readFile(filename);
    	int index = swadRT.positionOf(tag + "\"", text);
        found = (index > 0);        
    	while (found) {
    		// index is the 1-based position of 'H', so index + 6 is the first character after the
    		// opening quote.
    		ref = swadRT.substringOneBased(text, index + tag.length() + 1, text.length() - index - tag.length());
    		pos = swadRT.positionOf("\"" + ">", ref);
        	chapterCount++;
        	// For HREF="ch1.html">..Intro</A> this stores "ch1.html,", and the loop below appends
        	// "Intro" once the leading dots are stripped.
        	chapterEntries[chapterCount] =  swadRT.substringOneBased(ref, 1, pos - 1) + ",";
        	// pos + 2 skips the closing quote and the '>', so the next search starts at the label.
        	text = swadRT.substringOneBased(ref, pos + 2, ref.length() - pos - 1);
        	pos = swadRT.positionOf("</", text);
        	label = swadRT.substringOneBased(text, 1, pos - 1);
        	while (label.length() > 0 && swadRT.substringOneBased(label, 1, 1).equals(".")) {
        		label = swadRT.substringOneBased(label, 2, label.length() - 1);
        	}
        	chapterEntries[chapterCount] = chapterEntries[chapterCount] + label;

        	index = swadRT.positionOf(tag + "\"", text);
            found = (index > 0);        
    	}
    	
    	// Starts the reader on the first chapter rather than on the contents page.
    	if (chapterCount > 0) {
        	int p = swadRT.positionOf(",", chapterEntries[1]);
        	String s = swadRT.substringOneBased(chapterEntries[1], 1, p -  1);
        	baseUrl = bookBaseUrl + s;
    	}
    	
    	webView.loadUrl(baseUrl);
    	
    }
    
    void goToPreviousChapter() {
    	chapterIndex--;
    	int pos = swadRT.positionOf(",", chapterEntries[chapterIndex]);
    	String chapter = bookBaseUrl + swadRT.substringOneBased(chapterEntries[chapterIndex], 1, pos -  1);
    	webView.loadUrl(chapter);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    /**
     * The back key closes a fullscreen custom view first, before any other handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.isCustomViewShowing()) {
            webView.hideCustomView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * showLicenseError sends "close" = "1" with CLEAR_TOP and SINGLE_TOP set, so an already
     * running instance receives it here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String lastclose = intent.getStringExtra("close");
        if (lastclose != null)
            if (lastclose.equals("1")) {
            	Toast toast = Toast.makeText(EpubView.this, "No License", Toast.LENGTH_LONG);
            	toast.show();
                finish();
            }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Lets the web view pause its own processing while the activity is not in the foreground.
        webView.onPause();
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		buildMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (final Menu menu) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		menu.clear();
    		buildMenu(menu);
    	}
    	return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the web view history; onCreate restores it through restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        webView.stopLoading();
    }

}
