/*
 * Drives the settings screen, the import flow and the About screen under Robolectric, with every
 * test starting from TestSupport.resetApp. Banks are placed with TestBanks.install, or handed in
 * through a picked document or a VIEW intent. The effects are read from ExamSettings2,
 * ResourceManager and LibraryManager. Imports and removals finish later than the click, so the
 * tests idle the main looper until the settings show the expected bank before asserting.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.garvavia.edu.lltexam.app.ExamApplication;
import com.garvavia.edu.lltexam.ui.activity.AboutAppActivity;
import com.garvavia.edu.lltexam.ui.activity.PreferenceActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.data.ExamSettings2;
import app.data.LibraryManager;
import app.data.ResourceManager;

/**
 * Banks in settings: choosing, importing, removing; and the About screen's figures.
 */
@RunWith(RobolectricTestRunner.class)
public class BankManagementTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Clears the app's state so that banks and settings from one test do not leak into the
        // next.
        TestSupport.resetApp();
    }

    @Test
    public void theBuiltInBankShowsItsImageQuestion() {
        // Opens the exam screen and takes its first entry.
        ExamScreen screen = ExamScreen.open().choose(0);
        // Three presses of Next move from the first question to the fourth, which is the built-in
        // bank's image question.
        for (int i = 0; i < 3; i++) {
            screen.press(R.id.btn_next);
        }
        assertEquals("图中标志表示什么？", screen.topic());
        ImageView image = screen.page().findViewById(R.id.test_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void folderXlsxAndKstBanksAreListedAndTheChosenOneLoads() throws Exception {
        byte[] xlsx = TestBanks.xlsx(TestBanks.workbook("1"));
        TestBanks.install("test.xlsx", xlsx);
        String kst = TestBanks.install("wrapped.kst", TestBanks.kst(xlsx, 1, true, 0x33));
        TestSupport.startFromLauncher();

        PreferenceFragmentCompat settings = openSettings(new Intent());
        ListPreference banks = settings.findPreference("UsedExam");
        // Three entries: the built-in bank plus the two installed files.
        assertEquals(3, banks.getEntries().length);
        // Calling the change listener stands for the user picking the .kst entry, and it switches
        // to that bank without going through the list dialog.
        banks.callChangeListener(kst);

        assertEquals(kst, ExamSettings2.getInstance().getExamPath());
        // The question count matches the workbook, so the .kst was unwrapped from its gzip layer
        // and the 0x33 mask and then loaded.
        assertEquals(TestBanks.TOPICS.length, ResourceManager.getInstance().getQuestionCount());
        assertEquals("测试题库", banks.getSummary());

        ListPreference fontScale = settings.findPreference("FontScale");
        fontScale.callChangeListener("2");
        assertEquals("2", ExamSettings2.getInstance().getFontScale());
        // The value "2" is summarised as "大".
        assertEquals("大", fontScale.getSummary());
    }

    @Test
    public void importingAGoodFileAddsAndSelectsIt() throws Exception {
        TestSupport.startFromLauncher();
        PreferenceFragmentCompat settings = openSettings(new Intent());
        // the document picker hands back a content URI with the document's name
        File picked = TestBanks.write(new File(ExamApplication.getInstance().getFilesDir(), "picked.xlsx"), TestBanks.xlsx(TestBanks.workbook("1")));
        // The URI goes through the app's FileProvider authority, giving a content URI like the one
        // a document picker returns.
        Uri pickedUri = FileProvider.getUriForFile(ExamApplication.getInstance(), "com.garvavia.edu.lltexam.fileprovider", picked);
        // Maps the extension to the spreadsheet MIME type so that a type can be resolved for the
        // picked file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        settings.findPreference("local").performClick();
        Activity activity = settings.requireActivity();
        // Clicking the "local" preference must start a document picker for a result, and the test
        // answers that request with the picked URI.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));

        // The imported copy lands in the data folder under the picked file's name.
        String path = ResourceManager.dataDir + "picked.xlsx";
        // The import finishes after the result is delivered, so the looper is idled until the copy
        // is the selected bank.
        TestSupport.idleUntil(() -> path.equals(ExamSettings2.getInstance().getExamPath()));
        assertNotNull(LibraryManager.getInstance().getLibrary(path));
        assertEquals("测试题库", ResourceManager.getInstance().getSubjectName());

        // the same file again asks before overwriting
        settings.findPreference("local").performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));
        TextView message = TestSupport.latestDialog().findViewById(android.R.id.message);
        // The message names the file and asks whether to overwrite it; the test stops before
        // answering.
        assertEquals("已有同名题库“picked.xlsx”，要覆盖吗？", message.getText().toString());
    }

    @Test
    public void importingABadFileShowsTheErrorAndAddsNothing() throws Exception {
        TestSupport.startFromLauncher();
        org.apache.poi.xssf.usermodel.XSSFWorkbook noMarker = TestBanks.workbook("1");
        noMarker.getSheetAt(0).getRow(0).getCell(0).setCellValue("名称");
        File bad = TestBanks.write(folder.newFile("bad.xlsx"), TestBanks.xlsx(noMarker));
        // A VIEW intent for a file makes the settings screen import that file when it opens.
        openSettings(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad)));

        TextView message = TestSupport.latestDialog().findViewById(android.R.id.message);
        // The dialog joins a prefix to the loader's own reason, the same text BankLoadersTest
        // reads from the error log.
        assertEquals("题库格式错误：题库名称有误：名称", message.getText().toString());
        assertFalse(new File(ResourceManager.dataDir, "bad.xlsx").exists());
        // Only the built-in bank stays listed.
        assertEquals(1, LibraryManager.getInstance().getLibraryCount());
    }

    @Test
    public void removingTheCurrentBankFallsBackToAnother() throws Exception {
        String bank = TestBanks.install("test.xlsx", TestBanks.xlsx(TestBanks.workbook("1")));
        TestSupport.startFromLauncher();
        PreferenceFragmentCompat settings = openSettings(new Intent());

        settings.findPreference("RemoveExam").performClick();
        // the current bank is checked already
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_POSITIVE);
        // The second positive click answers the dialog that the first click opens, before the
        // removal goes ahead.
        TestSupport.clickButton(TestSupport.latestDialog(), Dialog.BUTTON_POSITIVE);

        TestSupport.idleUntil(() -> !bank.equals(ExamSettings2.getInstance().getExamPath()));
        // The bank's file is deleted as well.
        assertFalse(new File(bank).exists());
        // "safety" is the path value of the built-in bank, the fallback once the chosen file is
        // gone.
        assertEquals("safety", ExamSettings2.getInstance().getExamPath());
        assertEquals("安全常识题库", ResourceManager.getInstance().getSubjectName());
    }

    @Test
    public void examTypeCountsAreSavedForTheBankAndShownAsTheSummary() throws Exception {
        TestBanks.install("test.xlsx", TestBanks.xlsx(TestBanks.workbook("1")));
        TestSupport.startFromLauncher();
        PreferenceFragmentCompat settings = openSettings(new Intent());

        Preference counts = settings.findPreference("exam_type_settings_v2");
        counts.performClick();
        // Lets the dialog show before it is looked up.
        ExamScreen.idle();
        AlertDialog dialog = (AlertDialog) TestSupport.latestDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.fill_SeekBar)).setProgress(1);
        ((android.widget.SeekBar) dialog.findViewById(R.id.choice_tf_SeekBar)).setProgress(1);
        // Saving sets fill to 1 and true/false to 1 while the rest stay 0, and the summary lists
        // the counts over two lines.
        TestSupport.clickButton(dialog, Dialog.BUTTON_POSITIVE);

        assertEquals("判断:1 单选:0 多选:0 \n选择:0 填空:1 问答:0", counts.getSummary().toString());
    }

    @Test
    public void aboutShowsTheCurrentBankFigures() {
        TestSupport.startFromLauncher();
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertEquals("1.2.0", text(about, R.id.tv_version));
        assertEquals("安全常识题库", text(about, R.id.tv_lib_name_value));
        assertEquals("考试通", text(about, R.id.tv_lib_author_value));
        // The built-in bank has six questions, and all of them are choice questions.
        assertEquals("共6题（选择6，填空0，问答0）", text(about, R.id.tv_lib_size_value));
    }

    @Test
    public void banksInTheOldDataFolderStayWhenTheyCannotBeMoved() throws Exception {
        // An old data folder on external storage that holds one bank.
        File old = new File(android.os.Environment.getExternalStorageDirectory(), "lltexam");
        old.mkdirs();
        File bank = TestBanks.write(new File(old, "old.xlsx"), TestBanks.xlsx(TestBanks.workbook("1")));
        // a folder where the copy should go, so it cannot be written
        new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "lltexam/old.xlsx").mkdirs();

        // Moving the old bank must fail here, and the original must be kept rather than deleted.
        ResourceManager.getInstance().computeDataDir();
        assertTrue(bank.exists());
    }

    private static PreferenceFragmentCompat openSettings(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), PreferenceActivity.class);
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        // Idles so that the settings fragment is committed before it is looked up by its
        // class-name tag.
        ExamScreen.idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag(PreferenceActivity.SettingsFragment.class.getName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
