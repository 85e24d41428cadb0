/*
 * Base activity that inflates the layout a subclass names, lets it set up its views, and wraps
 * runtime permission requests in a callback. requestPermission calls back at once when the
 * permission is held or no request was sent; otherwise it parks the callback until
 * onRequestPermissionsResult answers it. Only one callback is parked at a time, so a second
 * request overwrites the first.
 */
package com.garvavia.edu.lltexam.base;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.garvavia.edu.lltexam.utils.PermissionHelper;

/**
 * 界面基类：设置布局、初始化视图和申请权限
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Request code that marks results as belonging to requestPermission.
     */
    private static final int REQUEST_PERMISSION = 1000;

    public interface PermissionCallback {
        void onGranted();

        /**
         * @return false 时由基类提示缺少权限
         */
        boolean onDenied();
    }

    private PermissionCallback permissionCallback;

    protected abstract int getLayoutId();

    protected abstract void initViews(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so initViews can find its views.
        setContentView(getLayoutId());
        initViews(savedInstanceState);
    }

    protected void requestPermission(String permission, PermissionCallback callback) {
        PermissionHelper helper = new PermissionHelper(this);
        if (helper.hasPermission(permission)) {
            callback.onGranted();
            return;
        }

        // Stored before the request, since the answer arrives later in onRequestPermissionsResult.
        permissionCallback = callback;
        // 没有发出申请时（已显示过设置提示）直接按拒绝处理
        if (!helper.requestPermission(permission, REQUEST_PERMISSION)) {
            permissionCallback = null;
            callback.onDenied();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = permissionCallback;
        if (requestCode != REQUEST_PERMISSION || callback == null) {
            return;
        }

        // Cleared before calling back, so a callback can start a new request; a result with no
        // grants, as when the request is cancelled, counts as denied.
        permissionCallback = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else if (!callback.onDenied()) {
            PermissionHelper.showMissingPermissionDialog(this);
        }
    }
}
