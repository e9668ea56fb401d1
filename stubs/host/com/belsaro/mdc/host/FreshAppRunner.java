/*
 * Host part (Robolectric on the JVM): each test in a new process. On the phone each start of the
 * app is a new process, so the app's singletons (AppDb, AppParams, AppLogin, BtPrintManager, the
 * forms' static tables, ...) start empty. Robolectric gives each test a new Application but keeps
 * one class loader, so a test that starts the app would find the singletons of the test before
 * (their database, settings and flags). This runner gives each test method its own sandbox (class
 * loader), so the app's static state starts fresh, as in a new process.
 *
 * Use: @RunWith(FreshAppRunner.class) on a test class that starts the app (e.g. through Driver).
 */
package com.belsaro.mdc.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class FreshAppRunner extends RobolectricTestRunner {

    public FreshAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** A configuration that differs per test method (by a class name no one loads): a sandbox of its own. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(FreshAppRunner.class.getName() + "$" + method.getDeclaringClass().getName()
                        + "$" + method.getName())
                .build();
    }
}
