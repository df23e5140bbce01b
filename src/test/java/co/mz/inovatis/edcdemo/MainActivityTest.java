/*
 * Exercises MainActivity in Robolectric as a user meets it. At launch it extracts the bundled page
 * into the private directory "EDC DEMO" and starts EpubView on that page. The Start button, the
 * License button and the Quit App item are each checked as shipped. Robolectric only records the
 * intents an activity starts, so each test reads them from the shadow and builds the next screen
 * itself.
 */
package co.mz.inovatis.edcdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorvalix.cloudrt.ActivationActivity;
import com.dorvalix.cloudrt.CloudRT;
import com.dorvalix.cloudrt.OptionsActivity;
import com.dorvalix.swadrt.EpubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensTheBundledPageInEpubView() throws Exception {
        // setupActivity runs create, start and resume. By the time it returns, the page is on disk
        // and the EpubView intent is recorded.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        File page = new File(main.getDir("EDC DEMO", Context.MODE_PRIVATE), "HTML/index.html");
        assertTrue(new String(Files.readAllBytes(page.toPath())).contains("<h1>EDC DEMO</h1>"));

        // Nothing is actually launched, so EpubView is built from this recorded intent. Its "data"
        // extra is the page path relative to the private directory.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EpubView.class.getName(), opened.getComponent().getClassName());
        assertEquals("HTML/index.html", opened.getStringExtra("data"));
        EpubView view = Robolectric.buildActivity(EpubView.class, opened).setup().get();
        assertEquals("EDC DEMO", view.getTitle().toString());
        // The cast takes the WebView to be the first child of main_content.
        WebView web = (WebView) ((FrameLayout) view.findViewById(R.id.main_content)).getChildAt(0);
        // The loaded URL points at the same file read above, so the extraction and the viewer
        // agree on the path.
        assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void startButtonOpensTheDocumentAgain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Clearing drops the intent from launch, so the assertion can only see the one the click
        // starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btnStart).performClick();
        assertEquals(EpubView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void licenseButtonNeedsNoActivationAsShipped() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnLicense).performClick();
        // With the licence check off as shipped, License only shows this toast.
        assertEquals("No activation required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitAppClosesTheApp() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RoboMenu menu = new RoboMenu(main);
        // A RoboMenu starts empty, so the test fills it by calling onCreateOptionsMenu itself.
        main.onCreateOptionsMenu(menu);
        assertEquals("Quit App", menu.getItem(0).getTitle().toString());
        main.onOptionsItemSelected(menu.getItem(0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void licenceRequiredStartSetsUpTheLicenceAndThePollEndsInLicenseError() {
        // The device id is set first because CloudRTTest shows a stored licence only loads again
        // under the ANDROID_ID it was written with.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // get() makes the activity without running its lifecycle, so both flags are in place when
        // setup() runs onCreate.
        MainActivity main = controller.get();
        main.licenseRequired = true;
        main.pollEnabled = true;
        controller.setup();

        assertEquals("UNACTIVATED", new CloudRT().getStatus(main, "EDC DEMO"));
        assertEquals(ActivationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Click License to activate.", ShadowToast.getTextOfLatestToast());
        // Only the activation screen was started; null proves launch opened no EpubView while the
        // licence is unactivated.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.btnLicense).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Behind the check: a document is open when the poll finds the licence not activated.
        main.swadRT.open(main, "EDC DEMO.swad", true, false);
        // The poll is created and run by hand. Each run posts its result to the main looper, which
        // idle() then drains.
        main.createPollTask();
        main.pollTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UNACTIVATED", ShadowToast.getTextOfLatestToast());
        // The second run, with a document open, ends in an EpubView intent marked close=1;
        // SwadRTTest shows such an intent makes the viewer finish.
        main.pollTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = shadowOf(main).getNextStartedActivity();
        assertEquals(EpubView.class.getName(), last.getComponent().getClassName());
        assertEquals("1", last.getStringExtra("close"));
    }
}
