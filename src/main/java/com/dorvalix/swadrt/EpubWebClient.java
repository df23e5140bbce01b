/*
 * Routes WebView events to the owning EpubView. For "epub" documents, each page start passes its
 * URL to showChapter. For "pdfs", every link navigation is blocked. Resource loads are ignored,
 * and errors get the default handling.
 */
package com.dorvalix.swadrt;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class EpubWebClient extends WebViewClient {
        final EpubView epubView;

	   EpubWebClient(final EpubView epubView) {
          super();
          this.epubView = epubView;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	if (epubView.documentType.equals("epub"))
            	epubView.showChapter(url);
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
          super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if (epubView.documentType.equals("pdfs"))
             	return true;
        	// Returning false lets the WebView load the URL itself.
        	return false;
       }
   }
