/*
 * Runs Robolectric tests with one change to the sandbox's class loading; everything else comes
 * from RobolectricTestRunner.
 */
package com.velmevex.videoringer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Makes the sandbox take the project's ITelephony (stubs/) instead of android-all's copy. */
public class TelephonyTestRunner extends RobolectricTestRunner {

	public TelephonyTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for the method, so the rest of the sandbox setup
		// is kept, and only ITelephony is left to the test classpath instead of the sandbox's
		// instrumented copy.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}
}
