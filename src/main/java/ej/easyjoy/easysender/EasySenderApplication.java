package ej.easyjoy.easysender;

import android.app.Application;
import android.content.Intent;

/**
 * Hands Tools the application context, starts analytics and the background service.
 */
public class EasySenderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Tools.init(this);
        Analytics.init(this);
        startService(new Intent(this, JobService.class));
    }
}
