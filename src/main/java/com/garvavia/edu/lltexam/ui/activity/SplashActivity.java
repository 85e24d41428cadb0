package com.garvavia.edu.lltexam.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;
import com.kwad.sdk.api.SdkConfig;
import com.garvavia.edu.lltexam.R;
import com.garvavia.edu.lltexam.app.ExamApplication;
import com.garvavia.edu.lltexam.base.BaseActivity;
import com.garvavia.edu.lltexam.utils.DisplayUtils;
import com.garvavia.edu.lltexam.utils.Logger;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.Calendar;
import java.util.Locale;

import app.data.ExamSettings2;
import app.data.ResourceManager;
import app.data.UpdateChecker;

import executor.AppExecutors;

import textmodel.TermsDialog;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "LLTSplashActivity";

    /**
     * Holds the GDT splash created in showGdtAd, which fetches it and shows it in the holder's
     * container.
     */
    private SplashAD splashAd;
    /**
     * Set when the splash ad is shown; startMainActivity keeps the splash for one second from it.
     */
    private long startTime = 0;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. CSJ
     * callbacks queue the GDT fallback through it, and onSplashAdLoad clears its queue.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onAdFinished and by the close button, and reset to false by showSplashAd.
     * waitAndStartMain polls it from a background thread and opens the main screen once it is
     * true.
     */
    private boolean adFinished = false;

    TextView versionText;
    TextView copyrightText;
    Button btnClose;
    ViewGroup splashHolder;

    /**
     * Puts a loaded KS splash view into the baidu_splash container inside splash_holder. Click,
     * show end, show error and skip all end the ad wait through onAdFinished; show start and the
     * download-dialog events only log.
     */
    private void showKsSplash(final KsSplashScreenAd splashScreenAd) {
        View view = splashScreenAd.getView(this, new KsSplashScreenAd.SplashScreenAdInteractionListener() {
            @Override
            public void onAdClicked() {
                Logger.logError(TAG, "KS onAdClicked");
                onAdFinished();
            }

            @Override
            public void onAdShowEnd() {
                Logger.logError(TAG, "KS onAdShowEnd");
                onAdFinished();
            }

            @Override
            public void onAdShowError(int code, String extra) {
                Logger.logError(TAG, "KS onAdShowError onAdShowError " + code + " extra " + extra);
                onAdFinished();
            }

            @Override
            public void onAdShowStart() {
                Logger.logError(TAG, "KS onAdShowStart");
            }

            @Override
            public void onDownloadTipsDialogCancel() {
                Logger.logError(TAG, "KS onDownloadTipsDialogCancel");
            }

            @Override
            public void onDownloadTipsDialogDismiss() {
                Logger.logError(TAG, "KS onDownloadTipsDialogDismiss");
            }

            @Override
            public void onDownloadTipsDialogShow() {
                Logger.logError(TAG, "KS onDownloadTipsDialogShow");
            }

            @Override
            public void onSkippedAd() {
                Logger.logError(TAG, "KS onSkippedAd");
                onAdFinished();
            }

        });
        ViewGroup mainViewLay = findViewById(R.id.splash_holder);
        // With no holder there is nowhere to show the ad, so the main screen opens at once instead
        // of waiting for an ad callback.
        if (mainViewLay == null) {
            startMainActivity();
            return;
        }
        mainViewLay.setVisibility(View.VISIBLE);
        final ViewGroup containerViewLay = mainViewLay.findViewById(R.id.baidu_splash);
        // Clearing the container first leaves the ad view as its only child.
        containerViewLay.removeAllViews();
        containerViewLay.addView(view);
    }

    /**
     * First step of the permission chain that leads to the ad. Before Android M no runtime
     * permissions are requested, and the CSJ ad is shown directly, skipping KS.
     */
    private void checkAdPermission() {
        Logger.logError(TAG, "checkAdPermission");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showCsjAd();
            return;
        }

        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionCallback() {
            @Override
            public void onGranted() {
                Logger.logError(TAG, "SplashActivity:onGranted ACCESS_FINE_LOCATION");
                checkStoragePermission();
            }

            @Override
            public boolean onDenied() {
                Logger.logError(TAG, "SplashActivity:onDenied ACCESS_FINE_LOCATION");
                // A denial at any step stops the chain but still goes on to the ad, through
                // onPermissionDenied.
                onPermissionDenied();
                return false;
            }
        });
    }

    /**
     * Last step of the chain. Granting and denying both end in prepareMainUi followed by showKsAd.
     */
    private void checkPhoneStatePermission() {
        Logger.logError(TAG, "SplashActivity:checkPhoneStatePermission ");
        requestPermission(Manifest.permission.READ_PHONE_STATE, new PermissionCallback() {
            @Override
            public void onGranted() {
                Logger.logError(TAG, "SplashActivity:onGranted READ_PHONE_STATE");
                prepareMainUi();
                showKsAd();
            }

            @Override
            public boolean onDenied() {
                Logger.logError(TAG, "SplashActivity:onDenied READ_PHONE_STATE");
                onPermissionDenied();
                return false;
            }
        });
    }

    private void checkStoragePermission() {
        Logger.logError(TAG, "SplashActivity:checkStoragePermission ");
        // From Android Q on, storage permission is not requested and the chain goes straight to
        // phone state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPhoneStatePermission();
            return;
        }
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
            @Override
            public void onGranted() {
                Logger.logError(TAG, "SplashActivity:onGranted WRITE_EXTERNAL_STORAGE");
                checkPhoneStatePermission();
            }

            @Override
            public boolean onDenied() {
                Logger.logError(TAG, "SplashActivity:onDenied WRITE_EXTERNAL_STORAGE");
                onPermissionDenied();
                return false;
            }
        });
    }

    /**
     * Called every time showKsAd runs, so the KS SDK is initialized before each load request.
     */
    private static void initKsSdk(Context context) {
        KsAdSDK.init(context, new SdkConfig.Builder()
                .appId("YOUR_KS_APP_ID")
                .appName("考试通")
                .showNotification(true)
                .debug(false)
                .build());
    }

    /**
     * Opens ExamClientActivity and finishes the splash, keeping the splash for at least one second
     * from startTime. Example: startTime 10000 and now 10300 give delay 300, so the calling thread
     * sleeps 700 ms. Both onAdFinished and waitAndStartMain can post this method.
     */
    private void startMainActivity() {
        Logger.logError(TAG, "initMainUI");

        long curTime = System.currentTimeMillis();

        long delay = curTime - startTime;
        if (delay < 1000) {
            try {
                Thread.sleep(1000 - delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Once an earlier call has called finish(), a later posted call returns here instead of
        // opening a second main screen.
        if (isFinishing()) {
            return;
        }

        startActivity(new Intent(SplashActivity.this, ExamClientActivity.class));

        finish();

        // The slide-left animation is set right after startActivity and finish so that it applies
        // to this transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void loadResource() {
        Logger.logError(TAG, "initResource");
        prepareMainUi();
    }

    /**
     * Runs on a background thread started by prepareMainUi. It loads settings and reloads resource
     * data, then checks adFinished once a second, so the main screen opens up to about a second
     * after the ad ends. startMainActivity is posted back to the main thread because it touches
     * the activity.
     */
    private void waitAndStartMain() {
        ExamSettings2.getInstance().load();
        ResourceManager.getInstance().reloadData();

        Logger.logError(TAG, "prepareMainUi resource loaded");

        while (!adFinished) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        AppExecutors.getInstance().runOnMainThread(this::startMainActivity);
    }

    /**
     * Handler for the close button. It only sets the flag that waitAndStartMain polls, and does
     * nothing when splash_holder was not found.
     */
    private void onSplashClick(final View view) {
        if (splashHolder == null)
            return;

        adFinished = true;
    }

    /**
     * Ends the ad wait. If resources are already initialized it posts startMainActivity itself;
     * otherwise the background loader sees the flag and opens the main screen once loading is
     * done.
     */
    private void onAdFinished() {
        Logger.logError(TAG, "notifyAdFinished");

        adFinished = true;

        if (ResourceManager.getInstance().isInitialized()) {
            AppExecutors.getInstance().runOnMainThread(this::startMainActivity);
        } else {
            Logger.logError(TAG, "notifyAdFinished resource not load");
        }
    }

    /**
     * A denied permission still continues the ad flow, with the same two steps as a granted
     * phone-state permission.
     */
    private void onPermissionDenied() {
        Logger.logError(TAG, "SplashActivity:onPermissionDenied ");

        prepareMainUi();
        showKsAd();
    }

    private void onTermsAccepted(Bundle savedInstanceState) {
        showSplashAd();
    }

    /**
     * Starts the background loader only while ResourceManager is not yet initialized. When it is
     * already initialized nothing starts here, and onAdFinished is what opens the main screen.
     */
    private void prepareMainUi() {
        Logger.logError(TAG, "prepareMainUi");

        if (ResourceManager.getInstance().isInitialized()) {
            return;
        }

        AppExecutors.getInstance().runInBackground(this::waitAndStartMain);
    }

    /**
     * Returns true only when the stored launchTimes count is above 3; otherwise it stores the
     * count plus one and returns false. Trace: count 3 is stored as 4 and gives false; on the next
     * call 4 > 3 gives true. From then on the count no longer grows and an ad is tried on every
     * call.
     */
    private boolean shouldShowAd() {
        long lauchTimes = ExamSettings2.getInstance().getLongPref("launchTimes", 0);
        if (lauchTimes > 3) {
            return true;
        }
        ExamSettings2.getInstance().putLongPref("launchTimes", lauchTimes + 1);
        return false;
    }


    private void showCsjAd() {
        Logger.logError(TAG, "showCSJ");

        //step1:初始化sdk
        TTAdConfig config = new TTAdConfig.Builder().appId("YOUR_CSJ_APP_ID")
                .useTextureView(false)
                .appName(getString(R.string.app_name))
                .titleBarTheme(1)
                .allowShowNotify(true) //是否允许sdk展示通知栏通知
                .debug(false)
                .directDownloadNetworkType(4)
                .supportMultiProcess(false)
                .build();

        //初始化sdk
        TTAdSdk.init(this, config);
        final TTAdManager ttAdManager = TTAdSdk.getAdManager();
        // A start failure ends the ad wait. Success only logs, and the splash request below goes
        // on either way.
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void fail(int code, String msg) {
                Logger.logError(TAG, "start fail: " + code + "," + msg);
                onAdFinished();
            }

            @Override
            public void success() {
                Logger.logError(TAG, "start success");
            }
        });

        //step2:创建TTAdNative对象
        TTAdNative ttAdNative = ttAdManager.createAdNative(SplashActivity.this);

        int w = DisplayUtils.getScreenWidth(SplashActivity.this);
        // The ad image is requested at full screen width and 70% of screen height; a 1080 x 2400
        // screen gives 1080 x 1680.
        int h = DisplayUtils.getScreenHeight(SplashActivity.this) * 7 / 10;
        DisplayUtils.pxToDp(SplashActivity.this, w);
        DisplayUtils.pxToDp(SplashActivity.this, h);

        //step3:创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_SPLASH_CODE_ID") //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setImageAcceptedSize(w, h)
                .build();
        //step4:请求广告，对请求回调的广告作渲染处理
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Logger.logError(TAG, "showCSJ onError i=" + code + " s=" + message);
                // Error and timeout both fall back to GDT. The fallback is posted through the
                // handler so that it runs on the main thread, where showGdtAd touches views.
                handler.post(this::showGdtFromError);
            }


            @Override
            public void onTimeout() {
                Logger.logError(TAG, "showCSJ onTimeout ");
                handler.post(this::showGdtFromTimeout);
            }

            private void showGdtFromError() {
                showGdtAd();
            }

            private void showGdtFromTimeout() {
                showGdtAd();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Logger.logError(TAG, "onSplashAdLoad ad=" + ad);
                // Drops every post still pending on the handler, including a GDT fallback queued
                // by onError or onTimeout, before this ad is shown.
                handler.removeCallbacksAndMessages(null);

                // A null ad or a missing holder ends the ad wait, so the loader goes on to the main
                // screen.
                if (ad == null) {
                    onAdFinished();
                    return;
                }
                //获取SplashView
                final ViewGroup mainView = findViewById(R.id.splash_holder);
                if (mainView == null) {
                    onAdFinished();
                    return;
                }
                mainView.setVisibility(View.VISIBLE);

                View splashView = ad.getSplashView();
                ViewGroup containerView = mainView.findViewById(R.id.baidu_splash);
                containerView.removeAllViews();
                //把SplashView 添加到ViewGroup中
                containerView.addView(splashView);

                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Logger.logError(TAG, "onAdClicked");
                        handler.post(this::onClickDone);
                    }

                    private void onClickDone() {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Logger.logError(TAG, "onAdShow");
                    }

                    // Skip and time-over end the ad wait. Click and show only log or post an empty
                    // step.
                    @Override
                    public void onAdSkip() {
                        Logger.logError(TAG, "onAdSkip");
                        onAdFinished();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Logger.logError(TAG, "onAdTimeOver");
                        onAdFinished();
                    }
                });
            }
        });
    }

    /**
     * Shows the GDT splash in baidu_splash, with btn_close passed to the SDK and made visible.
     * Dismissal and no-ad both end the wait on the main thread.
     */
    private void showGdtAd() {
        Logger.logError(TAG, "showGDT");

        final ViewGroup mainViewLay = findViewById(R.id.splash_holder);
        mainViewLay.setVisibility(View.VISIBLE);
        final Button btnClose = mainViewLay.findViewById(R.id.btn_close);
        btnClose.setVisibility(View.VISIBLE);

        final ViewGroup containerViewLay = mainViewLay.findViewById(R.id.baidu_splash);

        View logoViewLay = findViewById(R.id.garvavia_splash);
        if (logoViewLay != null) {
            ViewGroup.LayoutParams lp = logoViewLay.getLayoutParams();
            if (lp != null) {
                Logger.logError(TAG, " height=" + lp.height);
                // Caps the garvavia_splash logo at one eighth of screen height when its laid-out
                // height is larger; a 2400 px screen gives 300 px. A view not yet laid out reports
                // height 0 and is left as it is.
                int maxHeight = DisplayUtils.getScreenHeight(this) / 8;
                if (logoViewLay.getHeight() > maxHeight) {
                    lp.height = maxHeight;
                    logoViewLay.setLayoutParams(lp);
                }
            }
        }
        splashAd = new SplashAD(this, btnClose, "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", new SplashADListener() {
            public void onADClicked() {
                Logger.logError(TAG, "onADClicked");
            }

            public void onADDismissed() {
                Logger.logError(TAG, "onADDismissed");
                AppExecutors.getInstance().runOnMainThread(this::finishAd);
            }

            private void finishAd() {
                onAdFinished();
            }

            public void onADExposure() {
            }

            // Shows the close button once the ad is on screen. The handler post keeps the view
            // change on the main thread.
            public void onADPresent() {
                Logger.logError(TAG, "onADPresent");
                if (handler != null) {
                    handler.post(this::showButton);
                }
            }

            private void showButton() {
                btnClose.setVisibility(View.VISIBLE);
            }

            public void onADLoaded(long expireTimestamp) {
            }

            public void onADTick(long millisUntilFinished) {
                Logger.logError(TAG, "onADTick " + millisUntilFinished);
            }

            public void onNoAD(AdError error) {
                Logger.logError(TAG, "onNoAD");
                AppExecutors.getInstance().runOnMainThread(this::finishAfterNoAd);
            }

            private void finishAfterNoAd() {
                onAdFinished();
            }

        }, 0);
        splashAd.fetchAndShowIn(containerViewLay);
    }

    /**
     * Hides the close button, initializes KS and requests a splash for the scene. An error or a
     * null ad falls back to CSJ; otherwise the ad is shown through showKsSplash.
     */
    private void showKsAd() {
        Logger.logError(TAG, "showKS");
        btnClose.setVisibility(View.GONE);

        initKsSdk(this);
        KsScene scene = new KsScene.Builder(5604000004L)
                .build();
        KsAdSDK.getLoadManager().loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
            @Override
            public void onError(int code, String msg) {
                Logger.logError(TAG, "KS onError code=" + code + ",msg=" + msg);
                showCsjAd();
            }

            @Override
            public void onRequestResult(int n) {
                Logger.logError(TAG, "KS onRequestResult=" + n);
            }

            @Override
            public void onSplashScreenAdLoad(KsSplashScreenAd splashScreenAd) {
                Logger.logError(TAG, "Ks onSplashScreenAdLoad splashScreenAd=" + splashScreenAd);
                if (splashScreenAd == null) {
                    showCsjAd();
                    return;
                }
                showKsSplash(splashScreenAd);
            }
        });
    }

    /**
     * Entry point after the terms are accepted. startTime and adFinished are reset before loading
     * starts, so the one-second minimum and the wait loop both count from this call.
     */
    private void showSplashAd() {
        Logger.logError(TAG, "SplashActivity:showSplashAd begin");
        startTime = System.currentTimeMillis();

        adFinished = false;
        loadResource();

        UpdateChecker.appVersion = DisplayUtils.getVersionName(this);

        Calendar calendar = Calendar.getInstance();
        String copyright = ExamApplication.getInstance().getString(R.string.fmt_copy_right);
        // The fmt_copy_right format string is filled with the current year.
        copyrightText.setText(String.format(Locale.getDefault(), copyright, calendar.get(Calendar.YEAR)));

        if (versionText != null) {
            versionText.setText(UpdateChecker.appVersion);
        }

        if (splashHolder != null) {
            splashHolder.setVisibility(View.VISIBLE);
        }

        btnClose.setVisibility(View.GONE);
        btnClose.setOnClickListener(this::onSplashClick);

        // With no ad, the wait ends at once. The main screen then opens now or as soon as the
        // background loader has finished.
        if (!shouldShowAd()) {
            onAdFinished();
        }
        else {
            checkAdPermission();
        }
    }

    /**
     * Builds the terms dialog, adding each line of terms_of_service_array. Agreeing starts
     * showSplashAd; cancelling finishes the activity without opening the main screen.
     */
    private void showTermsDialog(final Bundle savedInstanceState) {
        final TermsDialog fensiDialog = new TermsDialog(this, "http://terms.example/termsofservice.html", "http://terms.example/privacypolicies.html");
        final String []arr = ExamApplication.getInstance().getResources().getStringArray(R.array.terms_of_service_array);
        for (String s : arr) {
            fensiDialog.addText(s);
        }

        fensiDialog.setListener(new TermsDialog.TermsDialogListener() {
            @Override
            public void onAgree(boolean isFirst) {
                onTermsAccepted(savedInstanceState);
            }

            @Override
            public void onCancel() {
                finish();
            }
        });

        fensiDialog.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.splash;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        btnClose = findViewById(R.id.btn_close);
        splashHolder = findViewById(R.id.splash_holder);
        versionText = findViewById(R.id.TextViewVer);
        copyrightText = findViewById(R.id.tv_copy_right);

        showTermsDialog(savedInstanceState);
    }
}
