/*
 * Static helpers for the exam app's Android side. It covers recursive file copy and delete built
 * from copyFile, deleteFile and deleteDirectory; dp and pixel conversion; version, network and
 * screen lookups; tinted drawables and toasts; APK install and URL launch; and sharing, where
 * textToBitmap renders text into a PNG for two target packages. Most methods take a Context from
 * the caller and return a fallback value (0, -1, false, empty or a fixed version string) when a
 * system lookup fails, instead of throwing. The NET_TYPE codes at the end of the class link
 * getNetworkType to the labels that buildDeviceInfo writes.
 */
package com.garvavia.edu.lltexam.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garvavia.edu.lltexam.app.ExamApplication;

import app.data.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Declared abstract and holds only static members, so it is used without an instance.
 */
public abstract class DisplayUtils {

    /**
     * Returns false when nothing exists at the path. Otherwise it passes a regular file to
     * deleteFile and anything else to deleteDirectory, which removes the contents first, and
     * returns that call's result.
     */
    public static boolean deletePath(String filePath) {
        File f = new File(filePath);
        if (!f.exists()) {
            return false;
        }

        if (f.isFile()) {
            return deleteFile(filePath);
        } else {
            return deleteDirectory(filePath);
        }
    }

    /**
     * Returns -1 when the source is missing or cannot be listed, or when a nested copy or a file
     * copy fails; the copy goes on with the other files. Otherwise it returns 0.
     */
    public static int copyDirectory(String srcDirectory,
                                    String dstDirectory) {
        // A trailing separator is added to both paths; for the destination this lets child names
        // be appended by plain concatenation, so "/out" and child "x.png" give "/out/x.png".
        String srcpath = srcDirectory;
        if (!srcpath.endsWith(File.separator)) {
            srcpath += File.separator;
        }

        String dstPath = dstDirectory;
        if (!dstPath.endsWith(File.separator)) {
            dstPath += File.separator;
        }

        File file = new File(srcpath);
        if (!file.exists()) {
            return -1;
        }

        File[] files = file.listFiles();
        if (files == null) {
            return -1;
        }

        File df = new File(dstPath);
        if (!df.exists()) {
            // A failed mkdirs is only logged and the loop still runs; each copy into the missing
            // folder then fails and sets the result to -1.
            if (!df.mkdirs()) {
                Logger.logError("LLTUtils", "mkdirs failed");
            }
        }

        int result = 0;
        // Subdirectories recurse into a destination subfolder of the same name, so the tree shape
        // is kept; result stays 0 only if every nested call and every file copy returned 0.
        for (File f : files) {
            if (f.isDirectory()) {
                if (copyDirectory(f.getPath() + File.separator,
                        dstPath + f.getName() + File.separator) != 0) {
                    result = -1;
                }
            } else {
                int ret = copyFile(f.getPath(), dstPath + f.getName());
                if (ret != 0) {
                    Logger.logError("LLTUtils", "copy file failed " + f.getAbsolutePath());
                    result = -1;
                }
            }
        }

        return result;
    }

