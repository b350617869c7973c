// Stand-in for the host: starts Equinox with every bundle on the class path and feeds its console.
package hoststub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Launcher {
	/** The framework property that names the backend folder. */
	static final String BACKEND_FOLDER = "hoststub.backend";
	private final Framework framework;
	private final List<Throwable> errors = new CopyOnWriteArrayList<>();
	private final Function<String, String> console;

	/** Usage: Launcher BACKEND_FOLDER WORK_FOLDER, then console commands on standard input. */
	public static void main(String[] args) throws Exception {
		Launcher launcher = new Launcher(new File(args[0]), new File(args[1]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			System.out.println(launcher.run(line));
		}
		launcher.stop();
	}

	@SuppressWarnings("unchecked")
	public Launcher(File backend, File work) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(work, "framework").getAbsolutePath());
		// Each new framework starts from clean storage, so restart installs the bundles again. The
		// instance area is not cleaned, so what was stored there survives a restart on the same
		// work folder.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("osgi.instance.area", new File(work, "instance").getAbsoluteFile().toURI().toString());
		config.put(BACKEND_FOLDER, backend.getAbsolutePath());
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		context.addFrameworkListener(event -> {
			if (event.getType() == FrameworkEvent.ERROR) {
				errors.add(event.getThrowable());
				event.getThrowable().printStackTrace();
			}
		});
		List<Bundle> bundles = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry).getAbsoluteFile();
			String name = symbolicName(file);
			// org.eclipse.osgi is the running framework itself, so it is not installed as a
			// bundle.
			if (name != null && !name.equals("org.eclipse.osgi")) {
				bundles.add(context.installBundle("reference:file:" + file.getPath()));
			}
		}
		for (Bundle bundle : bundles) {
			// OSGi refuses to start a fragment; fragments attach to their host bundle when it
			// resolves.
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
		console = context.getService(context.getServiceReference(Function.class));
	}

	/** The Bundle-SymbolicName of a jar or folder, without its directives; null when it is no bundle. */
	private static String symbolicName(File file) throws IOException {
		Manifest manifest = null;
		if (file.isDirectory()) {
			File mf = new File(file, JarFile.MANIFEST_NAME);
			if (mf.isFile()) {
				try (InputStream in = new FileInputStream(mf)) {
					manifest = new Manifest(in);
				}
			}
		} else if (file.isFile()) {
			try (JarFile jar = new JarFile(file)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
		return name == null ? null : name.split(";")[0].trim();
	}

	/** Passes one command to the host console and returns its answer. */
	public String run(String command) {
		return console.apply(command);
	}

	/** Stops the framework; fails with the first error that the framework reported. */
	public void stop() throws Exception {
		framework.stop();
		// A timeout of 0 waits until the stop completes, so errors reported during shutdown are in
		// the list before it is checked.
		framework.waitForStop(0);
		if (!errors.isEmpty()) {
			throw new Exception("the framework reported an error", errors.get(0));
		}
	}
}
