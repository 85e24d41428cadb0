/*
 * Provides two static helpers: a random-number source seeded on first use, and a zip extractor.
 * randomInt keeps drawing from [0, max) until the value is at least min. unzip writes each entry
 * below newPath after checking that its canonical path stays inside that folder.
 */
package app.data;

import com.garvavia.edu.lltexam.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class ZipExtractor {
    private static Random random = null;

    /**
     * Works by rejection sampling over nextRandom. For example, randomInt(3, 10) discards draws of
     * 0..2 and returns one of 3..9; a max of 0 always yields 0.
     */
    public static int randomInt(int min, int max) {
        int ret = 0;
        do {
            ret = nextRandom(max);
        } while (ret < min);

        return ret;
    }

    /**
     * The Random is created on first use and seeded from the clock.
     */
    private static int nextRandom(int max) {
        if (null == random)
            initRandom();
        if (0 == max) {
            return 0;
        } else {
            return random.nextInt(max);
        }
    }

    private static void initRandom() {
        random = new Random(System.currentTimeMillis());
    }

    /**
     * 解压zip文件
     *
     * @throws IOException
     */
    public static void unzip(final File zipFile, final String newPath) throws IOException {
        File nf = new File(newPath);
        if (!nf.exists()) {
            if (!nf.mkdirs()) {
                Logger.logError("EngineUtilz", "err mkdirs");
            }
        }
        // The base path and each entry path go through the same byte re-decoding, so their
        // canonical forms can be compared.
        String basePath = new File(new String(newPath.getBytes("8859_1"), "GB2312")).getCanonicalPath();
        ZipFile zf = new ZipFile(zipFile);
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            InputStream in = zf.getInputStream(entry);
            String nameString = newPath + java.io.File.separator
                    + entry.getName();
            nameString = new String(nameString.getBytes("8859_1"), "GB2312");
            File file = new File(nameString);
            // Any entry whose canonical path is neither the base nor below it stops the whole
            // extraction with an IOException. The stream and the zip file are closed first, and
            // entries already written stay on disk.
            if (!isInside(basePath, file)) {
                in.close();
                zf.close();
                throw new IOException("zip entry outside target folder: " + entry.getName());
            }
            // Directory entries only create the folder; their stream is closed and nothing is
            // written.
            if (entry.isDirectory()) {
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Logger.logError("EngineUtilz", "err mkdirs");
                    }
                }
                in.close();
                continue;
            }
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    if (!parentFile.mkdirs()) {
                        Logger.logError("EngineUtilz", "error mkdirs");
                    }
                }
                if (!file.createNewFile()) {
                    Logger.logError("EngineUtilz", "err createNewFile");
                }
            }
            // Existing files are overwritten from the start. Data is copied in 10 KB chunks until
            // read returns no more bytes.
            OutputStream out = new FileOutputStream(file);
            byte buffer[] = new byte[1024 * 10];
            int length = 0;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
        }
        zf.close();
    }

    /**
     * Compares canonical paths. Appending the separator to the prefix stops a sibling such as
     * base2 from matching base.
     */
    private static boolean isInside(String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
}
