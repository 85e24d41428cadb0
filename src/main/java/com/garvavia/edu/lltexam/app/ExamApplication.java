/*
 * Application subclass that publishes itself through a static getter and owns process-wide
 * services. onCreate installs a crash handler that hands the stack trace to CrashActivity, starts
 * tracking the resumed activity, and starts text-to-speech asynchronously; all speech calls share
 * that one engine. The dictation database and the repository on top of it are created lazily on
 * first request under the instance lock, so each exists once.
 */
package com.garvavia.edu.lltexam.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.speech.tts.TextToSpeech;

import androidx.room.Room;

import com.garvavia.edu.lltexam.ui.activity.CrashActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.dao.DictationDatabase;
import app.data.ExamSettings2;
import p0.ExamRepository;

/**
 * 应用入口：全局实例、语音朗读、听写数据库和崩溃报告
 */
public class ExamApplication extends Application {
    /**
     * Set in onCreate; null until the platform creates the application.
     */
    private static ExamApplication instance;

    private TextToSpeech tts;
    /**
     * Written by the TTS init callback; stays false if the engine fails to start.
     */
    private boolean ttsReady = false;
    private Activity topActivity;
    private DictationDatabase database;
    private ExamRepository repository;

    public static ExamApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Covers uncaught exceptions on every thread, including the main one.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> showCrashReport(throwable));
        registerActivityLifecycleCallbacks(new TopActivityTracker());

        // Construction returns before the engine is ready; the listener runs later, and only a
        // successful status enables speech and applies the saved rate.
        tts = new TextToSpeech(this, status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (ttsReady) {
                applyPreferredSpeechRate();
            }
        });
    }

    /**
     * 在独立进程中打开崩溃报告界面，然后结束本进程
     */
    private void showCrashReport(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The full stack trace is written into a string so it can travel as an intent extra.
        throwable.printStackTrace(new PrintWriter(writer));

        Intent intent = new Intent(this, CrashActivity.class);
        intent.putExtra("crashReport", writer.toString());
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK
        // removes the existing task's activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The process is killed right after startActivity, so the crashed state never continues.
        Process.killProcess(Process.myPid());
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public synchronized DictationDatabase getDatabase() {
        if (database == null) {
            // Synchronized with getRepository, so two threads cannot build two databases on the
            // same file.
            database = Room.databaseBuilder(this, DictationDatabase.class, "dictation.db").build();
        }
        return database;
    }

    public synchronized ExamRepository getRepository() {
        if (repository == null) {
            // Goes through getDatabase, so the repository and direct callers share one Room
            // instance.
            repository = new ExamRepository(getDatabase());
        }
        return repository;
    }

    public boolean isTtsReady() {
        return ttsReady;
    }

    public void speak(String text, int queueMode) {
        tts.speak(text, queueMode, null, "exam");
    }

    public void playSilence(long durationMs, int queueMode) {
        tts.playSilentUtterance(durationMs, queueMode, "silence");
    }

    public void stopSpeaking() {
        tts.stop();
    }

    public boolean isSpeaking() {
        return tts.isSpeaking();
    }

    /**
     * 阻塞到当前朗读结束
     */
    public void awaitSpeechEnd() {
        // Polls every 100 ms and blocks the caller, so on the main thread it freezes the UI for
        // the whole utterance; an interrupt ends the wait early.
        while (isSpeaking()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * 语速等级 1、2、3 对应 0.75、1.0、1.25 倍
     */
    public void applyPreferredSpeechRate() {
        // Linear in the level: level 2 gives 0.5 + 0.5 = 1.0; nothing clamps the level, so level 0
        // would give 0.5.
        tts.setSpeechRate(0.5f + 0.25f * ExamSettings2.getInstance().getTtsRateLevel());
    }

    public String getEngineLabel() {
        // Falls back to the engine's package name when no installed engine matches it.
        String engine = tts.getDefaultEngine();
        for (TextToSpeech.EngineInfo info : tts.getEngines()) {
            if (info.name.equals(engine)) {
                return info.label;
            }
        }
        return engine;
    }

    private class TopActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // The last resumed activity wins.
            topActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only if the pausing activity is still the tracked one, so if B resumes
            // before A pauses, A's pause does not wipe B.
            if (topActivity == activity) {
                topActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
