// Stand-in for the host: starts the backend and the console as services.
package hoststub;

import com.ibm.workplace.notes.ipc.IDispatcherService;

import java.io.File;
import java.util.function.Function;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	public void start(BundleContext context) {
		Backend.folder = new File(context.getProperty(Launcher.BACKEND_FOLDER));
		Backend backend = new Backend();
		context.registerService(IDispatcherService.class, backend, null);
		context.registerService(Function.class, new Console(backend), null);
	}

	/**
	 * OSGi unregisters the bundle's services itself when the bundle stops.
	 */
	public void stop(BundleContext context) {
	}
}
