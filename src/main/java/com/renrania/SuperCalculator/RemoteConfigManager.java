/*
 * Sets up Firebase Remote Config and fetches fresh values, then logs the launch_ad_show value.
 * init must run initConfig before fetchConfig because the fetch uses the remoteConfig field that
 * initConfig fills. getInstance hands out one shared manager, keeping the context from its first
 * call and ignoring later ones.
 */
package com.renrania.SuperCalculator;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigManager {
    private FirebaseRemoteConfig remoteConfig;

    static RemoteConfigManager instance;

    Context context;

    public RemoteConfigManager() {
    }

    public RemoteConfigManager(Context context) {
        this.context = context;
    }

    public static RemoteConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {
                if (instance == null) {
                    instance = new RemoteConfigManager(context);
                }
            }
        }
        return instance;
    }

    private void logLaunchAdFlag() {
        // Read after the fetch completes, so it comes from activated fetched values or from the
        // XML defaults.
        String show = remoteConfig.getString("launch_ad_show");
        if (show != null) {
            Log.e("SuperCalculator", "launch_ad_show" + show);
        }
    }

    private void fetchConfig() {
        try {
            // 3600 * 2 seconds, so values cached within the last two hours are reused instead of
            // fetched again.
            long cacheExpiration = 3600 * 2;
            remoteConfig
                    .fetch(cacheExpiration)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                remoteConfig.activateFetched();
                            }
                            // Runs whether or not the fetch succeeded; on failure the previously
                            // active or default value is logged.
                            logLaunchAdFlag();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(true)
                    .build();

            remoteConfig.setConfigSettings(configSettings);
            // Defaults from the XML resource answer any key until fetched values are activated.
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        initConfig();
        fetchConfig();
    }
}
