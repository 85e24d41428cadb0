// Stand-in for the ando file library's selector (file.selector), which no registry serves: a file
// picker over Android's own document picker (ACTION_OPEN_DOCUMENT), with the members the app calls.
package ando.file.selector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import ando.file.core.FileGlobal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSelector {
    private final Builder options;

    private FileSelector(Builder options) {
        this.options = options;
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private int requestCode;
        private String typeMismatchTip;
        private int maxCount = Integer.MAX_VALUE;
        private String maxCountTip;
        private int minCount = 1;
        private String minCountTip;
        private int overLimitStrategy;
        private String[] mimeTypes = {"*/*"};
        private FileSelectCallBack callback;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /** 请求码 */
        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /** 类型不符时的提示 */
        public Builder setTypeMismatchTip(String tip) {
            this.typeMismatchTip = tip;
            return this;
        }

        /** 最多选几个 */
        public Builder setMaxCount(int maxCount, String tip) {
            this.maxCount = maxCount;
            this.maxCountTip = tip;
            return this;
        }

        /** 至少选几个 */
        public Builder setMinCount(int minCount, String tip) {
            this.minCount = minCount;
            this.minCountTip = tip;
            return this;
        }

        /** 超出数量时：OVER_LIMIT_EXCEPT_ALL 报错，其他值只取前面的 */
        public Builder setOverLimitStrategy(int strategy) {
            this.overLimitStrategy = strategy;
            return this;
        }

        /** 可选的文件类型 */
        public Builder setMimeTypes(String... mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        public Builder callback(FileSelectCallBack callback) {
            this.callback = callback;
            return this;
        }

        /** 打开系统的文件选择界面 */
        public FileSelector choose() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
            activity.startActivityForResult(intent, requestCode);
            return new FileSelector(this);
        }
    }

    /**
     * 处理选择界面返回的结果
     */
    public void obtainResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != options.requestCode) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int n = 0; n < clipData.getItemCount(); n++) {
                    uris.add(clipData.getItemAt(n).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }

        if (uris.size() < options.minCount) {
            options.callback.onError(new IllegalStateException(options.minCountTip));
            return;
        }
        if (uris.size() > options.maxCount) {
            if (options.overLimitStrategy == FileGlobal.OVER_LIMIT_EXCEPT_ALL) {
                options.callback.onError(new IllegalStateException(options.maxCountTip));
                return;
            }
            uris = uris.subList(0, options.maxCount);
        }

        List<FileSelectResult> results = new ArrayList<>();
        List<String> allowed = Arrays.asList(options.mimeTypes);
        for (Uri uri : uris) {
            String type = options.activity.getContentResolver().getType(uri);
            if (type != null && !allowed.contains("*/*") && !allowed.contains(type)) {
                options.callback.onError(new IllegalStateException(options.typeMismatchTip));
                return;
            }
            results.add(new FileSelectResult(uri, type));
        }
        options.callback.onSuccess(results);
    }
}
