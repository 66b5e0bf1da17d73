package com.elrora.mmm;

import android.content.Context;
import android.os.Environment;

import com.elrora.data.PatientDBHelper;
import com.elrora.mmm.host.StoreBillingService;
import com.elrora.mmmminisystem.MMMConfiguration;
import com.elrora.syncserver.SyncServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Robolectric host that the tests and the start share: the app runs as on a device, with
 * Environment.getDataDirectory()/data/&lt;package&gt; being the app's own data folder.
 */
public class AppRunner extends RobolectricTestRunner {

    static {
        // One sync server stand-in a JVM; the app's Production configuration reads its address.
        if (System.getProperty("mmm.sync.url") == null) {
            System.setProperty("mmm.sync.url", SyncServer.start());
        }
        // Binding a service of the app creates it and hands its onBind binder to the connection, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            linkDataDir(RuntimeEnvironment.getApplication());
            super.beforeTest(method);
            StoreBillingService.install(RuntimeEnvironment.getApplication(), StoreBillingService.class);
        }

        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            // The next test's app starts as a new process would: no configuration, no open database.
            ReflectionHelpers.setStaticField(MMMApplication.class, "configuration", null);
            ReflectionHelpers.setStaticField(MMMConfiguration.class, "instance", null);
            ReflectionHelpers.setStaticField(PatientDBHelper.class, "instance", null);
        }
    }

    /** Points &lt;ANDROID_DATA&gt;/data/&lt;package&gt; at the app's data folder, before the database is opened. */
    static void linkDataDir(Context app) {
        try {
            Path target = app.getDataDir().toPath();
            Files.createDirectories(target);
            Path link = Paths.get(Environment.getDataDirectory().getPath(), "data", app.getPackageName());
            Files.createDirectories(link.getParent());
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, target);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to link the app's data folder.", e);
        }
    }
}
