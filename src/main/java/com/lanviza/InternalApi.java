/*
 * Declares the whole surface the app calls: session start, pause, resume and stop, recording
 * inputs such as logs, files, screenshots, audio, locations and network events, masking of views,
 * feedback, crash handling, distribution checks and the option switches. The option calls
 * (enableAllOptions, disableAllOptions, addPattern, removePattern, setOption, removeOption,
 * setWeight, enableExtraOptions, disableExtraOptions, resetOptions) share their names and
 * arguments with Options, whose toJson output the start request sends.
 */
package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import java.io.File;
import java.net.URI;
import java.util.Map;

/** What the SDK offers the app. */
public interface InternalApi {
    /**
     * The three hide calls take the kinds of key HiddenViews stores: a tag string, which is
     * compared with String.valueOf of a view's tag, a view object, or a view id.
     */
    void addHiddenTag(String tag);

    void addHiddenView(View v);

    void addHiddenViewId(Integer viewId);

    void addNetworkEvent(
            URI address,
            String method,
            int responseCode,
            long start,
            long stop,
            long sentBytes,
            long receivedBytes,
            String errorMessage);

    void disableFeedback();

    void initFeedback(Context context, String appToken, boolean visualFeedbackEnabled);

    void prepare(Context context, String appToken);

    void track(String what);

    boolean hasCrashed(Context context);

    void enableAllOptions();

    void disableAllOptions();

    void removePattern(String pattern);

    void addPattern(String pattern);

    /**
     * Takes the same arguments as Options.setOption, which stores the pattern and weight as one
     * JSON entry under the key, replacing any earlier entry.
     */
    void setOption(String key, String pattern, float weight);

    void enableExtraOptions();

    void removeOption(String key);

    void disableExtraOptions();

    void setWeight(float weight);

    void resetOptions();

    /**
     * The verdict arrives through the listener: onDistributionStatus for the server's answer,
     * onDistributionCheckFailed with the error when the check fails.
     */
    void checkDistribution(
            Context context, String applicationToken, DistributionStatusListener listener);

    void setLogEventFilter(LogEventFilter logEventFilter);

    void setScreenName(String screenName);

    void begin(Context context, String appToken);

    void beginWithOptions(Context context, String appToken, Map<String, String> options);

    void sendFeedback(String feedback);

    void updateLocation(Location location);

    void addAudioSample(AudioSample sample);

    void addEvent(String message);

    void setUserId(String userId);

    boolean setAttribute(String key, String value);

    void setUserAttributes(String name, Map<String, Object> attributes);

    String getSessionUrl();

    void stop();

    void addThrowable(Throwable t);

    void addData(String data);

    void takeScreenshot();

    void addScreenshot(Bitmap bitmap);

    void setOnScreenshot(Runnable r);

    void didCrash(String message, String stackTrace);

    void pause();

    void resume();

    void installCrashHandler(Context context, String appToken);

    void setFeedbackOptions(FeedbackOptions feedbackOptions);

    void setFeedbackVerifier(FeedbackVerifier feedbackVerifier);

    void setServerEndpoint(String override);

    void addLog(String tag, String message);

    void addFile(File file);

    void addSessionStateListener(SessionStateListener listener);

    void setPublicKey(String key);
}
