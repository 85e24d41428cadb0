/*
 * Checks the update flow against StubServerRule, which serves a temporary copy of the stub files
 * and reaches the app through the JVM's HTTP proxy settings. A test either lets the main screen
 * check by itself or calls UpdateChecker.checkUpdate directly, then runs the main looper until a
 * dialog shows the result. With checkUpdate(true), check reads the outcome from the progress
 * dialog once its first message is replaced. serveVersion rewrites the served version line between
 * checks.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.data.UpdateChecker;

/**
 * The update check against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * JUnit runs the rule's before around setUp, so the server is up before the app starts, and
     * stops it after each test.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // the main screen checks by itself on its first start
        ExamScreen screen = ExamScreen.open();
        // The check runs in the background, so the test idles until the notice appears.
        TestSupport.idleUntil(() -> TestSupport.latestDialog() instanceof AlertDialog);
        AlertDialog notice = (AlertDialog) TestSupport.latestDialog();
        TextView message = notice.findViewById(android.R.id.message);
        // The notice joins the served version and its notes.
        assertEquals("发现新版本 1.3.0\n修复若干问题，题库下载更快", message.getText().toString());

        TestSupport.clickButton(notice, Dialog.BUTTON_POSITIVE);
        // After confirming, the download runs and the app starts an ACTION_VIEW intent; other
        // started intents are skipped.
        Intent install = TestSupport.started(screen.activity, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over through a content URI.
        assertEquals("content", install.getData().getScheme());
        // The downloaded file in the app's files folder must match the served apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(stub.root, "downloads.example/exam/lltexam.apk").toPath()),
                Files.readAllBytes(new File(screen.activity.getFilesDir(), "lltmath.apk").toPath()));
    }

    @Test
    public void theSameOrAnOlderVersionFindsNoUpdateAndNoServerAnError() throws Exception {
        ExamScreen screen = ExamScreen.open();
        for (String version : new String[]{"1.2.0", "1.1.9"}) {
            // A version line is version|notes|download link.
            stub.serveVersion(version + "|旧版本|http://downloads.example/exam/lltexam.apk");
            assertEquals("已经是最新版本！", check(screen));
        }
        // parts compare as numbers: 1.10.0 is newer than 1.2.0
        stub.serveVersion("1.10.0|第十版|http://downloads.example/exam/lltexam.apk");
        // Without the progress dialog check can't be used, so the test waits for a message naming
        // 1.10.0.
        new UpdateChecker(screen.activity).checkUpdate(false);
        TestSupport.idleUntil(() -> {
            TextView text = TestSupport.latestDialog().findViewById(android.R.id.message);
            return text != null && text.getText().toString().startsWith("发现新版本 1.10.0");
        });
        // With the server stopped the check fails and the dialog shows the network error.
        stub.server.stop();
        assertEquals("网络错误，请检查网络设置！", check(screen));
    }

    @Test
    public void theOlderMainScreenChecksFiveDaysAfterItsFirstStart() {
        // The first start is stored under updatetime in the activity's own preferences.
        MainActivity first = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        android.content.SharedPreferences prefs = first.getPreferences(android.content.Context.MODE_PRIVATE);
        long firstStart = prefs.getLong("updatetime", 0);
        assertTrue(firstStart > 0);
        // six days on
        prefs.edit().putLong("updatetime", firstStart - 6 * 24 * 3600 * 1000L).commit();
        // A second MainActivity checks by itself, which the alert dialog shows.
        org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idleUntil(() -> TestSupport.latestDialog() instanceof AlertDialog);
    }

    private static String check(ExamScreen screen) {
        // true shows a progress dialog whose message starts as 正在检查更新… and is replaced by the
        // result, which is what the wait below detects.
        new UpdateChecker(screen.activity).checkUpdate(true);
        ProgressDialog dialog = (ProgressDialog) TestSupport.latestDialog();
        TestSupport.idleUntil(() -> !"正在检查更新…".equals(message(dialog)));
        return message(dialog);
    }

    private static String message(ProgressDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
