/*
 * Checks how unpacking and the two downloaders fail. A zip whose entry climbs out of the target
 * folder must raise an IOException before anything is written outside that folder. A request for a
 * file the stub server rule does not serve must end in a failure report rather than progress. Both
 * downloads in the second test share one event list, so the order of its entries matters.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvavia.edu.lltexam.StubServerRule;
import com.garvavia.edu.lltexam.utils.HttpDownloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What downloading and unpacking do when they cannot finish.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadErrorsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aZipEntryLeavingTheTargetFolderStopsTheUnpacking() throws Exception {
        File zip = folder.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name starts with "../", so when it is joined to the target folder it
            // resolves into the temporary root, one level up.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write("x".getBytes());
        }
        File target = folder.newFolder("target");
        try {
            ZipExtractor.unzip(zip, target.getPath());
            fail("unpacked outside the target folder");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("zip entry outside target folder"));
        }
        // The file the entry would have produced must not exist in the parent folder, so the
        // rejection comes before any writing.
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }

    @Test
    public void aFileTheServerDoesNotHaveIsAFailedDownload() {
        List<String> events = new ArrayList<>();
        boolean done = HttpDownload.download("http://downloads.example/exam/missing.apk",
                new File(folder.getRoot(), "a.apk").getPath(), new HttpDownload.DownloadListener() {
                    @Override
                    public void onProgress(int currLen, int totalLen) {
                        events.add("progress");
                    }

                    @Override
                    public void onFailure() {
                        events.add("failure");
                    }
                });
        assertFalse(done);
        // Exactly one entry: the listener got no progress call at all before the failure.
        assertEquals(List.of("failure"), events);

        new HttpDownloader().downloadFile("http://library.example/banks/missing.zip", folder.getRoot().getPath() + "/",
                "b.zip", (progress, msg) -> events.add(progress + ":" + msg));
        // Index 1 is the first report from HttpDownloader, after the "failure" entry at index 0.
        // It must carry progress 1 and the message "Not Found".
        assertEquals("1:Not Found", events.get(1));
    }
}
