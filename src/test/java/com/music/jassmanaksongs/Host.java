package com.music.jassmanaksongs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays Android's part under Robolectric and no more: answers the app's binds with one live
 * instance per service, hands every started intent to its service, runs the main looper while
 * IntentService workers finish, reports external storage mounted, and gives MediaPlayer the media
 * info a device's decoder would (a readable source plays for TRACK_MILLIS; an address that does
 * not answer cannot be prepared).
 */
public final class Host
{
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    /**
     * Robolectric lists a bind among the started services; Android never hands a bind to
     * onStartCommand, so the binds are noted here (robolectric.properties installs this shadow).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binds extends ShadowContextImpl
    {
        static final Set<Intent> bound = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            bound.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Robolectric's showDialog prepares a dialog only when it creates it, and keeps its managed
     * dialogs out of the saved state; this lets Android's own Activity code run instead
     * (robolectric.properties installs this shadow).
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity
    {
        @RealObject Activity activity;

        @Implementation
        protected void showDialog(int id)
        {
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real
        {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }
    }

    Host()
    {
        Binds.bound.clear();
        // Android gives each process its own; Robolectric keeps the support library's singleton
        // (and every receiver an earlier test's screen left in it) from test to test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                return isReadable(ReflectionHelpers.<String>getField(source, "dataSource")) ? new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0) : null;
            }
        });
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    private static boolean isReadable(String source)
    {
        if (!source.startsWith("http"))
        {
            return true;
        }
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(source).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            boolean ok = connection.getResponseCode() == 200;
            connection.disconnect();
            return ok;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /** The one live instance of a service class, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null)
        {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            Intent intent = new Intent(app, type);
            ComponentName name = new ComponentName(app, type);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
            if (type == AudioService.class)
            {
                // The screen binds the player with its START and PLAY intents.
                shadowApp.setComponentNameAndServiceForBindService(name, controller.get().onBind(intent));
            }
        }
        return (T)controller.get();
    }

    /** Destroys the live instance, as Android does once a service is stopped and unbound. */
    void destroy(Class<? extends Service> type)
    {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null)
        {
            settle();
            controller.destroy();
        }
    }

    /** Hands an intent to its service, as startService does on a device. */
    void start(Intent intent)
    {
        app.startService(intent);
        settle();
    }

    ActivityController<Audio469159> launch(Intent intent)
    {
        ActivityController<Audio469159> controller = Robolectric.buildActivity(Audio469159.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs started services, the main looper and the IntentService workers until all are idle. */
    void settle()
    {
        for (int round = 0; round < 500; round++)
        {
            boolean worked = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null)
            {
                worked = true;
                if (Binds.bound.remove(intent))
                {
                    continue;
                }
                try
                {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    ServiceController<? extends Service> controller = services.get(type);
                    if (controller == null)
                    {
                        service(type);
                        controller = services.get(type);
                    }
                    controller.get().onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalStateException(e);
                }
            }
            for (ServiceController<? extends Service> controller : services.values())
            {
                if (controller.get() instanceof IntentService)
                {
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    if (looper != null && !shadowOf(looper).isIdle())
                    {
                        worked = true;
                        shadowOf(looper).idle();
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!worked && shadowOf(Looper.getMainLooper()).isIdle())
            {
                return;
            }
        }
    }

    /** Settles until the condition holds (background tasks and sockets included), at most 10 s. */
    boolean waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            settle();
            if (condition.call())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
