/*
 * Read-only accessors through which modules reach the session's shared state: identity strings,
 * timing, features, network endpoint, event queue, encryptor and hidden views. AudioRecorder and
 * ScreenshotTask use isSessionActive, getSessionStartTime, getEncryptor, getEventQueue and
 * getHiddenViews, and fall back to NoEncryption when getEncryptor returns null.
 */
package com.lanviza.lifecycle;

import com.lanviza.core.network.Endpoint;
import com.lanviza.core.network.ServerConfig;
import com.lanviza.features.Features;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;
import com.lanviza.session.RemoteConfig;
import com.lanviza.session.Session;
import com.lanviza.util.Encryptor;

import org.json.JSONObject;

/** The controller's live state as the modules see it. */
public interface SessionEnvironment {
    boolean isCrashHandlerInstalled();

    RemoteConfig getRemoteConfig();

    Session getSession();

    String getFilesDir();

    JSONObject getDeviceData();

    boolean isSessionActive();

    /**
     * In ms since the epoch, as AudioRecorder subtracts it from AudioSample times.
     */
    long getSessionStartTime();

    String getSessionUrl();

    String getUserId();

    String getScreenName();

    String getServerUrl();

    String getAppToken();

    String getPlatformId();

    String getVersionCode();

    String getVersionName();

    String getAppName();

    String getPackageName();

    String getCachedValueString();

    Features getFeatures();

    ServerConfig getServerConfig();

    EventQueue getEventQueue();

    Endpoint getEndpoint();

    Encryptor getEncryptor();

    HiddenViews getHiddenViews();

    JSONObject getSessionAttributes();
}
