// Stand-in for the ando file library: one picked document.
package ando.file.selector;

import android.net.Uri;

public class FileSelectResult {
    private final Uri uri;
    private final String mimeType;

    FileSelectResult(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "FileSelectResult{uri=" + uri + ", mimeType=" + mimeType + "}";
    }
}
