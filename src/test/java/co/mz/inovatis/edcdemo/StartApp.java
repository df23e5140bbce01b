/*
 * Runs MainActivity in Robolectric as a launch would, then builds the EpubView it started. It
 * prints the started class, its data extra, the view title, the loaded URL and the page text.
 */
package co.mz.inovatis.edcdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorvalix.swadrt.EpubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Starts the app in its host here, Robolectric, as the launcher does, and prints what it opened (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent opened = shadowOf(main).getNextStartedActivity();
        System.out.println("MainActivity opened " + opened.getComponent().getClassName() + " with " + opened.getStringExtra("data"));
        EpubView view = Robolectric.buildActivity(EpubView.class, opened).setup().get();
        WebView web = (WebView) ((FrameLayout) view.findViewById(R.id.main_content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("EpubView \"" + view.getTitle() + "\" loaded " + url + ":");
        // The directory name holds a space, so it is escaped as %20 first; a raw space would make
        // the URI constructor throw.
        System.out.println(new String(Files.readAllBytes(Paths.get(new URI(url.replace(" ", "%20"))))));
    }
}
