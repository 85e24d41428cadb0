/*
 * Builds question banks in memory with TestBanks, writes them to a temporary folder and feeds them
 * to XlsxExamLoader and KstLoader, checking the questions read and the errors logged. Rejections
 * are read back from XssLoader.Helper's error log after each failing call. The .kst cases wrap the
 * same workbook bytes with a version, an optional gzip step and a one-byte XOR mask, then change
 * single header bytes to reach each rejection message.
 */
package com.garvavia.edu.lltexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import app.exam.ChoiceQuestion;
import app.exam.KstLoader;
import app.exam.Question;
import app.exam.XlsxExamLoader;
import app.exam.XssLoader;

import com.garvavia.edu.lltexam.engine.ExamType;
import com.garvavia.edu.lltexam.engine.xls.ChoiceType;

/**
 * The .xlsx and .kst formats: what the loaders read and what they reject.
 */
@RunWith(RobolectricTestRunner.class)
public class BankLoadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void xlsxLoaderReadsEveryKindWithItsAnswers() throws Exception {
        XSSFWorkbook wb = TestBanks.workbook("1");
        XSSFRow multi = wb.getSheetAt(0).getRow(7);
        // Full-width letters with a space between them. The loader must still read A and C, giving
        // mask 5 (A as 1 plus C as 4), as checked below.
        multi.getCell(12).setCellValue("Ａ Ｃ");
        // This is read back as "2.0.1版至3": the trailing ".0" is dropped while the inner dots stay.
        wb.getSheetAt(0).getRow(10).getCell(3).setCellValue("2.0.1版至3.0");
        // A drawing on the sheet must not stop the load.
        wb.getSheetAt(0).createDrawingPatriarch().createTextbox(new XSSFClientAnchor(0, 0, 0, 0, 5, 5, 7, 7));
        // row 11 is left out, so a missing row lies between the questions
        XSSFRow nrc = wb.getSheetAt(0).createRow(12);
        nrc.createCell(0).setCellValue("填空题");
        // Each <--NRC--> marker becomes <fill> in the topic, and "||" splits the answer into one
        // text per blank.
        nrc.createCell(1).setCellValue("首都是<--NRC-->，最大城市是<--NRC-->。");
        nrc.createCell(12).setCellValue("北京||上海");

        XlsxExamLoader loader = new XlsxExamLoader();
        assertTrue(loader.loadExam(file("bank.xlsx", TestBanks.xlsx(wb)).getPath()));
        assertEquals("测试题库", loader.getSummary().getTitle());
        assertEquals("测试者", loader.getSummary().getAuthor());

        List<Question> questions = loader.getQuestions();
        assertEquals(7, questions.size());
        assertChoice(questions.get(0), ChoiceType.SingleChoice, 1, "H2O", "CO2", "O2");
        assertChoice(questions.get(1), ChoiceType.TrueFalse, 1, "正确", "错误");
        assertChoice(questions.get(2), ChoiceType.MultipleChoice, 5, "鲸", "鲨鱼", "蝙蝠", "金鱼");
        assertChoice(questions.get(5), ChoiceType.Normal, 1, "东", "2.0.1版至3");
        assertEquals("水由氢和氧组成", questions.get(0).getComment());

        Question fill = questions.get(3);
        assertEquals(ExamType.FILL_BLANKS, fill.getType());
        assertEquals(TestBanks.FILL, fill.getTopic());
        assertEquals(2, fill.getChoiceCount());
        assertEquals("12", fill.getChoiceText(0));
        assertEquals("7", fill.getChoiceText(1));

        Question qa = questions.get(4);
        assertEquals(ExamType.QA, qa.getType());
        assertEquals("为了进行光合作用", qa.getChoiceText(0));

        Question marked = questions.get(6);
        assertEquals("首都是<fill>，最大城市是<fill>。", marked.getTopic());
        assertEquals("上海", marked.getChoiceText(1));

