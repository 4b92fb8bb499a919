/*
 * Application class that builds the dependency component at start and watches every activity's
 * lifecycle. A count of started activities marks entry to the foreground (0 to 1) and exit from it
 * (1 to 0). On entry it sends prv_ack when the session store holds items, and it reloads and
 * resends requests saved in wus_ft. On exit it writes the pending queue to that file.
 * trackingState follows these phases and TabsActivity's creation and destruction.
 */
package com.dorronia.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dorronia.di.AppComponent;
import com.dorronia.di.AppModule;
import com.dorronia.di.DaggerAppComponent;
import com.dorronia.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class DorroNiaApp  extends android.support.multidex.MultiDexApplication
        implements Application.ActivityLifecycleCallbacks{

    /**
     * Rises in onActivityStarted and falls in onActivityStopped. When one activity switches to
     * another, the new one usually starts before the old one stops, so the count stays above 0.
     */
    private int startedActivities;
    // 1000 while in use, 1001 once every activity is stopped, 1002 at start and after TabsActivity is destroyed
    private int trackingState;
    private com.google.android.gms.analytics.Tracker tracker;

    /**
     * synchronized so that concurrent first calls create a single tracker.
     */
    public synchronized com.google.android.gms.analytics.Tracker getTracker() {
        if (tracker == null) {
            tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
    /**
     * The reference to component.
     */
    private AppComponent appComponent;

    /**
     * Create component to use in Android Application.
     *
     * @param application used in Module.
     * @return AppComponent to add Modules to inject.
     */
    protected AppComponent createAppComponent(
            final DorroNiaApp application) {
        return DaggerAppComponent.builder().module(new AppModule(application)).build();
    }

    protected boolean fileExists(String fileName) {
        File file = getFileStreamPath(fileName);
        return file.exists();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Support library initialisation for this application.
        android.support.multidex.MultiDex.install(this);
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public int getTrackingState(){
        return trackingState;
    }

    /**
     * Serializes the whole pending queue into wus_ft, replacing earlier content, then clears the
     * in-memory queue. The clear runs only after writeObject returns, so a failed write leaves the
     * queue intact; an empty queue writes nothing.
     */
    protected void saveQueue() {
        FileOutputStream output = null;
        ObjectOutputStream oOutput = null;
        LinkedBlockingQueue<FailedRequest> queue = PendingRequests.getInstance().getPending();
        if (queue.size()>0) {
            try {
                output = openFileOutput("wus_ft", Context.MODE_PRIVATE);
                if (output != null) {
                    oOutput = new ObjectOutputStream(output);
                    oOutput.writeObject(queue);
                    queue.clear();
                }
            } catch (Exception e) {
                LogUtils.logException(e);
            } finally {
                try {
                    if (output != null) output.close();
                    if (oOutput != null) oOutput.close();
                } catch (IOException ex) {
                    LogUtils.logException(ex);
                }
            }
        }
    }

    @SuppressWarnings ("unchecked")
    protected void loadQueue() {
        FileInputStream input = null;
        ObjectInputStream oInput = null;

        try {
            input = openFileInput("wus_ft");
            if (input != null) {
                oInput = new ObjectInputStream(input);
                LinkedBlockingQueue<FailedRequest> queue =
                        (LinkedBlockingQueue<FailedRequest>) oInput.readObject();
                PendingRequests.getInstance().drainFrom(queue);
            }
        } catch (ClassNotFoundException cnfe) {
            LogUtils.logException(cnfe);
        } catch (IOException e) {
            LogUtils.logException(e);
        } finally {
            try {
                if (input != null) input.close();
                if (oInput != null) oInput.close();
                deleteFile("wus_ft");
            } catch (IOException ex) {
                LogUtils.logException(ex);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // getLocalClassName drops the package only when it matches the application's package, so
        // both forms of the name are compared.
        String activityName = activity.getLocalClassName();
        if (activityName.equals("com.dorronia.modules.TabsActivity")||
                activityName.equals("modules.TabsActivity")) {
           this.trackingState = 1000;
        }
    }

    @Override
    public void onActivityStarted(Activity activity){
        if (startedActivities == 0) {
            trackingState = 1000;
            // On entry to the foreground, a non-empty SessionStore sends prv_ack asynchronously
            // with both remaining arguments null.
            if (!SessionStore.getInstance().items.isEmpty()) {
                ApiClient api = new ApiClient(getApplicationContext());
                String url = api.buildUrl("prv_ack", (String[]) null);
                api.sendAsync(url, null, null);
            }
            // Loading consumes the saved file; the restored requests are then resent.
            if (fileExists("wus_ft")){
                this.loadQueue();
                PendingRequests.getInstance().resendPending(this);
            }
        }
        startedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity){}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // The last started activity has stopped, so the pending queue is saved to disk.
        if (startedActivities == 0) {
            trackingState = 1001;
            saveQueue();
        }
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
        String activityName = activity.getLocalClassName();
        if (activityName.equals("com.dorronia.modules.TabsActivity")||
                activityName.equals("modules.TabsActivity")) {
            this.trackingState = 1002;
            ShortcutHelper.addShortcut(this);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle){}

    @Override
    public void onCreate(){
        super.onCreate();
        // Registered before any activity is created, so the first one is seen; appComponent stays
        // null until the next line.
        registerActivityLifecycleCallbacks(this);
        appComponent = createAppComponent(this);
        trackingState = 1002;
    }
}
