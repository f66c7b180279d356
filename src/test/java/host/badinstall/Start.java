package host.badinstall;

import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The start with the engine library missing: the library loader is left uninstrumented, so its
 * System.loadLibrary fails for real.
 */
@RunWith(Start.NoEngineLibrary.class)
public class Start extends host.Start {
    /**
     * Every test class of this package runs under this runner; this subclass runs host.Start's
     * start() without the library.
     */
    public static class NoEngineLibrary extends RobolectricTestRunner {
        public NoEngineLibrary(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The extra instrumented package keeps this sandbox apart from the others: Robolectric
            // tells sandboxes apart by what they instrument, not by what they leave out.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentClass("com.mz.jix.libload.LibLoader")
                    .addInstrumentedPackage("host.badinstall").build();
        }
    }
}