    /**
     * Copies bytes in 1 KB chunks and returns 0. Any exception, such as a missing source or an
     * unwritable destination, gives -1. An existing destination file is overwritten.
     */
    public static int copyFile(String srcFile, String dstFile) {
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dstFile)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Draws each newline-separated line in black on white and returns the bitmap, or null for null
     * or empty text. Height is one row per line plus 20 px and width is the widest measured line
     * plus 20 px; the draw offsets below leave a 10 px margin on each side.
     */
    private static Bitmap textToBitmap(String text, float textSize) {
        if (text == null || text.length() == 0) {
            return null;
        }

        String[] lines = text.split("\n");

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        Rect rect = new Rect();

        // Row height is taken from the bounds of the first character only, and every row uses that
        // height.
        textPaint.getTextBounds(text, 0, 1, rect);

        float width = 0;
        int i = 0;
        for (String line : lines) {
            float w = textPaint.measureText(line);
            if (w > width) {
                width = w;
            }
            i++;
        }

        Log.i("LLTUtils", "width=" + width + ", h=" + rect.height() * i);

        // For 3 lines, a row height of 18 and a widest line of 200.4 px, the bitmap is 220 by 74
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap((int) width + 20, rect.height() * i + 20,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        i = 0;
        for (String line : lines) {
            // Baselines sit at 10 + h * (i + 1), so with h = 18 the three lines land at y = 28, 46
            // and 64.
            canvas.drawText(line, 10, rect.height() + 10 + rect.height() * i, textPaint);
            i++;
        }

        return bitmap;
    }

    /**
     * Deletes children depth-first and then the folder itself. Returns false if the path is
     * missing, is not a directory or cannot be listed. It also stops at the first child that
     * fails, which leaves the children already removed deleted and the folder in place.
     */
    public static boolean deleteDirectory(String sPath) {
        String path = sPath;
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        // Starting at true lets an empty directory go straight to dirFile.delete().
        boolean flag = true;
        File dirFile = new File(path);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }

        File[] files = dirFile.listFiles();
        if (files == null) {
            return false;
        }

        for (File f : files) {
            if (f.isFile()) {
                flag = deleteFile(f.getAbsolutePath());
            } else {
                flag = deleteDirectory(f.getAbsolutePath());
            }
            if (!flag) {
                break;
            }
        }
        if (!flag) {
            return false;
        }
        return dirFile.delete();
    }

