/*
 * Runs the SDK's session lifecycle. It gathers options and device data and asks the server for a
 * session. On an ok reply it installs collectors, log readers, screenshots and limits on the
 * session's Timer. State lives in fields that modules share through sessionEnv, and canStart lets
 * only one start request be in flight. Going to the background arms a timer that caps or ends the
 * session if the app stays away too long; foreground or resume undoes it. Crashes, feedback,
 * encryption and auto-update replies all feed the same event queue that the server session drains.
 */
package com.lanviza.session;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.AudioSample;
import com.lanviza.Constants;
import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.FeedbackVerifier;
import com.lanviza.InternalApi;
import com.lanviza.LogEventFilter;
import com.lanviza.Options;
import com.lanviza.SessionStateListener;
import com.lanviza.modules.capture.ScreenshotTask;
import com.lanviza.modules.crash.CrashListener;
import com.lanviza.session.autoupdate.AutoUpdater;
import com.lanviza.util.AesEncryptor;
import com.lanviza.util.CaptureResult;
import com.lanviza.util.CrashPaths;
import com.lanviza.util.DeviceInfo;
import com.lanviza.util.Encryptor;
import com.lanviza.util.JsonKeys;
import com.lanviza.util.NoEncryption;
import com.lanviza.util.PackageUtils;
import com.lanviza.util.RsaEncryptor;
import com.lanviza.util.SecureBytes;
import com.lanviza.util.SessionModules;
import com.lanviza.util.StackTraces;
import com.lanviza.util.VcsInfo;
import com.lanviza.util.VersionCompare;
import com.lanviza.util.ViewHandlers;
import com.lanviza.util.Views;

import java.io.File;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Internal API implementation.
 */
public class SessionController implements InternalApi, CrashListener {


    /**
     * A log line with this tag is not forwarded. Instead its text is parsed as a view id and added
     * to hiddenViews (see LogListener.onLogLine).
     */
    private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";

    /**
     * Default base URL. initSession and checkDistribution pass it through resolveServerUrl before
     * use.
     */
    private static final String DEFAULT_SERVER_URL = "https://api.example/services/";
    final CustomData customData;
    private final DeviceInfo deviceInfo = new DeviceInfo();
    com.lanviza.lifecycle.ActivityLifecycleTracker lifecycleCallbacks;
    /**
     * Routes app and activity lifecycle into this controller. It is handed to
     * ActivityLifecycleTracker the first time registerLifecycle runs.
     */
    com.lanviza.lifecycle.LifecycleAdapter lifecycleAdapter = new ActivityCallbacks(this);
    String appToken;
    /**
     * Every finished update, whatever its type, restarts the session through restartSession. The
     * type codes only choose which listener notices fire before that.
     */
    AutoUpdater autoUpdater = new AutoUpdater(new AutoUpdater.Listener() {
        @Override
        public void onUpdateFinished(int type) {
            if (type == AutoUpdater.LATER || type == 3) {
                for (SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDismissed();
                }
            }
            if (type == AutoUpdater.DOWNLOAD_FAILED || type == 5 || type == 0 || type == 7) {
                for (SessionStateListener listener : sessionListeners) {
                    listener.onAutoUpdateDownloadFailed();
                }
            }
            restartSession(type);
        }

        @Override
        public void onDownloadStarted() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadStarted();
            }

        }

        @Override
        public void onDownloadCompleted() {
            for (SessionStateListener listener : sessionListeners) {
                listener.onAutoUpdateDownloadCompleted();
            }
        }

