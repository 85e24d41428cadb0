/*
 * Launches the manifest's launcher activity as a user would and follows where it goes. Each
 * TestSupport.startFromLauncher agrees to the terms and waits for the next activity, and the count
 * in default preferences under launchTimes grows by one per launch; four such launches put the
 * fifth on the ad chain. The fifth launch either has both permissions granted beforehand or gets a
 * denied result fed back, and both paths must end on ExamClientActivity.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.garvavia.edu.lltexam.ui.activity.ExamClientActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * SplashActivity: the terms dialog, and the ad chain that starts on the fifth launch.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {

    @Before
    public void setUp() throws Exception {
        // Starts each test with a launch count of 0 and fresh app singletons.
        TestSupport.resetApp();
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        Activity splash = TestSupport.launchWithoutAnswer();
        // Negative is the decline button of the terms dialog.
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_NEGATIVE);

        // Declining finishes the splash and starts nothing.
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void fifthLaunchWithPermissionsRunsTheAdChainToTheMainScreen() {
        launchFourTimes();
        // Granted on the application before the fifth launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);

        Activity splash = TestSupport.launch();

        assertEquals(ExamClientActivity.class.getName(),
                TestSupport.nextActivity(splash).getComponent().getClassName());
        // the GDT step, last in the chain, shows the close button
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_close).getVisibility());
    }

    @Test
    public void deniedPermissionStillEndsOnTheMainScreen() {
        launchFourTimes();

        Activity splash = TestSupport.launch();
        // Without grants the fifth launch asks for fine location first.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Calling the result method with DENIED answers the request as a user who refuses.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(ExamClientActivity.class.getName(),
                TestSupport.nextActivity(splash).getComponent().getClassName());
    }

    private static void launchFourTimes() {
        for (int i = 0; i < 4; i++) {
            TestSupport.startFromLauncher();
        }
        // The count is stored as a long; from a reset start four launches must give 4, which both
        // fifth-launch tests rely on.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getLong("launchTimes", 0));
    }
}
