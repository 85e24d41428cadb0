/*
 * Covers two paths to the server held by StubServerRule. The first is the feedback dialog opened
 * from settings, which checks its fields before sending. The second is the crash flow: the default
 * uncaught-exception handler starts CrashActivity with the report and kills the process, and that
 * activity's dialog then sends the report or closes. What was sent is read back from
 * stub.server.feedback() as maps from field names to values. Sends finish outside the test's
 * direct call, so the tests idle until a toast or the server list changes.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.text.Html;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.garvavia.edu.lltexam.ui.activity.CrashActivity;
import com.garvavia.edu.lltexam.ui.activity.PreferenceActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Feedback from settings and the crash report, sent to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndCrashTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own rule. The
     * failure test stops that rule's server.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    @Test
    public void feedbackIsCheckedThenSentAndTheDialogCloses() {
        DialogFragment feedback = openFeedback();
        // Each refused case breaks one field: a blank title, an email with no domain suffix, and
        // content under five characters. Each must show its own toast.
        assertRefused(feedback, " ", "me@mail.example", "题目有错别字", "标题不能为空!");
        assertRefused(feedback, "错别字", "me@mail", "题目有错别字", "邮箱格式不正确!");
        assertRefused(feedback, "错别字", "me@mail.example", "有错", "内容不能少于5个字!");
        // None of the refused attempts may reach the server.
        assertTrue(stub.server.feedback().isEmpty());

        fill(feedback, "错别字", "me@mail.example", "第三题有错别字");
        // The success toast appears only once the send completes, so the test polls for it instead
        // of idling once.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("你的反馈"));
        Map<String, String> sent = stub.server.feedback().get(0);
        // The title gains a bracketed app-name prefix. The content is sent as HTML, so it is
        // parsed before being searched.
        assertEquals("[考试通]错别字", sent.get("title"));
        assertEquals("me@mail.example", sent.get("email"));
        assertTrue(Html.fromHtml(sent.get("content"), 0).toString().contains("第三题有错别字"));
        // The dialog is dismissed only after a successful send.
        assertFalse(feedback.isAdded());
    }

    @Test
    public void feedbackThatCannotBeSentKeepsTheDialogOpen() {
        DialogFragment feedback = openFeedback();
        // Stopping the server before the send makes the request fail, which is what the failure
        // toast below waits for.
        stub.server.stop();
        fill(feedback, "错别字", "me@mail.example", "第三题有错别字");
        TestSupport.idleUntil(() -> "发送失败，请检查网络设置！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(feedback.isAdded());
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashReportWhichSendsIt() {
        // Calls the installed default handler on the test thread, as if the exception had gone
        // uncaught.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("题库读取失败"));
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("crashReport").contains("题库读取失败"));
        // The handler both starts the report screen and kills the process. The kill record is
        // cleared before the report screen runs.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();

        // The intent the handler started is replayed, so CrashActivity gets the same report extra.
        Robolectric.buildActivity(CrashActivity.class, report).setup();
        ExamScreen.idle();
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_POSITIVE);
        // sent a second later; the process would end a second after that, so run only up to the send
        while (stub.server.feedback().isEmpty()) {
            // runToNextTask moves the clock only as far as the next task. Stepping like this stops
            // as soon as the send lands, before the scheduled kill runs.
            shadowOf(android.os.Looper.getMainLooper()).runToNextTask();
        }
        // A crash report is sent from a fixed sender address, not one the user typed.
        assertEquals("feedback@mail.example", stub.server.feedback().get(0).get("email"));
        assertTrue(stub.server.feedback().get(0).get("content").contains("题库读取失败"));
    }

    @Test
    public void closingTheCrashReportEndsTheProcessAtOnce() {
        // Built by hand with the same extra key the handler uses, so this test needs no real
        // crash.
        Intent report = new Intent(RuntimeEnvironment.getApplication(), CrashActivity.class)
                .putExtra("crashReport", "java.lang.IllegalStateException");
        Robolectric.buildActivity(CrashActivity.class, report).setup();
        ExamScreen.idle();
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_NEGATIVE);
        // The negative button kills the process at once and sends nothing.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(stub.server.feedback().isEmpty());
    }

    private static DialogFragment openFeedback() {
        // The launcher start has to come before PreferenceActivity is built, as in the other
        // screen tests.
        TestSupport.startFromLauncher();
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ExamScreen.idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(PreferenceActivity.SettingsFragment.class.getName());
        settings.findPreference("feedback").performClick();
        ExamScreen.idle();
        // Index 1 assumes the settings fragment is first and the feedback dialog is the only other
        // fragment.
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().get(1);
    }

    private void assertRefused(DialogFragment feedback, String subject, String email, String content, String toast) {
        fill(feedback, subject, email, content);
        // Validation runs on the main thread during fill's idle, so the toast is already there
        // when read.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void fill(DialogFragment feedback, String subject, String email, String content) {
        ((EditText) feedback.requireView().findViewById(R.id.et_subject)).setText(subject);
        ((EditText) feedback.requireView().findViewById(R.id.et_emailaddr)).setText(email);
        ((EditText) feedback.requireView().findViewById(R.id.et_content)).setText(content);
        // All three fields are set before the click, so each case checks only the values given to
        // it.
        feedback.requireView().findViewById(R.id.btn_feedback).performClick();
        ExamScreen.idle();
    }
}
