package com.mivorio.dev230101.app308857;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Android system's part under Robolectric for the start and the tests: it tells the
 * media player about every sound, connects bindService to one running instance of each bound
 * service and runs the services the app starts. Not app code.
 */
public final class SystemHost {

    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private static int startId;

    private SystemHost() {
    }

    /**
     * Call once a test, before the app starts: Robolectric resets its shadows between tests, and
     * this starts a new process's broadcast manager, so no receiver of an earlier test is left.
     */
    public static void install() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        services.clear();
        startId = 0;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // bindService is matched on component and action, so each intent the app binds with is listed.
        bindOnly.clear();
        bind(SoundboardService.class, "com.mivorio.dev230101.app308857.soundboard.action.START", true);
        bind(AudioCacheService.class, "com.mivorio.dev230101.app308857.AudioCache.action.START", true);
        bind(AudioCacheService.class, null, true);
        bind(AudioService.class, null, true);
        // The screen's play intent is started, and also bound when it plays before the service is bound.
        bind(SoundboardService.class, "com.mivorio.dev230101.app308857.soundboard.action.PLAY", false);
    }

    private static void bind(Class<? extends Service> serviceClass, String action, boolean onlyBound) {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(application, serviceClass);
        Intent intent = new Intent(action).setComponent(component);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                service(serviceClass).onBind(intent));
        if (onlyBound) {
            bindOnly.add(new Intent.FilterComparison(intent));
        }
    }

    /** The one running instance of a (not intent) service, created on first use. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Runs the services started so far, and those they start, as the system would. */
    public static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        idle();
        for (int round = 0; round < 50; round++) {
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists each bindService intent among the started ones too.
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            run(intent);
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static void run(Intent intent) {
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // Each start of an intent service gets a fresh instance that handles the one intent.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(
                    (Class<? extends IntentService>) serviceClass, intent).create();
            try {
                // onHandleIntent is protected: look it up in the class that declares it.
                Class<?> declaring = serviceClass;
                while (!hasOnHandleIntent(declaring)) {
                    declaring = declaring.getSuperclass();
                }
                Method onHandleIntent = declaring.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(controller.get(), intent);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            controller.destroy();
        } else {
            service((Class<? extends Service>) serviceClass).onStartCommand(intent, 0, ++startId);
        }
    }

    private static boolean hasOnHandleIntent(Class<?> serviceClass) {
        try {
            serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Idles the main looper, letting started AsyncTasks finish in between. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (int round = 0; round < 3; round++) {
            // AsyncTask.execute runs tasks one after another: a marker queued now runs after them.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
