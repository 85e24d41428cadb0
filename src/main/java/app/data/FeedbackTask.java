/*
 * Sends user feedback as a form-encoded POST in the background and reports the outcome on the UI.
 * onPreExecute shows a non-cancelable progress dialog. doInBackground runs sendInBackground and
 * sendFeedback off the main thread. onPostExecute then passes the Boolean through handleResult to
 * onFeedbackResult, which dismisses that dialog, shows a toast and notifies the optional listener.
 * Only the title, email and content given to the constructor are sent; the string parameters are
 * passed along but never read.
 */
package app.data;

import android.app.Activity;
import android.app.Dialog;

import com.garvavia.edu.lltexam.utils.CoroutinesAsyncTask;
import com.garvavia.edu.lltexam.utils.DialogHelper;
import com.garvavia.edu.lltexam.utils.DisplayUtils;
import com.garvavia.edu.lltexam.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * 发送反馈
 *
 */
public class FeedbackTask extends CoroutinesAsyncTask {

    /**
     * Created in showProgress before the request and dismissed in onFeedbackResult, so the result
     * handler relies on onPreExecute having run first.
     */
    private Dialog progressDialog;

    public interface FeedbackListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * May be null; the result handler checks it before each call.
     */
    private final FeedbackListener listener;

    private final Activity activity;

    private final String title;
    private final String email;
    private final String content;


    public FeedbackTask(Activity activity, FeedbackListener listener, String title, String email, String content) {
        super("SendFeedbackTask");
        this.activity = activity;
        this.listener = listener;

        this.title = title;
        this.email = email;
        this.content = content;
    }

    
    /**
     * 
     * @param params @return Boolean 返回类型
     */
    public Boolean sendFeedback(String... params) {
        // Every failure ends in the catch below and yields false instead of propagating, including
        // a null field that makes URLEncoder.encode throw.
        try {
            URL requestUrl =
                    new URL("http://feedback.example/index.php");

            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");           

            // Each user field is URL-encoded as UTF-8 so characters such as & or = inside it
            // cannot split the form; the remaining fields are fixed values sent as they are.
            String query = "title=" + URLEncoder.encode(title, "utf-8")
                    + "&email=" + URLEncoder.encode(email, "utf-8")
                    + "&content=" + URLEncoder.encode(content, "utf-8")
                    + "&referrer=&submit=submit" + "&x=58" + "&y=22";
            byte[] data = query.getBytes("UTF-8");

            // The length comes from the encoded bytes, not the string, because multi-byte UTF-8
            // characters make the two counts differ.
            urlConnection.setRequestProperty("Content-length", "" + data.length);
            urlConnection
                    .setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");

            urlConnection.setRequestProperty("Charset", "UTF-8");

            OutputStream outStream = urlConnection.getOutputStream();
            outStream.write(data);
            outStream.close();

            // Only status 200 can lead to success; any other status returns false without reading
            // the body.
            if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {

                StringBuilder buffer = new StringBuilder();

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String str;
                while (null != (str = in.readLine())) {
                    buffer.append(str)
                          .append("\n");
                }
                in.close();

                Logger.logVerbose("email", buffer.toString());
                // A 200 status alone is not taken as success: the reply body must also contain
                // this fixed marker text.
                return buffer.toString().contains("已发送到");
            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    
    /**
     * 
     * @param params @return Boolean 返回类型
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // Copies the untyped array into a String[]; an element that is not a String would throw
        // ArrayStoreException here.
        return sendInBackground(Arrays.copyOf(params, params.length, String[].class));
    }

    
    /**
     * 
     * @param result 参数
     */
    @Override
    protected void onPostExecute(Object result) {
        handleResult((Boolean) result);
    }

    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        showProgress();
    }


    /**
     * 真正执行的工作在这里
     */
    protected Boolean sendInBackground(String... params) {
        return sendFeedback(params);
    }


    /**
     * 处理发送结果并提示用户
     *
     * @param result 结果
     */
    public void onFeedbackResult(Boolean result) {
        progressDialog.dismiss();

        // true gives the success toast and then onSuccess; false gives the network-error toast and
        // then onFailure.
        if(result) {
            DisplayUtils.showToast(activity, "你的反馈内容已发送成功，感谢您的关注！");

            if(listener != null) {
                listener.onSuccess();
            }

        } else {
            DisplayUtils.showToast(activity, "发送失败，请检查网络设置！");

            if(listener != null) {
                listener.onFailure();
            }
        }

    }

    public void showProgress() {
        progressDialog = DialogHelper.createProgressDialog(activity, "正在发送", false, false);
        progressDialog.show();
    }

    /**
     * 根据发送的结果显示结果
     * 
     * @param result 参数
     */
    protected void handleResult(Boolean result) {
        // The base post-execute step runs before the dialog is dismissed and the user is told the
        // result.
        super.onPostExecute(result);

        onFeedbackResult(result);
    }
}