        XSSFWorkbook noAuthor = TestBanks.workbook("1");
        noAuthor.getSheetAt(0).getRow(2).getCell(1).setCellValue("");
        noAuthor.getProperties().getCoreProperties().setCreator("");
        // With both the author cell and the file's creator property empty, the summary author is
        // the empty string, not null.
        assertEquals("", XssLoader.Helper.openSummary(new ByteArrayInputStream(TestBanks.xlsx(noAuthor))).getAuthor());
    }

    @Test
    public void xlsxFilesOfAnotherLayoutAreRejectedWithTheReason() throws Exception {
        XSSFWorkbook noMarker = TestBanks.workbook("1");
        noMarker.getSheetAt(0).getRow(0).getCell(0).setCellValue("题库");
        // A wrong marker in the first cell yields no summary at all, and the reason goes to the
        // error log together with the value found.
        assertNull(XssLoader.Helper.openSummary(new ByteArrayInputStream(TestBanks.xlsx(noMarker))));
        assertTrue(XssLoader.Helper.getErrorLog().contains("题库名称有误：题库"));

        XlsxExamLoader loader = new XlsxExamLoader();
        assertFalse(loader.loadExam(file("v2.xlsx", TestBanks.xlsx(TestBanks.workbook("2"))).getPath()));
        assertTrue(XssLoader.Helper.getErrorLog().contains("题库版本不支持：2"));

        XSSFWorkbook emptyChoices = TestBanks.workbook("1");
        emptyChoices.getSheetAt(0).getRow(5).getCell(2).setCellValue("");
        // A row with an empty choice is skipped and its row number is logged, while the rest of
        // the bank still loads.
        assertTrue(loader.loadExam(file("gap.xlsx", TestBanks.xlsx(emptyChoices)).getPath()));
        assertEquals(TestBanks.TOPICS.length - 1, loader.getQuestions().size());
        assertTrue(XssLoader.Helper.getErrorLog().contains("5行 出错"));
    }

    @Test
    public void kstFilesArePlainOrGzipUnderAnXorMask() throws Exception {
        byte[] xlsx = TestBanks.xlsx(TestBanks.workbook("1"));
        // one loader for both files, as the library keeps it
        KstLoader loader = new KstLoader();
        // Reusing one loader, with gzip on the second pass, checks that a second load replaces the
        // first load's questions rather than adding to them.
        for (boolean gzip : new boolean[]{false, true}) {
            assertTrue(loader.loadExam(file("b.kst", TestBanks.kst(xlsx, 1, gzip, 0x5A)).getPath()));
            assertEquals(TestBanks.TOPICS.length, loader.getQuestions().size());
        }

        // Bare .xlsx bytes lack the .kst header, so they are refused as not being a bank file of
        // this app.
        assertRejected(xlsx, "不是考试通题库文件");
        assertRejected(TestBanks.kst(xlsx, 2, false, 0x5A), "软件版本不支持，请升级软件");
        byte[] unknownCompression = TestBanks.kst(xlsx, 1, false, 0x5A);
        // Byte 4 is overwritten with 2, a compression value the loader does not know.
        unknownCompression[4] = 2;
        assertRejected(unknownCompression, "题库格式不支持，请升级软件");
    }

    private void assertRejected(byte[] data, String reason) throws Exception {
        assertFalse(new KstLoader().loadExam(file("bad.kst", data).getPath()));
        // assertEquals rather than contains: the log must hold just this one reason after the
        // failed load.
        assertEquals(reason, XssLoader.Helper.getErrorLog());
    }

    private static void assertChoice(Question question, ChoiceType type, int mask, String... choices) {
        assertEquals(type, ((ChoiceQuestion) question).getChoiceType());
        // The answer is a bit mask over the choices, where 1 means the first choice alone.
        assertEquals(mask, question.getAnswerIndex());
        assertEquals(choices.length, question.getChoiceCount());
        for (int i = 0; i < choices.length; i++) {
            assertEquals(choices[i], question.getChoiceText(i));
        }
    }

    private File file(String name, byte[] data) throws Exception {
        return TestBanks.write(new File(folder.getRoot(), name), data);
    }
}
