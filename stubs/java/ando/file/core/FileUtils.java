// Stand-in for the ando file library (file picker and file helpers), which no registry serves:
// file names, reading a document by Uri and writing files. Names are as the app calls them.
package ando.file.core;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static final FileUtils a = new FileUtils();

    /**
     * 路径中最后一个分隔符之后的部分
     */
    public static String i(String path, char separator) {
        return path.substring(path.lastIndexOf(separator) + 1);
    }

    /**
     * 文件扩展名（不含点），没有时为 ""
     */
    public String g(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * 删除文件
     */
    public boolean d(String path) {
        return new File(path).delete();
    }

    /**
     * 读出 Uri 指向的全部内容
     */
    public byte[] l(Uri uri) throws IOException {
        InputStream in = e_2.d.context().getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Uri 指向的文件名：优先用文档的显示名，否则取路径最后一段
     */
    public String k(Uri uri) {
        Cursor cursor = e_2.d.context().getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * 把输入流写到 dir 下的 fileName；overwrite 为 false 时不覆盖已有文件
     */
    public File r(InputStream in, String dir, String fileName, boolean overwrite) throws IOException {
        File file = new File(dir, fileName);
        if (file.exists() && !overwrite) {
            return file;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("mkdirs failed " + parent);
        }
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        out.close();
        in.close();
        return file;
    }
}
