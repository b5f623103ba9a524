/*
 * Stand-in for Firebase Remote Config; no registry here serves it.
 * There is no config server: a fetch succeeds and activates nothing new, so the values are the
 * defaults loaded from the app's XML resource.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final List<String> TRUE_VALUES = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Loads the defaults from a resource of the form defaultsMap / entry / key, value.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // Like Firebase without a Context, it takes the running application.
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String key = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlResourceParser.START_TAG) {
                    continue;
                }
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if ("value".equals(parser.getName()) && key != null) {
                    values.put(key, parser.nextText());
                    key = null;
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "defaults not read", e);
        } finally {
            parser.close();
        }
        return Tasks.forResult(null);
    }

    /**
     * Fetches and activates. With no server the task succeeds and the values stay the defaults.
     */
    public Task<Boolean> fetchAndActivate() {
        // Answers true even though nothing new was activated; Firebase answers false when the
        // fetched values were already active.
        return Tasks.forResult(true);
    }

    public long getLong(String key) {
        String value = values.get(key);
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        String value = values.get(key);
        return value != null && TRUE_VALUES.contains(value.trim().toLowerCase());
    }
}
