/*
 * Builds in memory the question bank that tests install: one sheet with header rows 0 to 4 and one
 * question per row from row 5. A question row has the kind in column 0, the text in column 1,
 * choices from column 2, the answer in column 12 and an explanation in column 13. xlsx serialises
 * a workbook; kst wraps those bytes in a six-byte header, an optional gzip layer and a per-byte
 * XOR mask; install writes a file into the data folder and makes it the chosen bank. TOPICS lists
 * the question texts in row order.
 */
package com.garvavia.edu.lltexam;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import app.data.ExamSettings2;
import app.data.LibraryManager;
import app.data.ResourceManager;

/**
 * Question banks made for the tests: an .xlsx in the loader's layout with every question kind,
 * and the same workbook wrapped as a .kst.
 */
public final class TestBanks {
    public static final String SINGLE = "水的化学式是？";
    public static final String TRUE_FALSE = "地球绕着太阳转。";
    public static final String MULTI = "下列属于哺乳动物的是？";
    /**
     * Written with <fill> marks where the workbook row holds {#12#} and {#7#}.
     */
    public static final String FILL = "一年有<fill>个月，一周有<fill>天。";
    public static final String QA = "植物为什么需要阳光？";
    public static final String NORMAL = "太阳从哪边升起？";
    public static final String[] TOPICS = {SINGLE, TRUE_FALSE, MULTI, FILL, QA, NORMAL};

    private TestBanks() {
    }

    /**
     * version goes into row 1, column B; the header rows are label-value pairs.
     */
    public static XSSFWorkbook workbook(String version) {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("题库");
        row(sheet, 0, "题库名称", "测试题库", "", "测试用");
        row(sheet, 1, "版本", version);
        row(sheet, 2, "作者", "测试者");
        row(sheet, 3, "日期", "2026-12-01");
        // Row 4 names the columns of the question rows below it.
        row(sheet, 4, "题型", "题目", "A", "B", "C", "D");
        question(sheet, 5, "单选题", SINGLE, new String[]{"H2O", "CO2", "O2"}, "A", "水由氢和氧组成");
        // The true/false row has no choice cells; its answer is 对.
        question(sheet, 6, "判断题", TRUE_FALSE, new String[0], "对", "");
        // "AC" selects the first and third choices.
        question(sheet, 7, "多选题", MULTI, new String[]{"鲸", "鲨鱼", "蝙蝠", "金鱼"}, "AC", "");
        // Each blank carries its answer inside {#…#}, so the answer cell stays empty.
        question(sheet, 8, "填空题", "一年有{#12#}个月，一周有{#7#}天。", new String[0], "", "");
        question(sheet, 9, "问答题", QA, new String[0], "为了进行光合作用", "");
        // A plain choice question with two choices.
        question(sheet, 10, "选择题", NORMAL, new String[]{"东", "西"}, "A", "");
        return wb;
    }

    public static byte[] xlsx(XSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /** "KST", version, compression (0 plain, 1 gzip), xor mask, then the masked workbook. */
    public static byte[] kst(byte[] xlsx, int version, boolean gzip, int mask) throws IOException {
        // The payload is the raw workbook unless gzip is set.
        byte[] payload = xlsx;
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(xlsx);
            }
            payload = zipped.toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three magic letters, then version, compression flag and mask, one byte each, so version
        // and mask keep only their low 8 bits.
        out.write(new byte[]{'K', 'S', 'T', (byte) version, (byte) (gzip ? 1 : 0), (byte) mask});
        for (byte b : payload) {
            // write(int) keeps the low 8 bits of the XOR: 0x50 with mask 0x5A gives 0x0A.
            out.write(b ^ mask);
        }
        return out.toByteArray();
    }

    public static File write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * Puts a bank file into the app's data folder and makes it the chosen bank, as if imported
     * on an earlier run.
     */
    public static String install(String fileName, byte[] data) throws IOException {
        // The folder may not exist yet, so it is created before writing.
        File dir = new File(ResourceManager.getInstance().refreshDataPath());
        dir.mkdirs();
        File file = write(new File(dir, fileName), data);
        // The library is reloaded after the file is written so it knows the new bank before
        // switchExam picks it by path.
        LibraryManager.getInstance().reload();
        ExamSettings2.getInstance().switchExam(file.getPath());
        return file.getPath();
    }

    private static void question(XSSFSheet sheet, int r, String type, String topic, String[] choices,
                                 String answer, String comment) {
        XSSFRow row = sheet.createRow(r);
        row.createCell(0).setCellValue(type);
        row.createCell(1).setCellValue(topic);
        for (int i = 0; i < choices.length; i++) {
            // Choices fill columns 2 onward; answer and explanation always go to columns 12 and 13
            // however many choices there are.
            row.createCell(2 + i).setCellValue(choices[i]);
        }
        row.createCell(12).setCellValue(answer);
        row.createCell(13).setCellValue(comment);
    }

    private static void row(XSSFSheet sheet, int r, String... cells) {
        XSSFRow row = sheet.createRow(r);
        for (int i = 0; i < cells.length; i++) {
            // Cells start at column 0, one per argument.
            row.createCell(i).setCellValue(cells[i]);
        }
    }
}
