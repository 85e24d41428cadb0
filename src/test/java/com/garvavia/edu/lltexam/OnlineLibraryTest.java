/*
 * Tests WebViewActivity's link handling without loading pages. follow hands a URL straight to the
 * WebViewClient's shouldOverrideUrlLoading, and the confirmation and result dialogs are read
 * through message. Bank links ending in .zip or .kst ask for confirmation, download from the
 * server held by StubServerRule, and register the bank with LibraryManager. An .apk link is passed
 * to the system as an ACTION_VIEW intent. Download results are awaited with idleUntil on the
 * dialog text.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvavia.edu.lltexam.ui.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.data.LibraryManager;
import app.data.ResourceManager;

/**
 * The online bank library page, served by the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineLibraryTest {
    /**
     * Files placed under stub.root by host and path are what the server returns, as the broken zip
     * below shows.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The launcher start comes first. The activity then opens on the library host page, which
        // the first test checks.
        TestSupport.startFromLauncher();
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    @Test
    public void zipAndKstLinksDownloadBanksAndAnApkLinkGoesToTheInstaller() {
        assertEquals("http://library.example", shadowOf(webView).getLastLoadedUrl());

        follow("http://library.example/banks/traffic.zip");
        assertEquals("确定要下载该题库吗？", message());
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> "题库下载成功！".equals(message()));
        // A zip bank is registered under its file's base name, with the display name taken from
        // inside the bank.
        assertEquals("交通安全题库", LibraryManager.getInstance().getLibrary("traffic").name);

        // The success dialog is closed first. Following the same link again now warns that the
        // existing bank would be overwritten, and the negative button cancels.
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_POSITIVE);
        follow("http://library.example/banks/traffic.zip");
        assertEquals("题库“交通安全题库”已存在，下载将覆盖它，确定吗？", message());
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_NEGATIVE);

        follow("http://library.example/banks/exam.kst");
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> "题库下载成功！".equals(message()));
        // A .kst bank is registered under its full path in dataDir, unlike the zip, which is keyed
        // by name.
        assertNotNull(LibraryManager.getInstance().getLibrary(ResourceManager.dataDir + "exam.kst"));

        // The .apk is not downloaded; the same URL is handed on in an ACTION_VIEW intent.
        follow("http://downloads.example/exam/lltexam.apk");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://downloads.example/exam/lltexam.apk", view.getDataString());
    }

    @Test
    public void aLinkTheServerDoesNotHaveEndsInTheFailureMessage() throws Exception {
        // a confirmation closed with back leaves the next link working
        follow("http://library.example/banks/traffic.zip");
        // Cancelling acts like closing with back, and the next link must still bring up its own
        // dialog.
        TestSupport.latestDialog().cancel();
        ExamScreen.idle();

        // a zip that cannot be extracted is a failed download
        TestBanks.write(new java.io.File(stub.root, "library.example/banks/broken.zip"), "不是压缩包".getBytes());
        follow("http://library.example/banks/broken.zip");
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> "题库下载失败！".equals(message()));
        // The failure dialog is closed so the next link's dialog becomes the latest one.
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_NEGATIVE);

        follow("http://library.example/banks/missing.kst");
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> "题库下载失败！".equals(message()));
        // A failed download leaves nothing registered under the path it would have had.
        assertTrue(LibraryManager.getInstance().getLibrary(ResourceManager.dataDir + "missing.kst") == null);
    }

    private void follow(String url) {
        // The client is called directly and its return value is ignored; only the dialogs and
        // started intents it causes are checked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        ExamScreen.idle();
    }

    private static String message() {
        Dialog dialog = TestSupport.latestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Returns null when there is no dialog, when it has no standard message view, or when it
        // is no longer showing. idleUntil therefore keeps polling until a new showing dialog
        // carries the awaited text.
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }
}
