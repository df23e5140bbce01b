/*
 * Tests SwadRT opening .swad bundles and the viewers it starts: an epub with chapter navigation,
 * one or several PDFs, a video, a missing bundle, and a viewer closed by a licence error. open()
 * uses this test's own SwadRT and returns the recorded intent, which the test turns into the
 * viewer activity. Web, video and chrome callbacks are fired by hand because the shadows record
 * loads and listeners without calling them. The last two tests call the bundle reader and the
 * one-based string helpers directly.
 */
package com.dorvalix.swadrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import co.mz.inovatis.edcdemo.MainActivity;
import co.mz.inovatis.edcdemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SwadRTTest {
    /**
     * A PDF is shown by loading this prefix followed by the PDF's Uri-encoded URL.
     */
    static final String VIEWER = "http://docs.google.com/gview?embedded=true&url=";
    MainActivity main;
    SwadRT swadRT = new SwadRT();

    @Before
    public void startApp() {
        main = Robolectric.setupActivity(MainActivity.class);
        // Drops the EpubView intent from launch, so open() returns only what the bundle started.
        shadowOf(main).clearNextStartedActivities();
    }

    Intent open(String bundle) {
        swadRT.open(main, bundle, true, false);
        // Gives null when the bundle started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    String dirUrl(String name) {
        return "file://" + main.getDir(name, Context.MODE_PRIVATE).getAbsolutePath() + "/";
    }

    String pageStarted(EpubView view) {
        // The shadow WebView records loads without firing onPageStarted, so the URL is handed to
        // the view's own client. Here that call shows the chapter title as a toast.
        String url = shadowOf(view.webView).getLastLoadedUrl();
        view.webClient.onPageStarted(view.webView, url, null);
        return url;
    }

    static RoboMenu optionsMenu(android.app.Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static String titles(RoboMenu menu) {
        String titles = "";
        for (int i = 0; i < menu.size(); i++) titles += menu.getItem(i).getTitle() + "|";
        return titles;
    }

    @Test
    public void epubShowsTheChaptersOfItsContentsList() {
        EpubView view = Robolectric.buildActivity(EpubView.class, open("epub.swad")).setup().get();
        String base = dirUrl("epub");
        assertEquals(base + "ch1.html", pageStarted(view));
        assertEquals("Chapter One", ShadowToast.getTextOfLatestToast());
        RoboMenu menu = optionsMenu(view);
        // The first chapter has no Previous Chapter item. As the results show, ids 0x5, 0x3, 0x4
        // and 0x6 are Next Chapter, Previous Chapter, Contents and Exit.
        assertEquals("<|>|Contents|Next Chapter|Exit|", titles(menu));

        view.onOptionsItemSelected(menu.findItem(0x5));
        assertEquals(base + "ch2.html", pageStarted(view));
        assertEquals("Chapter Two", ShadowToast.getTextOfLatestToast());
        menu = optionsMenu(view);
        assertEquals("<|>|Previous Chapter|Contents|Exit|", titles(menu));
        view.onOptionsItemSelected(menu.findItem(0x3));
        assertEquals(base + "ch1.html", pageStarted(view));
        view.onOptionsItemSelected(menu.findItem(0x4));
        assertEquals(base + "SafeWebAppMain.html", shadowOf(view.webView).getLastLoadedUrl());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static, so it is restored in finally to keep it from leaking into later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        try {
            // Before API 11 the menu is built on each prepare.
            menu = new RoboMenu(view);
            view.onPrepareOptionsMenu(menu);
            view.onPrepareOptionsMenu(menu);
            // Two prepares leave a single set of items, with Previous and Next in place of < and
            // >.
            assertEquals("Previous|Next|Contents|Next Chapter|Exit|", titles(menu));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        view.onOptionsItemSelected(menu.findItem(0x6));
        assertTrue(view.isFinishing());
    }

    @Test
    public void pdfsOpenOneEntryInTheViewerOrListSeveral() {
        Intent one = open("pdf.swad");
        // A bundle holding one PDF goes straight to EpubView and carries its title.
        assertEquals("Manual", one.getStringExtra("title"));
        EpubView view = Robolectric.buildActivity(EpubView.class, one).setup().get();
        assertEquals(VIEWER + Uri.encode("http://example.com/manual.pdf"), shadowOf(view.webView).getLastLoadedUrl());

        Intent several = open("pdfs.swad");
        assertEquals(DocumentListActivity.class.getName(), several.getComponent().getClassName());
        DocumentListActivity list = Robolectric.buildActivity(DocumentListActivity.class, several).setup().get();
        // Two PDFs plus an Exit row make three items.
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals("Notes", list.getListAdapter().getItem(1));
        assertEquals("Exit", list.getListAdapter().getItem(2));
        // Position 1 opens the second PDF through the viewer prefix. The intent is recorded on
        // main.
        list.onListItemClick(list.getListView(), null, 1, 1);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(VIEWER + Uri.encode("http://example.com/notes.pdf"), pdf.getStringExtra("data"));
        assertEquals("Notes", pdf.getStringExtra("title"));
        list.onListItemClick(list.getListView(), null, 2, 2);
        assertTrue(list.isFinishing());
    }

    @Test
    public void videoPlaysTheExtractedFileAndKeepsItsPosition() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, open("video.swad")).setup().get();
        ShadowVideoView player = shadowOf(video.videoView);
        // The clip is extracted into the private directory named after the bundle, and the
        // VideoView gets its file URI.
        File clip = new File(main.getDir("video", Context.MODE_PRIVATE), "clip.mp4");
        assertTrue(clip.exists());
        assertEquals(Uri.fromFile(clip).toString(), player.getVideoURIString());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading...", shadowOf((ProgressDialog) loading).getMessage().toString());
        // A null player is accepted. Preparing dismisses the Loading... dialog and starts
        // playback.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(loading.isShowing());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // A file that fails to prepare releases the loading dialog.
        video = Robolectric.buildActivity(VideoActivity.class, open("video.swad")).setup().get();
        loading = ShadowDialog.getLatestDialog();
        shadowOf(video.videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(loading.isShowing());

        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, open("video.swad")).setup();
        controller.get().videoView.seekTo(4000);
        // recreate() saves and restores state, so the 4000 ms position carries into the new
        // activity.
        video = controller.recreate().get();
        assertEquals(4000, video.position);
        // Preparing seeks back to the kept position and leaves playback paused.
        shadowOf(video.videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(4000, video.videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video.videoView).getCurrentVideoState());
        RoboMenu menu = optionsMenu(video);
        video.onOptionsItemSelected(menu.getItem(0));
        assertEquals("Exit", menu.getItem(0).getTitle().toString());
        assertTrue(video.isFinishing());
    }

    @Test
    public void missingBundleOpensNoViewer() {
        // A missing bundle starts nothing but shows both toasts.
        assertNull(open("missing.swad"));
        assertTrue(ShadowToast.showedToast("Missing Asset: missing.swad"));
        assertTrue(ShadowToast.showedToast("Out Of RAM"));
    }

    @Test
    public void licenseErrorClosesTheOpenViewer() {
        ActivityController<EpubView> page = Robolectric.buildActivity(EpubView.class, open("EDC DEMO.swad")).setup();
        // showLicenseError records an intent for the open viewer. Delivering it through newIntent
        // finishes the viewer and shows No License.
        swadRT.showLicenseError(main, true);
        page.newIntent(shadowOf(main).getNextStartedActivity());
        assertEquals("No License", ShadowToast.getTextOfLatestToast());
        assertTrue(page.get().isFinishing());

        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, open("video.swad")).setup();
        swadRT.showLicenseError(main, true);
        Intent close = shadowOf(main).getNextStartedActivity();
        // After a video was opened, the close intent targets VideoActivity instead of EpubView.
        assertEquals(VideoActivity.class.getName(), close.getComponent().getClassName());
        video.newIntent(close);
        assertTrue(video.get().isFinishing());
    }

    @Test
    public void chromeClientShowsFullScreenVideoAndBackHidesIt() {
        EpubView view = Robolectric.buildActivity(EpubView.class, open("EDC DEMO.swad")).setup().get();
        WebChromeClient chrome = view.webView.getWebChromeClient();
        View fullscreen = view.findViewById(R.id.fullscreen_custom_content);
        View custom = new View(view);
        // One-element arrays let the lambdas record that they ran.
        boolean[] hidden = {false};
        chrome.onShowCustomView(custom, () -> hidden[0] = true);
        assertTrue(custom.getParent() == fullscreen);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertEquals(View.GONE, view.webView.getVisibility());

        // Back is consumed while a custom view shows: it runs the hide callback and swaps the two
        // views back.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(hidden[0]);
        assertEquals(View.GONE, fullscreen.getVisibility());
        assertEquals(View.VISIBLE, view.webView.getVisibility());

        chrome.onReceivedTitle(view.webView, "Page Title");
        assertEquals("Page Title", view.getTitle().toString());
        assertEquals(64, chrome.getDefaultVideoPoster().getWidth());
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
        boolean[] granted = {true};
        // granted starts true, so false proves the prompt was answered with both allow and retain
        // false.
        GeolocationPermissions.Callback prompt = (origin, allow, retain) -> granted[0] = allow || retain;
        chrome.onGeolocationPermissionsShowPrompt("http://example.com", prompt);
        assertFalse(granted[0]);
    }

    @Test
    public void bundleLayoutFooterAndEntriesOutsideTheDirectory() {
        TBundleFile bundle = new TBundleFile();
        bundle.setupBundle("EDC DEMO", "EDC DEMO.swad", true);
        bundle.parseBundle(main, swadRT);
        assertEquals(1, bundle.fileCount);
        assertEquals("data.bundle", bundle.fileNames[0]);
        bundle.readManifest(swadRT);
        assertEquals("html", swadRT.getLine(1));
        assertEquals("index.html", swadRT.getLine(7));
        assertEquals("", swadRT.getLine(8));

        bundle = new TBundleFile();
        // This bundle holds an entry whose path leads out of its directory. Extraction writes
        // kept.txt but nothing in the parent directory, and the manifest text stays empty.
        bundle.setupBundle("escape", "escape.swad", true);
        bundle.extractFiles(main, swadRT);
        assertEquals("", bundle.manifestText);
        File dir = main.getDir("escape", Context.MODE_PRIVATE);
        assertTrue(new File(dir, "kept.txt").exists());
        assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void oneBasedStringHelpersAtTheirEdges() {
        // Start 2 with 5 runs past the end and is cut to bc. A start past the end, or a start of
        // 0, gives an empty string.
        assertEquals("bc", swadRT.substringOneBased("abc", 2, 5));
        assertEquals("", swadRT.substringOneBased("abc", 4, 1));
        assertEquals("", swadRT.substringOneBased("abc", 0, 2));
        // positionOf is one-based and gives 0 when the text is missing.
        assertEquals(0, swadRT.positionOf("/", "abc"));
        // The parent path keeps its trailing slash; a bare name gives an empty string.
        assertEquals("a/b/", swadRT.getParentPath("a/b/c.html"));
        assertEquals("", swadRT.getParentPath("c.html"));
        assertEquals("EDC DEMO", swadRT.getBaseName("EDC DEMO.swad"));
        // Text that is not a number parses as 0.
        assertEquals(0, swadRT.parseInt("x1"));
        // 4F is 4*16 + 15 = 79.
        assertEquals(79, TBundleFile.hexToBytes("4F")[0]);
    }
}