    /**
     * Returns true only when a regular file existed at the path and File.delete succeeded;
     * directories and missing paths give false.
     */
    public static boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * A null context falls back to the application instance. Rounds half up: 10 dp at density 2.75
     * gives 27.5 + 0.5, truncated to 28 px.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            context = ExamApplication.getInstance();
        }
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Starts pathname with the two arguments as a child process and returns at once, without
     * waiting for it or reading its output; an IOException from start is printed and otherwise
     * ignored.
     */
    public static void runProcess(String pathname, String mode, String target) {
        String[] args = new String[]{pathname, mode, target};
        ProcessBuilder pb = new ProcessBuilder(args);
        try {
            pb.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the installed package's versionCode, or 0 with a Logger error entry if the lookup
     * throws.
     */
    public static int getVersionCode(Context context) {
        int versionCode;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            versionCode = 0;
            Logger.logError("VersionInfo", "Exception " + e);
        }
        return versionCode;
    }

    /**
     * Returns the installed version name, or an empty string when it is null or empty; on an
     * exception it logs and returns the initial empty string.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if ((versionName == null) || (versionName.length() <= 0)) {
                return "";
            }
        } catch (Exception e) {
            Logger.logError("VersionInfo", "Exception " + e.getMessage());
        }
        return versionName;
    }

    /**
     * Builds an HTML fragment whose parts are separated by line breaks: the build fingerprint, a
     * network label, the version from getVersionNameWithDefault and two fixed build strings, each
     * after a Chinese label.
     */
    public static String buildDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n<br/><hr/><br/>");
        sb.append(Build.FINGERPRINT);
        sb.append("\r\n<br/>网络类型:");

        // getNetworkType only returns these four codes, so exactly one label is appended.
        switch (getNetworkType(context)) {
            case NET_TYPE_UNKNOWN:
                sb.append("无");
                break;
            case NET_TYPE_WIFI:
                sb.append("WIFI");
                break;
            case NET_TYPE_WAP:
                sb.append("WAP");
                break;
            case NET_TYPE_CNNET:
                sb.append("CNNET");
                break;
        }

        sb.append("\r\n<br/>考试通版本:");
        sb.append(getVersionNameWithDefault(context));
        sb.append(" build:");
        sb.append("2024-12-07");
        sb.append("\r\n<br/>编译日期:");
        sb.append("2024-12-07");
        return sb.toString();
    }

    /**
     * Maps the active network to a NET_TYPE code. Wi-Fi gives WIFI. Mobile gives CNNET when its
     * extra info equals NET_TYPE_CNNET_STRING ignoring case, WAP for any other non-empty extra
     * info and UNKNOWN when it is empty. Any other type, a missing manager or no active network
     * gives UNKNOWN (0).
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 0;
        }

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
            return 0;
        }

        int networkType;

        switch (activeNetInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                networkType = NET_TYPE_WIFI;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                String extraInfo = activeNetInfo.getExtraInfo();
                if (TextUtils.isEmpty(extraInfo)) {
                    networkType = NET_TYPE_UNKNOWN;
                } else {
                    // Lower-casing with Locale.US keeps the comparison independent of the device
                    // locale, so an upper-case value still matches the lower-case constant.
                    networkType = extraInfo.toLowerCase(Locale.US).equals(NET_TYPE_CNNET_STRING) ? NET_TYPE_CNNET : NET_TYPE_WAP;
                }
                break;
            default:
                networkType = NET_TYPE_UNKNOWN;
                break;
        }
        return networkType;
    }

    /**
     * "window" is the value of Context.WINDOW_SERVICE; the default display's size is read into a
     * Point, and y is the height in pixels.
     */
    public static int getScreenHeight(Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService(
                "window")).getDefaultDisplay().getSize(point);

        return point.y;
    }

    /**
     * Same lookup as getScreenHeight, returning x, the width in pixels.
     */
    public static int getScreenWidth(Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService(
                "window")).getDefaultDisplay().getSize(point);

        return point.x;
    }

    /**
     * Returns null if the resource cannot be loaded; otherwise the drawable is tinted with the
     * resolved color before it is returned.
     */
    public static Drawable getTintedDrawable(Context context, int res, int colorRes) {
        Drawable icon = ContextCompat.getDrawable(context, res);

        if (icon != null) {
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        }
        return icon;
    }

    /**
     * Loads res through VectorDrawableCompat and tints it; returns null for a null context or when
     * create returns null.
     */
    public static Drawable getTintedVectorDrawable(Context context, int res, int colorRes) {
        if (context == null) {
            return null;
        }
        VectorDrawableCompat icon = VectorDrawableCompat.create(context.getResources(), res, null);
        if (icon != null) {
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        }
        return icon;
    }

    /**
     * A null context, a null PackageInfo or a NameNotFoundException all give the fixed version
     * string; otherwise versionName is returned as is.
     */
    public static String getVersionNameWithDefault(Context context) {
        if (context == null) {
            return "1.4.8.210529";
        }

        try {
            PackageInfo packageInfo
                    = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                return "1.4.8.210529";
            }
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "1.4.8.210529";
    }

    /**
     * Starts the system installer for the APK at path. When the unknown-sources setting reads 0,
     * it first opens the application settings screen, but it does not wait there and goes on to
     * launch the installer. A missing file ends the method silently after that settings step.
     */
    public static void installApk(Activity activity, String path) {
        if (Settings.Secure.getInt(activity.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0) {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
            activity.startActivityForResult(settingsIntent, 0);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        // Makes the parent folder and the file readable by other users through chmod; these run as
        // child processes that are not awaited.
        runProcess("chmod", "705", file.getParentFile().getPath());
        runProcess("chmod", "604", file.getPath());

        Uri uriForFile;
        // From Android 7 the APK is passed as a FileProvider content URI with a read grant, since
        // file URIs may not leave the app there; older versions use a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uriForFile = FileProvider.getUriForFile(activity,
                    "com.garvavia.edu.lltexam.fileprovider",
                    file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uriForFile = Uri.fromFile(file);
        }

        intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        activity.startActivity(intent);
        Logger.logInfo("LLTUtils", "Install apk end");
    }

    public static boolean isValidEmail(String email) {
        return Pattern.compile("^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$").matcher(email).matches();
    }

    /**
     * The inverse of dpToPx, rounding half up: 28 px at density 2.75 gives 10.18 + 0.5, truncated
     * to 10 dp. Unlike dpToPx, a null context is not replaced.
     */
    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sends content as plain text through a chooser titled title, and the subject extra is a fixed
     * string. NEW_TASK lets a non-Activity context start it.
     */
    private static void shareText(String title, String content, Context context) {
        Intent textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("text/plain");
        textIntent.putExtra(Intent.EXTRA_SUBJECT, "星河");
        textIntent.putExtra(Intent.EXTRA_TEXT, content);
        textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(textIntent, title));
    }

    /**
     * Needs a non-null context; showError below skips the toast when the context is null.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows only the tinted icon as a short toast.
     */
    public static void showIconToast(Context context, int res, int colorRes) {
        ImageView icon = new ImageView(context);
        // getTintedDrawable may return null, which leaves the ImageView empty.
        icon.setImageDrawable(getTintedDrawable(context, res, colorRes));
        Toast toast = new Toast(context);
        toast.setView(icon);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * A null activity is ignored; when no app handles the URI, the ActivityNotFoundException from
     * startActivity reaches the caller.
     */
    public static void openUrl(Activity activity, String url) {
        if (activity == null)
            return;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    public static void shareImage(String title, String content, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shareText(title, content, context);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfos.isEmpty()) {
            return;
        }
        List<Intent> targetedShareIntents = new ArrayList<>();
        boolean imageWritten = false;
        // imageWritten makes the PNG be rendered and written at most once per call, even when
        // several matching targets resolve.
        for (ResolveInfo resInfo : resolveInfos) {
            Intent targetIntent = new Intent(Intent.ACTION_SEND);
            targetIntent.setType("image/*");
            ActivityInfo activityInfo = resInfo.activityInfo;

            targetIntent.putExtra(Intent.EXTRA_SUBJECT, "考试通分享");
            targetIntent.putExtra(Intent.EXTRA_TEXT, content);
            targetIntent.addCategory(Intent.CATEGORY_DEFAULT);
            targetIntent.setPackage(activityInfo.packageName);
            targetIntent.setClassName(activityInfo.packageName, activityInfo.name);
            Log.i("LLTUtils", "activityInfo name=" + activityInfo.packageName);

            // Only these two package names get the rendered text image attached as a stream. The
            // URI is attached even if writing the file failed; from Android 7 it goes through the
            // file provider, since a file URI may not leave the app.
            if (activityInfo.packageName.contains("com.tencent.mobileqq") ||
                    activityInfo.packageName.contains("com.alibaba.android.rimet")) {
                String imgPath = ResourceManager.getInstance().computeDataDir() + "garvavia.png";
                if (!imageWritten) {
                    // The image holds the title, the content and a fixed footer, separated by
                    // blank lines and drawn at a text size of 24.
                    Bitmap bitmap = textToBitmap(title + "\n\n" + content + "\n\n星河工作室:\n XINGHE.EXAMPLE", 24);
                    if (bitmap != null) {
                        try (OutputStream outputStream = new FileOutputStream(new File(imgPath))) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            imageWritten = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    targetIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                            "com.garvavia.edu.lltexam.fileprovider", new File(imgPath)));
                    targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    targetIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
                }
            }
            CharSequence label = resInfo.loadLabel(packageManager);
            Intent labeledIntent = new LabeledIntent(targetIntent,
                    activityInfo.packageName,
                    label, resInfo.icon);
            // Inserting at index 0 reverses the resolved order: for targets A, B, C the list
            // becomes C, B, A.
            targetedShareIntents.add(0, labeledIntent);
        }

        // The first entry becomes the chooser's main intent and the rest go in as initial intents,
        // so with C, B, A the chooser wraps C and adds B and A; the list is non-empty because
        // resolveInfos was checked above.
        Intent chooserIntent
                = Intent.createChooser(targetedShareIntents.remove(0),
                title);
        if (chooserIntent == null) {
            return;
        }

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[0]));

        // If no activity handles the chooser, a short Chinese toast is shown instead.
        try {
            context.startActivity(chooserIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "没有找到可供分享的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Codes returned by getNetworkType and switched on in buildDeviceInfo; 0 is also the result
     * when no network information is available.
     */
    private static final int NET_TYPE_UNKNOWN = 0;
    private static final int NET_TYPE_WIFI = 1;
    private static final int NET_TYPE_WAP = 2;
    private static final int NET_TYPE_CNNET = 3;
    private static final String NET_TYPE_CNNET_STRING = "cmnet";
}
