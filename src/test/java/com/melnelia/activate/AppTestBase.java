/*
 * Gives every Robolectric test in the package a clean start by nulling, through reflection, the
 * static singletons and remote-recording flags the app keeps across application instances, and by
 * emptying the shared observer list. JUnit runs this @Before ahead of any subclass @Before. launch
 * and idle are shared helpers that start the main activity and drain the paused main looper.
 */
package com.melnelia.activate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.Prefs;
import com.melnelia.sharedlib.RRManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Each test gets a new application from Robolectric, but the app keeps its singletons in static
 * fields: they are cleared here so no test sees another's state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void resetSingletons() throws Exception {
        // Nulled so the next getInstance or initInstance builds a manager tied to this test's
        // application.
        setStatic(ActivatorManager.class, "sManager", null);
        setStatic(ActivatorDemoManager.class, "sManager", null);
        setStatic(ActivatorTutorialManager.class, "sManager", null);
        setStatic(Prefs.class, "sPrefs", null);
        setStatic(Prefs.class, "sSharedPrefs", null);
        // Plain static booleans, so a test that left master or slave mode on would leak it into
        // the next test.
        setStatic(RRManager.class, "mRRModeMaster", false);
        setStatic(RRManager.class, "mRRModeSlave", false);
        Field observers = ActivatorInterfaceObservers.class.getDeclaredField("mObservers");
        observers.setAccessible(true);
        ((List<?>) observers.get(null)).clear();
    }

    /**
     * Throws NoSuchFieldException if the name does not exist; setAccessible allows writing private
     * statics.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static ActivateMainActivity launch() {
        // setup() takes the activity through create, start and resume; idling afterwards runs what
        // those steps posted before the test looks at any view.
        ActivateMainActivity activity = Robolectric.buildActivity(ActivateMainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper; the clock does not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