        @Override
        public Integer getFlags() {
            // An override that is absent or not a decimal integer yields null. For example "12"
            // gives 12, while "0x0C" throws inside valueOf and gives null.
            String value = options.getOverride("x-auto-update-setflags", null);

            if (value != null) {
                try {
                    return Integer.valueOf(value);
                } catch (NumberFormatException ignored) {
                }
            }

            return null;
        }
    });
    /**
     * Request parameters built at each session start and reused by restartSession, sendFeedback
     * and didCrash. restartSession reads it directly, so it relies on an earlier startSession.
     */
    private SessionParams baseParams;
    private Options options = new Options();
    private Context context;
    private SystemServices systemServices;
    // Rebuilt by ViewScanTask on the timer thread while the main thread walks it.
    private List<ViewHandlers.Handler> viewHandlers = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * A new Timer is made for each background period. cancelBackgroundTimer cancels it and nulls
     * it.
     */
    private Timer backgroundTimer;
    /**
     * cancelBackgroundTimer cancels this task but does not null it. That lets resumeSessionTasks
     * still see that a background check was pending. Only resumeSessionTasks and stopSession null
     * it.
     */
    private TimerTask backgroundTimerTask;
    private List<SessionStateListener> sessionListeners = new ArrayList<>();
    /**
     * URL of the last stopped session. resumeSessionTasks passes it as the previous session URL
     * when it starts a new one.
     */
    private String sessionUrl;
    /**
     * stopSession replaces this with a new Session. Blocks that synchronize on session therefore
     * lock whichever object is current when they enter.
     */
    Session session = new Session();
    /**
     * Start guard. startSession and restartSession clear it, and sessionCallback.onFinish or a
     * fail reply sets it back. While it is false, further start attempts only log.
     */
    boolean canStart = true;
    final com.lanviza.queue.EventQueue eventQueue = new com.lanviza.queue.EventQueue();
    /**
     * Set from each server reply. getCachedOptions and getCachedValue prefer it over values stored
     * on the device.
     */
    RemoteConfig remoteConfig;
    /**
     * Null until setPublicKey. After that it holds an AES encryptor, or NoEncryption if key setup
     * fails. Log events and the screenshot task read it.
     */
    private Encryptor encryptor = null;
    private String screenName = null;
    private boolean inBackground = false;
    /**
     * Set by pause() and cleared by resume(). Like inBackground, it makes resumeSessionTasks
     * return early.
     */
    private boolean paused = false;
    private LogEventFilter logEventFilter = null;
    private FeedbackVerifier feedbackVerifier;
    private FeedbackOptions feedbackOptions;
    /**
     * Queues the RSA-wrapped AES key and IV as an event. setPublicKey, startSession and
     * restartSession run it, so each new session gets the key.
     */
    private Runnable encryptionInit = null;
    private com.lanviza.modules.capture.HiddenViews hiddenViews;
    private final com.lanviza.modules.sensors.AppSettings appSettings;
    private final com.lanviza.modules.sensors.ActivityHooks activityHooks;
    /**
     * Replaced by the server's backgroundTimeUntilStopSession value on an ok reply.
     */
    long backgroundTimeoutMs = 300_000L; // 5 min by default
    private long backgroundStartTime; // elapsed time when the background timer last started
    private final SessionTracker sessionTracker = new SessionTracker();
    SessionModules sessionModules = new SessionModules();
    private final com.lanviza.modules.crash.CrashState crashState;
    private com.lanviza.modules.network.NetworkTracker networkTracker;
    String serverUrl = DEFAULT_SERVER_URL;
    private com.lanviza.core.network.ServerConfig serverConfig = new com.lanviza.core.network.ServerConfig();
    /**
     * Field initializers run in text order. serverUrl and serverConfig must stay above this line,
     * because endpoint is built from both.
     */
    com.lanviza.core.network.Endpoint endpoint = serverConfig.createEndpoint(serverUrl);
    private com.lanviza.modules.crash.CrashLogger crashLogger;
    private com.lanviza.modules.audio.AudioRecorder audioRecorder;
    private com.lanviza.modules.logs.LogReader logReader;
    final com.lanviza.modules.logs.LogLineListener logListener = new LogListener();
    /**
     * Overlay attached by ActivityCallbacks or the deferred runnables. When it is set,
     * installHooks refreshes it instead of showing a new dot.
     */
    com.lanviza.core.overlay.Overlay.Handle screenOverlay;
    // Feedback Dialog Related Properties
    com.lanviza.session.feedback.FeedbackForm feedbackForm;
    /**
     * Screenshot callback given to setOnScreenshot before any ScreenshotTask existed. installHooks
     * hands it to the new task and then clears it.
     */
    private Runnable pendingRunnable;
    private StatsTask statsTask;
    ScreenshotTask screenshotTask;
    com.lanviza.modules.sensors.SensorTask sensorTask;
    private com.lanviza.modules.sensors.collectors.TrafficCollector trafficCollector;
    private com.lanviza.modules.sensors.collectors.LocationCollector locationCollector;
    /**
     * Present only while a maximum session length applies. It is nulled once it expires or
     * finishes.
     */
    private SessionLengthLimiter sessionLengthLimiter;
    private com.lanviza.features.Features features;

    /**
     * Field initializers, including sessionEnv declared further down, run before this body. The
     * modules built here therefore already receive a non-null sessionEnv.
     */
    public SessionController() {
        this.appSettings = new com.lanviza.modules.sensors.AppSettings();
        this.activityHooks = new com.lanviza.modules.sensors.ActivityHooks();
        this.hiddenViews = new com.lanviza.modules.capture.HiddenViews();
        this.networkTracker = new com.lanviza.modules.network.NetworkTracker(sessionEnv);
        sessionModules.add(networkTracker);
        this.customData = new CustomData(sessionEnv);
        this.crashState = new com.lanviza.modules.crash.CrashState();

        sessionModules.add(customData);
        sessionModules.add(crashState);
        sessionModules.add(new com.lanviza.modules.tracking.TrackingModule(sessionEnv));
        sessionModules.add(new com.lanviza.modules.crash.CrashModule(sessionEnv));
        sessionModules.add(new com.lanviza.modules.sensors.SensorsModule(sessionEnv));
        sessionModules.add(new com.lanviza.modules.extras.ExtrasModule(sessionEnv));
    }

    /**
     * Built once and reused until startSession rebuilds baseParams. A null systemServices or appSettings
     * is passed on as null.
     */
    private Map<String, String> getBaseParams() {
        // context and appToken must be set first, because a lazy build here captures whatever they
        // hold at that moment.
        if (baseParams == null) {
            baseParams = SessionParams.create(context, appToken, sessionEnv, systemServices != null ? systemServices.packageManager : null, appSettings != null ? appSettings.getValues() : null);
        }

        return baseParams.toMap();
    }

    /**
     * Live view of controller state handed to modules. Each getter reads the current field, so
     * modules see later changes to session, features, encryptor and endpoint.
     */
    final com.lanviza.lifecycle.SessionEnvironment sessionEnv = new com.lanviza.lifecycle.SessionEnvironment() {

        @Override
        public boolean isCrashHandlerInstalled() {
            return com.lanviza.modules.crash.CrashHandler.isInstalled();
        }

        @Override
        public RemoteConfig getRemoteConfig() {
            return remoteConfig;
        }

        @Override
        public Session getSession() {
            return session;
        }

        @Override
        public String getFilesDir() {
            // Gives null when the platform reports no files directory, and callers then receive
            // null.
            File fileDir = context.getFilesDir();
            return fileDir == null ? null : fileDir.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceData() {
            return deviceInfo.collect(context);
        }

        // features is read only after the session is active. A limit of -1 means no limit.
        @Override
        public boolean isSessionActive() {
            // do we have an active session?
            if (!getSession().isActive()) return false;

            // is there a limit for max session lengths?
            // if there is a limit, verify we are not over that limit
            return features.getMaxSessionLength() == -1 || session.getElapsedTime() < features.getMaxSessionLength();
       }

        @Override
        public long getSessionStartTime() {
            return getSession().getStartTime();
        }

        @Override
        public String getSessionUrl() {
            return getSession().getUrl();
        }

        @Override
        public String getUserId() {
            return customData.getUserId();
        }

        @Override
        public String getScreenName() {
            return screenName;
        }

        @Override
        public String getServerUrl() {
            return serverUrl;
        }

        @Override
        public String getAppToken() {
            return appToken;
        }

        @Override
        public String getPlatformId() {
            return "0";
        }

        @Override
        public String getVersionCode() {
            return String.valueOf(PackageUtils.getVersionCode(context));
        }

        @Override
        public String getVersionName() {
            return PackageUtils.getVersionName(context);
        }

        @Override
        public String getAppName() {
            return PackageUtils.getAppName(systemServices.packageManager, PackageUtils.getPackageName(context));
        }

        @Override
        public String getPackageName() {
            return PackageUtils.getPackageName(context);
        }

        @Override
        public String getCachedValueString() {
            int cachedValue = getCachedValue(context);
            // Zero or negative cached values count as absent. For example 0 gives null and 7 gives
            // "7".
            return cachedValue > 0 ? String.valueOf(cachedValue) : null;
        }

        @Override
        public com.lanviza.features.Features getFeatures() {
            return features;
        }

        @Override
        public com.lanviza.core.network.ServerConfig getServerConfig() {
            return serverConfig;
        }

        @Override
        public com.lanviza.queue.EventQueue getEventQueue() {
            return eventQueue;
        }

        @Override
        public com.lanviza.core.network.Endpoint getEndpoint() {
            return endpoint;
        }

        @Override
        public Encryptor getEncryptor() {
            return encryptor;
        }

        @Override
        public com.lanviza.modules.capture.HiddenViews getHiddenViews() {
            return hiddenViews;
        }

        @Override
        public JSONObject getSessionAttributes() {
            return customData.getAttributes();
        }

    };


    /**
     * Runs every second on the session Timer, as scheduled in installHooks. Each run rebuilds the
     * handler list from the current root views.
     */
    private class ViewScanTask extends TimerTask {

        @Override
        public void run() {
            View[] activeViews = Views.getRootViews();
            // When there are no root views, the previous handlers stay in place rather than being
            // cleared.
            if (activeViews == null) {
                return;
            }

            viewHandlers.clear();
            for (View v : activeViews) {
                ViewHandlers.Handler handler = ViewHandlers.create(v, eventQueue, features, hiddenViews);
                // A new handler starts paused when sensors are absent or paused, so it matches the
                // state pauseSensors left the other tasks in.
                if (sensorTask == null || sensorTask.isPaused()) {
                    handler.pause();
                }
                viewHandlers.add(handler);
            }
        }
    }

    /**
     * Only the simple class name is compared, so an activity class named AutoUpdateActivity in any
     * package matches. A null activity gives false.
     */
    private boolean isAutoUpdateActivity(Activity activity) {
        if (activity != null) {
            if (activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates and stores the settings shared by begin and beginWithOptions. A false return means
     * no session request is made.
     */
    private boolean initSession(Context context, String appToken, Map<String, String> options) {
        // Refuses only when a session is active and no start is in flight. While canStart is
        // false, startSession's own guard handles the repeated call.
        if (sessionEnv.isSessionActive()) {
            if (canStart) {
                log("Can't call begin, try calling LanviZa.stop() before");
                return false;
            }
        }

        // Without INTERNET permission nothing is stored or registered, not even the app token.
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Log.e(Constants.TAG, "INTERNET permission is not granted, cannot use SDK");
            return false;
        }

        this.options.putAll(options);
        // serverUrl goes through RemoteConfig.resolveServerUrl and endpoint is rebuilt from the
        // result, so the two match after this call.
        serverUrl = resolveServerUrl(context, serverUrl);
        endpoint = serverConfig.createEndpoint(serverUrl);
        this.appToken = appToken;

        registerLifecycle(context);
        return true;
    }

    /**
     * ActivityCallbacks uses this to restart a session while feedback is pending. Visual feedback
     * is on and no extra options are merged.
     */
    final void beginSession(Context context, String appToken, boolean visualFeedback) {
        if (initSession(context, appToken, null)) {
            startSession(context, null, visualFeedback);
        }
    }

    /**
     * Only the first call builds and registers the tracker; later calls ignore their context.
     * Registration casts getApplicationContext() to Application.
     */
    private void registerLifecycle(Context context) {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new com.lanviza.lifecycle.ActivityLifecycleTracker(context, lifecycleAdapter);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    /**
     * Resends the start request after an auto-update dialog ends. It reuses baseParams from the
     * last startSession and the current options, then queues the encryption key event again and
     * records the update outcome type.
     */
    private void restartSession(int type) {
        if (canStart) {
            canStart = false;
            log("Restarting Session With No Upgrade");

            boolean crashed = crashState.hasCrashed(context);
            long crashTime = crashState.getCrashTime(context);
            endpoint.startSession(baseParams.build(options, session, customData, crashed, crashTime, encryptor, true, false), sessionCallback);

            if (encryptionInit != null) {
                encryptionInit.run();
            }

            eventQueue.addEvent(new com.lanviza.events.AutoUpdateEvent(type));
        } else {
            log("Can't call more than 1 startSession in parallel");
        }
    }

    /**
     * Tears down everything a started session set up. It holds a lock on the current session
     * object, so it does not interleave with installHooks' screenshot setup or the log reader
     * switch.
     */
    private void stopSession() {
        synchronized (session) {
            com.lanviza.core.overlay.Overlay.hideAll();

            sessionModules.onSessionStop();

            // Saved before end() so that a later automatic restart can report it as the previous
            // session URL.
            sessionUrl = getSessionUrl();
            log("Stop session: " + sessionUrl);

            session.end();
            // From here session refers to a new object. Code that captured the old reference keeps
            // the ended one.
            session = new Session(session);

            eventQueue.close();

            // Each stopped task is nulled. pauseSensors, resumeSensors and allTasksPaused then
            // skip it until the next session builds new ones.
            if (sensorTask != null) {
                sensorTask.stopCollectors();
                sensorTask.cancel();
                sensorTask = null;
            }

            if (screenshotTask != null) {
                screenshotTask.stop();
                screenshotTask = null;
            }

            if (statsTask != null) {
                statsTask.stop();
                statsTask = null;
            }

            if (logReader != null) {
                logReader.stopReading();
                logReader = null;
            }

            activityHooks.detach();

            // The pending background task is dropped too, so resumeSessionTasks will not run it
            // after a stop.
            cancelBackgroundTimer();
            backgroundTimerTask = null;

            for (SessionStateListener listener : sessionListeners) {
                listener.onSessionStopped();
            }
        }
    }

    /**
     * Needs systemServices to be set, because it reads its sensorManager. Default FeedbackOptions
     * are created once and kept for later forms.
     */
    private com.lanviza.session.feedback.FeedbackForm createFeedbackForm(Context context) {
        com.lanviza.session.feedback.FeedbackForm feedbackForm = new com.lanviza.session.feedback.FeedbackForm(lifecycleCallbacks, sessionEnv, context, systemServices.sensorManager);
        if (this.feedbackOptions == null) {
            this.feedbackOptions = new FeedbackOptions.Builder().build();
        }
        feedbackForm.setFeedbackOptions(feedbackOptions);
        feedbackForm.setVerifier(feedbackVerifier);
        return feedbackForm;
    }

    /**
     * Replaces the form with a fresh one built from the current options and verifier, and carries
     * state over from the old form. It then reapplies the shake trigger.
     */
    private void updateFeedbackForm() {
        com.lanviza.session.feedback.FeedbackForm lastFeedbackForm = this.feedbackForm;
        if (lastFeedbackForm != null) {
            dismissFeedbackForm();
            this.feedbackForm = null;
        }
        this.feedbackForm = createFeedbackForm(context);
        this.feedbackForm.copyStateFrom(lastFeedbackForm);
        refreshFeedbackTrigger();
    }

    private void dismissFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.dismiss();
        }
    }

    /**
     * Returns early until both a form and features exist. Triggers are only ever enabled here,
     * never disabled.
     */
    private void refreshFeedbackTrigger() {

        if (feedbackForm == null || features == null) {
            return;
        }

        // An enableFeedbackForm option overrides the feature flag. It is a pipe-separated list, so
        // "shake|button" enables shake. Only the whole string is trimmed, so "button| shake"
        // yields " shake" and does not match.
        String feedbackEnabled = options.getString("enableFeedbackForm", null);
        if (feedbackEnabled == null) {
            if (features.isShakeEnabled()) {
                this.feedbackForm.enableShake();
            }
        } else {
            List<String> allowedFeedbackTriggers = Arrays.asList(feedbackEnabled.trim().split("\\|"));
            if (allowedFeedbackTriggers.contains("shake")) {
                this.feedbackForm.enableShake();
            }
        }
    }

    /**
     * Each call makes a new Timer and task, and records the elapsed start time that
     * resumeSessionTasks compares against.
     */
    private void startBackgroundTimer() {
        log("backgroundTimer started " + backgroundTimeoutMs + " (ms)");
        backgroundStartTime = session.getElapsedTime();

        backgroundTimer = new Timer("lanviza-background-timer");
        backgroundTimerTask = new TimerTask() {

            // Elapsed time when the timer was armed. Both the timeout check and the cap event's
            // time count from it.
            private long startTime = session.getElapsedTime();
            private boolean ran = false;

            @Override
            public void run() {
                Log.d(Constants.TAG, "Background task run");
                // The ran flag makes the body execute at most once, whether the Timer or
                // resumeSessionTasks calls run first.
                if (this.ran) {
                    return;
                }
                this.ran = true;
                Log.d(Constants.TAG, "Checking if session should be stopped " + (session.getElapsedTime() - this.startTime) + " " + backgroundTimeoutMs);
                // Example with the default 300000 ms timeout and startTime 10000. At elapsed
                // 310000 or later, a cap event timed (10000 + 300000) / 1000 = 310 is queued and
                // the length limiter expires.
                if ((session.getElapsedTime() - this.startTime) >= backgroundTimeoutMs) {
                    Log.d(Constants.TAG, "Sending session background cap event");
                    eventQueue.addEvent(new com.lanviza.events.BackgroundCapEvent((this.startTime + backgroundTimeoutMs) / 1000));
                    if (sessionLengthLimiter != null ) {
                        sessionLengthLimiter.expire();
                        sessionLengthLimiter = null;
                    }
                } else if (!sessionEnv.isSessionActive()){
                    sessionLengthLimiter.finish();
                    sessionLengthLimiter = null;
                }
                // The Timer is cancelled after this single check, so its thread does not stay
                // alive.
                if (backgroundTimer != null) {
                    backgroundTimer.cancel();
                }
            }
        };
        backgroundTimer.schedule(backgroundTimerTask, backgroundTimeoutMs);
    }

    /**
     * Cancels the task but keeps backgroundTimerTask, so resumeSessionTasks can still tell that a
     * background check was pending.
     */
    private void cancelBackgroundTimer() {
        if (backgroundTimerTask != null) {
            backgroundTimerTask.cancel();
        }

        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    /**
     * The timer starts only for an active session. Sensors pause only when features say not to
     * record in the background. The feedback form, screenshots and length limiter always pause.
     */
    final void onAppBackground() {
        inBackground = true;
        if (sessionEnv.isSessionActive()) {
            startBackgroundTimer();
        }

        if (features != null && !features.recordsInBackground()) {
            pauseSensors();
        }
        pauseSessionTasks();
    }

    private void pauseSessionTasks() {
        dismissFeedbackForm();

        pauseScreenshots();
        if (sessionLengthLimiter != null) {
            sessionLengthLimiter.pause();
        }
    }

    /**
     * Clears inBackground and stops the timer. resumeSessionTasks then decides whether the missed
     * check still has to run.
     */
    final void onAppForeground() {
        inBackground = false;
        cancelBackgroundTimer();
        resumeSessionTasks();
    }

    private void resumeSessionTasks() {
        // Both the app-level pause() and the background state must be lifted before anything
        // resumes.
        if (paused || inBackground) {
            return;
        }

        // This compares the time away, if a background check is pending, with the timeout.
        // Otherwise that check runs at once, so a timeout reached while away still takes effect.
        if (sessionEnv.isSessionActive() && (backgroundTimerTask == null || session.getElapsedTime() - backgroundStartTime <= backgroundTimeoutMs)) {
            // Example with a 300000 ms timeout. Away from elapsed 10000 to 200000 is 190000, so
            // the limiter resumes and the check is dropped. Away until 400000 is 390000, so the
            // else branch runs the check now and it caps the session.
            if (sessionLengthLimiter != null) {
                sessionLengthLimiter = sessionLengthLimiter.resume();
            }
            backgroundTimerTask = null;
        } else if (backgroundTimerTask != null) {
            // Runs on the calling thread. If the Timer already ran the task, its ran flag makes
            // this call do nothing.
            backgroundTimerTask.run();
            backgroundTimerTask = null;
        }

        // A session restarts here only if an earlier one had started (start time not 0), setup
        // data exists, and no update dialog or update activity is in front. The stored sessionUrl
        // goes along as the previous URL.
        if (!sessionEnv.isSessionActive() && appToken != null && context != null && !autoUpdater.isDialogShowing() && !isAutoUpdateActivity(lifecycleCallbacks.getCurrentActivity()) && session.getStartTime() != 0) {
            startSession(context, sessionUrl, false);
        }

        refreshFeedbackTrigger();
        resumeSensors();
        resumeScreenshots();
        eventQueue.addSimpleEvent(5);
    }

    /**
     * Pauses log reading, stats, sensors and view handlers, but not screenshots; pauseScreenshots
     * handles those separately.
     */
    private void pauseSensors() {
        if (logReader != null) {
            logReader.pause();
        }

        if (statsTask != null) {
            statsTask.pause();
        }

        if (sensorTask != null) {
            sensorTask.pause();
        }

        // Iterates a snapshot of the copy-on-write list. Handlers that a concurrent ViewScanTask
        // run adds are not reached here, but they start paused because sensorTask was paused
        // above.
        for (ViewHandlers.Handler viewHandler : viewHandlers) {
            viewHandler.pause();
        }
    }

    private void resumeSensors() {
        if (logReader != null) {
            logReader.resume();
        }

        if (statsTask != null) {
            statsTask.resume();
        }

        if (sensorTask != null) {
            sensorTask.resume();
        }

        for (ViewHandlers.Handler viewHandler : viewHandlers) {
            viewHandler.resume();
        }
    }

    private void pauseScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(true);
        }
    }

    private void resumeScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(false);
        }
    }

    /**
     * Same as isRecording, except false while the feedback form is showing or pending.
     */
    final boolean needsBlinkingDot() {
        return features != null && features.isRecordingEnabled() && session.isActive() && !feedbackForm.isShowing() && !feedbackForm.isPending();
    }

    final boolean isRecording() {
        return features != null && features.isRecordingEnabled() && session.isActive();
    }

    final boolean isSessionStoppedWithFeedback() {
        return !session.isActive() && feedbackForm.isPending();
    }

    final boolean isFeedbackVisible() {
        return feedbackForm.isShowing();
    }

    final boolean isSessionActiveWithFeedback() {
        return session.isActive() && feedbackForm.isPending();
    }


    /**
     * Receives lines from the active log reader and from addLog, filters them, and turns them into
     * timed log events.
     */
    class LogListener implements com.lanviza.modules.logs.LogLineListener {

        /**
         * Last unbumped time in microseconds, and how many later lines have repeated it. Together
         * they give equal timestamps distinct values.
         */
        long lastTimestamp = 0;
        int sameTimestampCount = 0;
        com.lanviza.modules.logs.LogLineFilter lineFilter = new com.lanviza.modules.logs.LogLineFilter();

        @Override
        public void onLogLine(long timestamp, String level, String tag, String text) {
            try {
                if (SECURE_VIEW_ID_TAG.equals(tag)) {
                    // Text that is not numeric throws here. The catch below swallows it, so the
                    // line is simply dropped.
                    hiddenViews.addViewId(Integer.valueOf(text));
                    return;
                }

                // The built-in filter runs first, then the app's optional filter; a line must pass
                // both.
                if (!lineFilter.accept(level, tag, text)) {
                    return;
                }

                if(logEventFilter != null && !logEventFilter.accept(level, tag, text)) {
                    return;
                }

                if ((timestamp < sessionEnv.getSessionStartTime()) && sessionEnv.isSessionActive()) {
                    // Don't trust offline log
                    return;
                }

                // If the session has not yet started, use 0 as the log timestamp.
                if (!sessionEnv.isSessionActive()) {
                    timestamp = 0L;
                }
                double time = toSeconds(timestamp, sessionEnv.getSessionStartTime());

                if (encryptor != null) {
                    // With encryption set, the text is encrypted as UTF-8 bytes, and only the
                    // level and tag stay readable.
                    eventQueue.addEvent(new com.lanviza.events.EncryptedLogEvent(time, level, tag, encryptor.encrypt(text.getBytes("UTF-8"))));
                } else {
                    eventQueue.addEvent(new com.lanviza.events.LogEvent(time, level, tag, text));
                }
            } catch (Throwable t) {
                // ignore
            }
        }

        /**
         * Turns a millisecond timestamp into seconds since session start, in microsecond steps.
         * Example: three lines at start + 1500 ms give 1.5, 1.500001 and 1.500002. lastTimestamp
         * stays 1500000, so a fourth line gets 1.500003.
         */
        double toSeconds(long timestamp, long sessionStarted) {
            long timeMicros = (timestamp - sessionStarted) * 1000;

            // prevent the same timestamp of multiple events
            if (lastTimestamp == timeMicros) {
                ++sameTimestampCount;
                timeMicros += sameTimestampCount;
            } else {
                sameTimestampCount = 0;
                lastTimestamp = timeMicros;
            }

            return timeMicros / 1000000.0d;
        }

        /**
         * Called when a reader runs out of input. A file reader is replaced by a logcat reader;
         * otherwise a marker event is queued and flushed.
         */
        @Override
        public void onReaderFinished() {
            synchronized (session) {
                if (logReader instanceof com.lanviza.modules.logs.LogFileReader) {
                    // all logs from log file are sent.
                    if (session == null) {
                        // Session is stopped, don't start reading log from
                        // Logcat.
                        log("Don't start LogcatReader, there is no session!");
                        return;
                    }

                    log("LogFileReader fail, start LogcatReader");
                    // The finished reader is stopped before the field is replaced by a
                    // LogcatReader that shares this listener.
                    logReader.stopReading();

                    logReader = new com.lanviza.modules.logs.LogcatReader(this);
                    logReader.start();
                    log("Started a new log reader " + logReader);
                } else {
                    // LogcatReader read log file.
                    eventQueue.addSimpleEvent(3);
                    eventQueue.flush();
                }
            }
        }
    }

    /**
     * Callback for start requests from startSession and restartSession. onFinish re-enables
     * starts. A failed connection switches the queue and the modules to offline mode.
     */
    private com.lanviza.library.http.ResponseCallback sessionCallback = new com.lanviza.library.http.ResponseCallback() {
        @Override
        public void onFinish() {
            canStart = true;
        }

        @Override
        public void onSuccess(String response) {
            handleResponse(response);
        }

        @Override
        public void onFailure(Throwable t, String errorResponse) {
            log("Could not connect to server endpoint " + serverUrl + ", setting event queue to offline mode");
            eventQueue.addSimpleEvent(1);
            eventQueue.goOffline();
            sessionModules.onOffline();
        }
    };

    /**
     * Parses the start reply. Any JSON error, such as a missing status or sessionToken, is logged
     * by the catch at the bottom, and steps already done stay done.
     */
    private void handleResponse(final String response) {
        log("Received: " + response);

        try {
            JSONObject data = new JSONObject(response);

            String status = data.getString("status");

            // Code 107 on a fail reply only logs and returns, before the general fail branch.
            // Listeners get no onSessionFailed, and canStart is not reset here.
            if (status != null && status.equals("fail") && data.optInt("code", 0) == 107) {
                Log.e(Constants.TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.example/settings/#app-token and referer to the documentation for more information");
                return;
            }
            if (status != null && status.equals("ok")) {
                // we got a session token from the server
                String sessionToken = data.getString("sessionToken");
                String endpointAddress = data.getString("endpointAddress");
                // Session token and endpoint address are required; getString throws if either is
                // missing.
                session.start(sessionToken, serverConfig, endpointAddress);

                // Options from the reply replace the cached features that have been in use since
                // startSession.
                remoteConfig = new RemoteConfig(context, data, serverUrl);
                setFeatures(remoteConfig.getOptions());

                // Store credentials
                if (data.has("credentials")) {
                    JSONObject credentials = data.getJSONObject("credentials");
                    int testerId = credentials.getInt("testerId");
                    String secret = credentials.getString("secret");

                    remoteConfig.setCredentials(testerId, secret);
                }

                // The queue receives the session and its log target before it starts sending, and
                // is then flushed.
                eventQueue.setSession(session);
                eventQueue.setLogTarget(session.getLogTarget());
                eventQueue.startSending();
                eventQueue.flush();

                // Send notification that we have a new app version?
                Long lastLaunchVersion = RemoteConfig.getLastLaunchVersion(context);
                // No stored launch version means no comparison, so a first launch emits no
                // new-version event. markLaunched then records this launch.
                if (lastLaunchVersion != null) {
                    Long versionCode = Long.valueOf(PackageUtils.getVersionCode(context));
                    if (VersionCompare.hasChanged(versionCode, lastLaunchVersion)) {
                        eventQueue.addEvent(new com.lanviza.events.NewVersionEvent());
                    }
                }
                RemoteConfig.markLaunched(context);

                String vcs = VcsInfo.read(context);
                // A key matched to the build's version-control info is applied when one is found.
                // The info is reported either way.
                String key = remoteConfig.findKey(vcs);
                if (key != null) {
                    remoteConfig.applyKey(key);
                }
                remoteConfig.reportVcs(session.getToken(), vcs);

                if (data.has("sessionUrl")) {
                    session.setUrl(data.getString("sessionUrl"));
                }

                // Overrides the background timeout for this and later background periods. The
                // value is read as an int of milliseconds.
                if (data.has("backgroundTimeUntilStopSession")) {
                    backgroundTimeoutMs = data.getInt("backgroundTimeUntilStopSession");
                }

                sessionModules.onSessionStarted(context, data);

                // Hooks go in after the modules learn of the session, and listeners hear of it
                // only after the hooks are installed.
                installHooks();

                for (SessionStateListener listener : sessionListeners) {
                    listener.onSessionStarted(getSessionUrl());
                    listener.onNoAutoUpdateAvailable();
                }

                notifyNewRelic();
            } else if (status != null && status.equals("fail")) {
                // application did not initialize successfully, no session token.
                canStart = true;
                // canStart is set above so the retry for code 122 can pass startSession's guard.
                // Every fail reply notifies onSessionFailed, and all except code 101 also report
                // that no update is available.
                int errorCode = data.getInt("code");
                for (SessionStateListener listener : sessionListeners) {
                    listener.onSessionFailed();
                }
                if (errorCode != 101) {
                    for (SessionStateListener listener : sessionListeners) {
                        listener.onNoAutoUpdateAvailable();
                    }
                }
                if (errorCode == 101) {
                    // Code 101 carries update data. The dialog is shown on the current activity,
                    // and the current version code is stored as the last launch version.
                    autoUpdater.setUpdateInfo(data);

                    autoUpdater.showDialog(lifecycleCallbacks.getCurrentActivity(), lifecycleCallbacks.getActivityInfo());
                    RemoteConfig.setLastLaunchVersion(context, PackageUtils.getVersionCode(context));
                    for (SessionStateListener listener : sessionListeners) {
                        listener.onAutoUpdateAvailable(autoUpdater.getNewVersion());
                    }
                } else if (errorCode == 122) {
                    // Code 122 supplies new endpoints. They are stored, serverUrl is re-resolved
                    // and normalised through setServerEndpoint, and a new session starts right
                    // away.
                    String serverEndpoint = data.getString(JsonKeys.SERVER_ENDPOINT);
                    String uploadEndpoint = data.optString(JsonKeys.UPLOAD_ENDPOINT, null);
                    storeEndpoints(context, serverEndpoint, uploadEndpoint);
                    setServerEndpoint(resolveServerUrl(context, serverUrl));
                    startNewSession(context);
                } else {
                    // Any other fail code still applies the reply's options, so features and the
                    // feedback form follow them without a session.
                    remoteConfig = new RemoteConfig(context, data, serverUrl);
                    setFeatures(remoteConfig.getOptions());
                    updateFeedbackForm();
                    log("Start session fail (code: " + errorCode + ")");
                }

            } else {
                log("Can't start session");
            }
        } catch (Throwable t) {
            logError("Throwable", t);
        }
    }

    /**
     * Looks up a third-party agent class by reflection and, if it is present, sets an attribute to
     * the session URL. Any failure, including the class being absent, is ignored.
     */
    private void notifyNewRelic() {
        try {
            Class<?> clazz = Class.forName("com.newrelic.agent.android.NewRelic");
            clazz.getMethod("setAttribute", String.class, String.class).invoke(null, "LanviZa URL", getSessionUrl());
        } catch (Throwable ignored) {

        }
    }

    /**
     * Null gives an empty list; otherwise the flag is split on commas. "logs,gps" gives two names,
     * and "" gives one empty name. The parsed features also go to the event queue.
     */
    private void setFeatures(final String featuresFlag) {
        String [] featureNames = {};
        if (featuresFlag != null) {
            featureNames = featuresFlag.split(",");
        }

        features = new com.lanviza.features.FeatureParser(context, options).parse(featureNames);
        eventQueue.setFeatures(features);
    }


    /**
     * Runs after an ok reply. It needs sensorTask and systemServices from startSession and the
     * session Timer from session.start. Without the Timer nothing is installed.
     */
    private void installHooks() {
        log("Installing hooks");
        Timer scheduler = session.getTimer();
        if (scheduler == null) {
            log("Can't install hooks, there is no valid session");
            return;
        }
        // Crash output now goes to paths keyed by the session token, replacing the token-less
        // paths that startSession set.
        com.lanviza.modules.crash.CrashHandler.setOutput(CrashPaths.build(sessionEnv.getFilesDir(), session.getToken()), session.getToken());

        // ADB Log
        if (features.isLogsEnabled()) {
            // An existing /dev/log/main selects the file reader. onReaderFinished switches to
            // logcat when that reader ends.
            if (hasLogFile()) {
                logReader = new com.lanviza.modules.logs.LogFileReader(logListener);
            } else {
                logReader = new com.lanviza.modules.logs.LogcatReader(logListener);
            }
            logReader.start();
        }

        if (features.isAccelerationEnabled()) {
            sensorTask.addCollector(new com.lanviza.modules.sensors.collectors.AccelerationCollector(eventQueue));
        }

        if (features.isTrafficEnabled()) {
            trafficCollector = new com.lanviza.modules.sensors.collectors.TrafficCollector(eventQueue);
            sensorTask.addCollector(trafficCollector);
        }

        if (features.isFlagsEnabled()) {
            sensorTask.addCollector(new com.lanviza.modules.sensors.collectors.FlagsCollector(eventQueue, systemServices.flagsService));
        }

        if(features.isPhoneStateEnabled()) {
            // A missing permission skips the collector and queues a status event instead. The
            // Wi-Fi collector below follows the same rule.
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                sensorTask.addCollector(new com.lanviza.modules.sensors.collectors.PhoneStateCollector(eventQueue, systemServices.telephonyManager));
            } else {
                eventQueue.addSimpleEvent(10);
            }
        }

		// The form is rebuilt here so it reflects the server's features rather than the cached
		// ones.
		updateFeedbackForm();

        if (features.isWifiEnabled()) {
            if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                sensorTask.addCollector(new com.lanviza.modules.sensors.collectors.WifiCollector(eventQueue, com.lanviza.core.network.NetworkState.getInstance()));
            } else {
                eventQueue.addSimpleEvent(9);
            }
        }

        if (features.isGpsEnabled()) {
            sensorTask.addCollector(new com.lanviza.modules.sensors.collectors.GpsCollector(eventQueue, sessionEnv));
        }

        sensorTask.addCollector(new com.lanviza.modules.sensors.collectors.MemoryCollector(eventQueue));

        sensorTask.addCollector(new com.lanviza.modules.sensors.collectors.NetworkCollector(eventQueue, systemServices.connectivityManager));

        // Everything runs on the session Timer: sensors and view scans every second, stats every
        // minute, the crash report once after 5 s, and screenshots every 250 ms.
        scheduler.schedule(sensorTask, 0, 1000);



        ViewScanTask viewScanTask = new ViewScanTask();
        scheduler.schedule(viewScanTask, 0, 1000);

        statsTask = new StatsTask(eventQueue);
        scheduler.schedule(statsTask, 0, 60000);

        // The crash report task runs only while the enableCrashReporter option is true or unset.
        if (options.getBoolean("enableCrashReporter", true)) {
            scheduler.schedule(new CrashReportTask(this, sessionEnv), 5000);
        }

        if (features.isScreenshotsEnabled()) {
            // Locked on session like stopSession, so a stop cannot null screenshotTask while a new
            // one is being set up.
            synchronized (session) {
                if (screenshotTask != null) {
                    screenshotTask.stop();
                }

                screenshotTask = new ScreenshotTask(eventQueue, features, sessionEnv, lifecycleCallbacks, new ScreenshotTask.Listener() {
                    @Override
                    public void onNoData() {
                        onDataUnavailable();
                    }

                    @Override
                    public void onSlowCapture(long tookMs) {
                        Log.d(Constants.TAG, "Screenshot took " + tookMs + " Millis, ScreenshotTask is aborted!");
                        // A slow capture cancels the task for this session and reports it. The
                        // field keeps the cancelled task until stopSession.
                        screenshotTask.cancel();
                        eventQueue.addSimpleEvent(11);
                    }

                    @Override
                    public void onScreenshotTaken(int screenshotSize) {
                        if (trafficCollector != null) {
                            // Screenshot bytes count as sent traffic when the traffic collector is
                            // on, and each screenshot taken marks data as available.
                            trafficCollector.addBytes(0L, screenshotSize);
                        }

                        onDataAvailable();
                    }
                });
                screenshotTask.setEncryptor(encryptor);

                // A callback set through setOnScreenshot before this task existed is handed over
                // once.
                if (pendingRunnable != null) {
                    screenshotTask.addRunnable(pendingRunnable);
                    pendingRunnable = null;
                }
                scheduler.schedule(screenshotTask, 0, 250);
            }
        }

        activityHooks.attach(context, eventQueue);
        activityHooks.attachExtra(context, eventQueue);

        // An overlay attached earlier is refreshed. Otherwise a dot is shown on the top activity
        // with a null callback.
        if (screenOverlay != null) {
            screenOverlay.refresh();
        }
        else
        {
            if (needsBlinkingDot()) {
				com.lanviza.core.overlay.Overlay.show(Views.getTopActivity(), com.lanviza.core.overlay.Overlay.Type.BLINKING_DOT, null);
            }
        }

        startSessionLengthLimiter(scheduler);
    }

    /**
     * Does nothing when the limit is -1. Otherwise any older limiter is paused and a new one
     * started. With a 600000 ms limit, sessionEnv.isSessionActive turns false once elapsed time
     * reaches 600000. Reaching the limit calls stopSession directly, without the event that stop()
     * adds.
     */
    private void startSessionLengthLimiter(Timer scheduler) {
        if (features.getMaxSessionLength() != -1) {
            if (sessionLengthLimiter != null) {
                sessionLengthLimiter.pause();
            }

            sessionLengthLimiter = new SessionLengthLimiter(eventQueue, features, scheduler, sessionListeners, new SessionLengthLimiter.Listener() {
                @Override
                public void onLimitReached() {
                    stopSession();
                }
            });
            sessionLengthLimiter.start();
        }
    }


    /**
     * A null context counts as not granted.
     */
    private boolean hasPermission(Context context, String permission) {
        if (context == null) {
            log("Can't check if " + permission + " exist, context is null");
            return false;
        }

        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Queues a metric only on the change from no data to data, then flushes. Repeated calls while
     * data is already set do nothing.
     */
    private void onDataAvailable() {
        if (sessionEnv.isSessionActive()) {
            if (!session.hasData()) {
                session.setHasData(true);
                HashMap<String, Object> params = new HashMap<>(2);
                params.put("data", "true");
                eventQueue.addEvent(new com.lanviza.events.MetricEvent(15, params));
                Log.d(Constants.TAG, "Data network is available again");

                eventQueue.flush();
            }
        }
    }

    /**
     * Mirror of onDataAvailable for the change to no data, but without a flush.
     */
    private void onDataUnavailable() {
        if (sessionEnv.isSessionActive()) {
            if (session.hasData()) {
                session.setHasData(false);
                HashMap<String, Object> params = new HashMap<>(2);
                params.put("data", "false");
                eventQueue.addEvent(new com.lanviza.events.MetricEvent(15, params));
                Log.d(Constants.TAG, "Data network is unavailable");
            }
        }
    }

    /**
     * Used for debugging
     */
    static void log(String message) {
        Log.v(Constants.TAG, message);
    }

    /**
     * Used for error logging
     */
    private static void logError(String message, Throwable t) {
        Log.e(Constants.TAG, message, t);
    }


    /**
     * @return true if device has a log file
     */
    private static boolean hasLogFile() {
        return new File("/dev/log/main").exists();
    }

    private String normalizeUrl(String serverUrl) {
        if (serverUrl.contains("http://")) {
            serverUrl = serverUrl.replace("http://", "https://");
        } else if (!serverUrl.contains("https")) {
            serverUrl = "https://" + serverUrl;
        }

        if (!serverUrl.endsWith("/")) {
            serverUrl += "/";
        }

        if (!serverUrl.contains("services")) {
            serverUrl += "services/";
        }
        return serverUrl;
    }

    @Override
    public void addHiddenTag(final String tag) {
        hiddenViews.addTag(tag);
    }

    @Override
    public void addHiddenView(View v) {
        hiddenViews.addView(v);
    }

    @Override
    public void addHiddenViewId(Integer viewId) {
        hiddenViews.addViewId(viewId);
    }

    /**
     * Dropped unless a session is active. The metric time is whole seconds since session start, so
     * a request starting 5250 ms after start gets 5. responseTime is stop minus start.
     */
    @Override
    public void addNetworkEvent(URI address, String method, int responseCode, long start, long stop, long sentBytes, long receivedBytes, String errorMessage) {
        if(!sessionEnv.isSessionActive()) {
            Log.d(Constants.TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        HashMap<String, Object> p = new HashMap<>(2);
        p.put("errorCode", "-1");
        p.put("errorMessage", errorMessage);
        p.put("host", address.getHost());
        p.put("method", method);
        p.put("received", String.valueOf(receivedBytes));
        p.put("responseCode", String.valueOf(responseCode));
        p.put("responseTime", String.valueOf(stop - start));
        p.put("sent", String.valueOf(sentBytes));
        p.put("url", address.toString());
        com.lanviza.events.MetricEvent metric = new com.lanviza.events.MetricEvent(24, p);
        metric.setTimestamp((start - session.getStartTime()) / 1000);

        eventQueue.addEvent(metric);
    }

    /**
     * Pending uploads are flushed before the form is turned off; enableFeedback does the same.
     */
    @Override
    public void disableFeedback() {
        com.lanviza.modules.upload.PendingUploads.flush(sessionEnv.getFilesDir(), endpoint);

        if (feedbackForm != null) {
            feedbackForm.setEnabled(false);
        }
    }

    public void enableFeedback() {
        com.lanviza.modules.upload.PendingUploads.flush(sessionEnv.getFilesDir(), endpoint);

        if (feedbackForm != null) {
            feedbackForm.setEnabled(true);
        }
    }

    /**
     * Prepares feedback without a session. It stores the token, registers lifecycle, always
     * rebuilds systemServices and creates the form once. If no features exist, it sets empty ones
     * so the form has features to read.
     */
    @Override
    public void initFeedback(Context context, String appToken, boolean visualFeedbackEnabled) {
        this.appToken = appToken;

        registerLifecycle(context);
        this.context = context.getApplicationContext();
        this.systemServices = new SystemServices(this.context);

        if (feedbackForm == null) {
            feedbackForm = createFeedbackForm(this.context);
        }

        com.lanviza.modules.upload.PendingUploads.flush(sessionEnv.getFilesDir(), endpoint);

        if (features == null) {
            setFeatures("");
        }

        feedbackForm.setEnabled(visualFeedbackEnabled);
    }

    /**
     * Like initFeedback, but it keeps existing systemServices and leaves features and the form's
     * enabled state alone.
     */
    @Override
    public void prepare(Context context, String appToken) {
        this.appToken = appToken;

        registerLifecycle(context);
        this.context = context.getApplicationContext();
        if (this.systemServices == null) {
            this.systemServices = new SystemServices(this.context);
        }
        // ActivityCallbacks reads the form's state on every resume.
        if (feedbackForm == null) {
            feedbackForm = createFeedbackForm(this.context);
        }

        com.lanviza.modules.upload.PendingUploads.flush(sessionEnv.getFilesDir(), endpoint);
    }

    @Override
    public void track(String what) {
        sessionTracker.track(what);
    }

    @Override
    public boolean hasCrashed(Context context) {
        return crashState.hasCrashed(context);
    }

    @Override
    public void enableAllOptions() {
        options.enableAllOptions();
    }

    @Override
    public void disableAllOptions() {
        options.disableAllOptions();
    }

    @Override
    public void removePattern(String pattern) {
        options.removePattern(pattern);
    }

    @Override
    public void addPattern(String pattern) {
        options.addPattern(pattern);
    }

    @Override
    public void setOption(String key, String pattern, float weight) {
        options.setOption(key, pattern, weight);
    }

    @Override
    public void enableExtraOptions() {
        options.enableExtraOptions();
    }

    @Override
    public void removeOption(String key) {
        options.removeOption(key);
    }

    @Override
    public void disableExtraOptions() {
        options.disableExtraOptions();
    }

    @Override
    public void setWeight(float weight) {
        options.setWeight(weight);
    }

    @Override
    public void resetOptions() {
        options.resetOptions();
    }

    /**
     * Uses its own endpoint built from the resolved URL; the controller's serverUrl and endpoint
     * stay unchanged.
     */
    @Override
    public void checkDistribution(Context context, String applicationToken, DistributionStatusListener listener) {
        if (context == null) {
            Log.e(Constants.TAG, "Context cannot be null");
            return;
        }
        this.context = context.getApplicationContext();
        this.systemServices = new SystemServices(this.context);

        String distributionServerUrl = resolveServerUrl(context, serverUrl);
        com.lanviza.core.network.Endpoint distributionEndpoint = serverConfig.createEndpoint(distributionServerUrl);

        new com.lanviza.modules.distribution.DistributionChecker(sessionEnv, distributionEndpoint).check(applicationToken, listener);
    }

    @Override
    public void setLogEventFilter(LogEventFilter logEventFilter) {
        this.logEventFilter = logEventFilter;
    }

    @Override
    public void setScreenName(String screenName) {
        // Queues a screen metric only when the name changes, so the same name twice in a row posts
        // one event.
        if (this.screenName == null || !this.screenName.equals(screenName)) {
            
            this.screenName = screenName;
            HashMap<String, Object> params = new HashMap<>(2);
            params.put("name", screenName);
            eventQueue.addEvent(new com.lanviza.events.MetricEvent(18, params));
        }
    }

    /**
     * Unlike setServerConfig, this keeps the current endpoint. The new config is used the next
     * time an endpoint is built.
     */
    public void replaceServerConfig(com.lanviza.core.network.ServerConfig overriddenServerConfig) {
        this.serverConfig = overriddenServerConfig;
    }

    public void setServerConfig(com.lanviza.core.network.ServerConfig overriddenServerConfig) {
        this.serverConfig = overriddenServerConfig;
        endpoint = serverConfig.createEndpoint(serverUrl);
    }

    @Override
    public void begin(Context context, String appToken) {
        beginWithOptions(context, appToken, null);
    }

    @Override
    public void beginWithOptions(Context context, String appToken, Map<String, String> options) {
        if (initSession(context, appToken, options)) {
            startSession(context, null, false);
        }
    }

    /**
     * The time is float seconds since session start, so a call 12345 ms after start gives 12.345.
     */
    @Override
    public void sendFeedback(String feedback) {
        float timestamp = (System.currentTimeMillis() - session.getStartTime()) / 1000f;

        com.lanviza.library.http.HttpParams params = new com.lanviza.library.http.HttpParams(getBaseParams());
        params.put("sessionToken", session.getToken());
        params.put("text", feedback);
        params.put("timestamp", String.valueOf(timestamp));

        endpoint.sendFeedback(params, new com.lanviza.library.http.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Log.v(Constants.TAG, "Nice! Feedback sent " + response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.e(Constants.TAG, "Failed to send user feedback: " + content, error);
            }
        });

        com.lanviza.modules.upload.PendingUploads.flush(sessionEnv.getFilesDir(), endpoint);
    }

    @Override
    public void updateLocation(Location location) {
        // Ignored until startSession has created the location collector and the location feature
        // is on.
        if (features == null || locationCollector == null || !features.isLocationEnabled()) {
            return;
        }

        locationCollector.setLocation(location);
        locationCollector.collect();
    }

    @Override
    public void addAudioSample(AudioSample sample) {
        if (audioRecorder != null) {
            audioRecorder.addSample(sample);
        }
    }

    @Override
    public void addEvent(final String message) {
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("name", message);
        eventQueue.addEvent(new com.lanviza.events.MetricEvent(25, params));
    }


    @Override
    public void setUserId(String userId) {
        customData.setUserId(userId);
    }

    @Override
    public boolean setAttribute(String key, String value) {
        return customData.setAttribute(key, value);
    }

    @Override
    public void setUserAttributes(String name, Map<String, Object> attributes) {
        customData.setUserAttributes(name, attributes);
    }

    @Override
    public String getSessionUrl() {
        return sessionEnv.getSessionUrl();
    }

    /**
     * The stop event is queued only for an active session, but teardown runs either way.
     */
    @Override
    public void stop() {
        if (sessionEnv.isSessionActive()) {
            eventQueue.addSimpleEvent(19);
        }

        stopSession();
    }


    @Override
    public void addThrowable(Throwable t) {
        sessionModules.addThrowable(t);
    }

    @Override
    public void addData(String data) {
        sessionModules.addData(data);
    }

    /**
     * Used after a code 122 reply, with no previous URL and no visual feedback.
     */
    void startNewSession(Context context) {
        startSession(context, null, false);
    }

    /**
     * Does the local setup for a new session and then sends the start request; the reply arrives
     * in sessionCallback and handleResponse. canStart stays false until that request finishes, so
     * a second call in the meantime only logs.
     */
    void startSession(Context context, String oldSessionUrl, boolean visualFeedback) {
        if (canStart) {
            log("Using LanviZa server endpoint: " + serverUrl);
            canStart = false;
            log("Starting new session, " + this
                    + ", previous session url = "
                    + oldSessionUrl
                    + ". "
                    + "1.9.32");

            session.reset();
            sessionTracker.attach(eventQueue);

            this.context = context.getApplicationContext();

            sessionModules.onSessionStart(this.context);

            if (oldSessionUrl != null) {
                eventQueue.addStringEvent(18, "previousSessionUrl", oldSessionUrl);
            }

            // The first screen name is the class name of the context passed in.
            this.setScreenName(context.getClass().getName());

            // The crash handler is pointed at token-less paths now; installHooks switches them to
            // the session token.
            if (options.getBoolean("enableCrashReporter", true)) {
                com.lanviza.modules.crash.CrashHandler.install(this, CrashPaths.build(sessionEnv.getFilesDir(), null));
            } else {
                com.lanviza.modules.crash.CrashHandler.uninstall();
            }

            // Crash reports and uploads left from earlier runs are sent before the new request
            // goes out.
            crashLogger = new com.lanviza.modules.crash.CrashLogger(endpoint, sessionEnv.getFilesDir());
            crashLogger.sendPending();

            com.lanviza.modules.upload.PendingUploads.flush(sessionEnv.getFilesDir(), endpoint);

            audioRecorder = new com.lanviza.modules.audio.AudioRecorder(sessionEnv);

            this.systemServices = new SystemServices(this.context);

            com.lanviza.core.network.NetworkState.init(systemServices.connectivityManager, systemServices.wifiManager);

            sensorTask = new com.lanviza.modules.sensors.SensorTask();
            locationCollector = new com.lanviza.modules.sensors.collectors.LocationCollector(eventQueue, systemServices.locationManager);

            this.eventQueue.setFilesDir(sessionEnv.getFilesDir());

            // Options from the last reply, or from storage when none has arrived in this process,
            // provide features before the server answers.
            String cachedOptions = this.getCachedOptions(this.context);
            if (cachedOptions != null) {
                Log.d(Constants.TAG, "Cached options was found '" + cachedOptions + "'");
            }
            setFeatures(cachedOptions);

            updateFeedbackForm();

            // baseParams is rebuilt on every start so it reflects the current context, token and
            // settings.
            baseParams = SessionParams.create(this.context, appToken, sessionEnv, systemServices != null ? systemServices.packageManager : null, appSettings != null ? appSettings.getValues() : null);

            // The key event is queued again for this session before the request is sent.
            if (encryptionInit != null) {
                encryptionInit.run();
            }

            boolean crashed = crashState.hasCrashed(this.context);
            long crashTime = crashState.getCrashTime(this.context);

            // visualFeedback fills both flags of the request parameters.
            endpoint.startSession(baseParams.build(this.options, session, customData, crashed, crashTime, encryptor, visualFeedback, visualFeedback), sessionCallback);
        } else {
            log("Can't call more than 1 startSession in parallel");
        }
    }


    @Override
    public void takeScreenshot() {
        if (screenshotTask != null) {
            screenshotTask.run();
        }
    }

    @Override
    public void addScreenshot(Bitmap bitmap) {
        if (screenshotTask != null) {
            screenshotTask.addBitmap(bitmap);
        }
    }

    /**
     * A callback set before screenshots start is kept until installHooks creates the task. A later
     * call before then replaces it.
     */
    @Override
    public void setOnScreenshot(Runnable r) {
        if (screenshotTask != null) {
            screenshotTask.addRunnable(r);
        } else {
            this.pendingRunnable = r;
        }
    }

    /**
     * Saves a crash report through crashLogger, which startSession or installCrashHandler creates.
     * With an active session and screenshots enabled, it captures the screen first and saves in
     * the capture callback. Otherwise it saves at once with a null capture.
     */
    @Override
    public void didCrash(final String message, final String stackTrace) {
        com.lanviza.modules.capture.CrashCaptureCallback crashCallback = new com.lanviza.modules.capture.CrashCaptureCallback() {
            @Override
            public void onCaptureDone(CaptureResult captureResult) {
                Map<String, String> params = getBaseParams();

                params.put("deviceData", sessionEnv.getDeviceData().toString());
                params.put("userId", sessionEnv.getUserId());
                params.put("sessionAttributes", sessionEnv.getSessionAttributes().toString());
                params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                params.put("message", message);
                params.put("stackTrace", stackTrace);

                crashLogger.save(session.getToken(), params);

                sessionModules.onCrash(context, captureResult);
            }
        };

        if (sessionEnv.isSessionActive()) {
            eventQueue.onCrash();
            if (features != null && features.isScreenshotsEnabled()) {
                // take screen capture of this crash
                ScreenshotTask.captureCrash(sessionEnv, lifecycleCallbacks, crashCallback);
                return;
            }
        }

        crashCallback.onCaptureDone(null);
    }

    @Override
    public void didCrash(Thread t, Throwable throwable) {
        didCrash(throwable.getMessage(), StackTraces.format(throwable));
    }

    /**
     * pause and resume combine with the background state: after resume, tasks stay paused while
     * the app is still in the background.
     */
    @Override
    public void pause() {
        paused = true;
        pauseSensors();
        pauseSessionTasks();
    }

    @Override
    public void resume() {
        paused = false;
        resumeSessionTasks();
    }

    /**
     * A token that differs from an earlier one is rejected. Before any session token exists,
     * system services and the crash logger are set up once and pending reports are sent.
     */
    @Override
    public void installCrashHandler(Context context, String appToken) {
        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        if (appToken == null) {
            throw new NullPointerException("App token cannot be null.");
        }

        if (this.appToken != null && !appToken.equals(this.appToken)) {
            throw new InvalidParameterException("Given app token conflicts with previously provided one.");
        }

        this.context = context.getApplicationContext();
        this.appToken = appToken;

        if (this.session.getToken() == null) {
            if (this.systemServices == null) {
                this.systemServices = new SystemServices(this.context);
            }

            if (this.crashLogger == null) {
                crashLogger = new com.lanviza.modules.crash.CrashLogger(endpoint, sessionEnv.getFilesDir());
                crashLogger.sendPending();
            }
        }

        com.lanviza.modules.crash.CrashHandler.install(this, CrashPaths.build(sessionEnv.getFilesDir(), null));
    }

    @Override
    public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        this.feedbackOptions = feedbackOptions;
        if (feedbackForm != null) {
            feedbackForm.setFeedbackOptions(this.feedbackOptions);
        }
    }

    @Override
    public void setFeedbackVerifier(FeedbackVerifier feedbackVerifier) {
		this.feedbackVerifier = feedbackVerifier;
        if (feedbackForm != null) {
			feedbackForm.setVerifier(feedbackVerifier);
        }
    }

    /**
     * The override goes through normalizeUrl, and the endpoint is rebuilt right away.
     */
    @Override
    public void setServerEndpoint(String override) {
        serverUrl = normalizeUrl(override);
        endpoint = serverConfig.createEndpoint(serverUrl);
    }

    /**
     * Feeds the line through the same path as reader output, stamped with the current wall-clock
     * time, so the filters and encryption apply to it.
     */
    @Override
    public void addLog(String tag, String message) {
        try {
            logListener.onLogLine(System.currentTimeMillis(), "V", tag, message);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void addFile(File file) {
        sessionModules.addFile(file);
    }

    String resolveServerUrl(Context context, String serverUrl) {
        return RemoteConfig.resolveServerUrl(context, serverUrl);
    }

    void storeEndpoints(Context context, String serverEndpoint, String uploadEndpoint) {
        RemoteConfig.storeEndpoints(context, serverEndpoint, uploadEndpoint);
    }

    private String getCachedOptions(Context context) {
        if (remoteConfig != null) {
            return remoteConfig.getOptions();
        }
        return RemoteConfig.loadOptions(context);
    }

    private int getCachedValue(Context context) {
        if (remoteConfig != null) {
            return remoteConfig.getCachedValue();
        }
        return RemoteConfig.loadValue(context);
    }

    /**
     * Duplicates, checked with equals, are ignored.
     */
    @Override
    public void addSessionStateListener(SessionStateListener listener) {
        if (!this.sessionListeners.contains(listener)) {
            this.sessionListeners.add(listener);
        }
    }

    /**
     * Only the first call takes effect. A fresh 32-byte AES key and 16-byte IV are generated. Each
     * is Base64-encoded, RSA-encrypted with the given key and sent in an event. AES then encrypts
     * log text and screenshots.
     */
    @Override
    public void setPublicKey(String key) {
        if (this.encryptor != null) {
            addLog(Constants.TAG, "Cannot setPublicKey twice. Request ignored.");
            Log.e(Constants.TAG, "Cannot setPublicKey twice. Request ignored.");
            return;
        }

        final SecureBytes secureRandom = new SecureBytes();
        final byte[] aesKey = secureRandom.nextBytes(32);
        final byte[] aesIv = secureRandom.nextBytes(16);

        try {
            final RsaEncryptor rsa = new RsaEncryptor(key);

            encryptionInit = new Runnable() {

                private int lastHash = 0;

                @Override
                public void run() {
                    try {
                        // Sends once per session object: when the session has not started, or when
                        // its hashCode differs from the last one sent.
                        if (session.getStartTime() == 0 || lastHash != session.hashCode()) {
                            lastHash = session.hashCode();

                            HashMap<String, Object> params = new HashMap<>(4);
                            params.put("type", 28);
                            params.put("version", 1);
                            params.put("aesKey", rsa.encrypt(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
                            params.put("aesIv", rsa.encrypt(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8")));
                            eventQueue.addEvent(new com.lanviza.events.MetricEvent(16, params));
                        }
                    } catch (Exception e) {
                        addLog(Constants.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        Log.e(Constants.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
                        eventQueue.addEvent(new com.lanviza.events.StatusEvent(29));
                        // A failure while sending replaces the AES encryptor set below with
                        // NoEncryption.
                        encryptor = new NoEncryption();
                    }
                }
            };

            // The encryptor is set before the first run, so a failure inside run can still replace
            // it.
            encryptor = new AesEncryptor(aesKey, aesIv, false);
            encryptionInit.run();

        } catch (Exception e) {
            addLog(Constants.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            Log.e(Constants.TAG, "Could not initialize encryption. Public key is invalid. Please refer to documentation.");
            eventQueue.addEvent(new com.lanviza.events.StatusEvent(29));
            encryptor = new NoEncryption();
        }
    }

    void unregisterLifecycle() {
        if (context != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    boolean isReady() { return canStart; }

    void showFeedbackForm() {
        if (feedbackForm != null) {
            feedbackForm.show();
        }
    }

    /**
     * True when no task exists. Otherwise it is true only if the log reader, stats, sensors and
     * every view handler report paused.
     */
    boolean allTasksPaused() {
        boolean result = true;

        if (logReader != null) {
            result = logReader.isPaused();
        }

        if (statsTask != null) {
            result = result && statsTask.isPaused();
        }

        if (sensorTask != null) {
            result = result && sensorTask.isPaused();
        }

        for (ViewHandlers.Handler viewHandler : viewHandlers) {
            result = result && viewHandler.isPaused();
        }

        return result;
    }
}
