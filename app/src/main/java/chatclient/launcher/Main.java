/* The client stand-in's launcher: starts Equinox on the bundles in plugins/ beside this jar and runs the client application. */
package chatclient.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Main {

	private static final Map<String, String> START = Map.of(
			"org.eclipse.equinox.common", "@2:start",
			"org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start");

	public static void main(String[] args) throws Exception {
		// home is the folder of the jar this class was loaded from. plugins/ and test-plugins/ are
		// looked up beside it, and it also becomes the install area.
		File home = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		List<String> rest = new ArrayList<>();
		// application starts as the client application. -application and -tests both replace it,
		// so whichever of them comes last on the command line wins.
		String user = null, application = "chatclient.host.client", data = null;
		List<File> dirs = new ArrayList<>(List.of(new File(home, "plugins")));
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "-user" -> user = args[++i];
				case "-application" -> application = args[++i];
				case "-data" -> data = args[++i];
				// -tests adds test-plugins/ to the scanned folders, so its bundles load together
				// with those of plugins/.
				case "-tests" -> { dirs.add(new File(home, "test-plugins")); application = "com.ibm.collaboration.realtime.chatwindow.tests"; }
				// Arguments not recognised here are passed unchanged to EclipseStarter.run.
				default -> rest.add(args[i]);
			}
		}
		if (user != null)
			System.setProperty("chat.user", user);
		// Without -data each user gets a separate instance area. For example, -user u1 gives
		// <user.home>/.chatclient/u1, and no -user gives .../default.
		if (data == null)
			data = new File(System.getProperty("user.home"), ".chatclient/" + (user == null ? "default" : user)).getPath();
		// A fresh configuration area is made for every run and deleted in the finally below, so
		// nothing cached by an earlier launch is reused.
		File config = Files.createTempDirectory("chatclient-config").toFile();
		StringBuilder bundles = new StringBuilder();
		for (File dir : dirs) {
			// The framework jar itself is kept out of osgi.bundles. listFiles answers null for a
			// missing folder, which the next check skips, so a missing test-plugins/ is not an
			// error.
			File[] jars = dir.listFiles((d, n) -> n.endsWith(".jar") && !n.equals("org.eclipse.osgi.jar"));
			if (jars == null)
				continue;
			for (File jar : jars) {
				// A jar with no manifest or no Bundle-SymbolicName is not a bundle here and never
				// appears in the list.
				String name = symbolicName(jar);
				if (name == null)
					continue;
				if (bundles.length() > 0)
					bundles.append(',');
				// Each entry is reference:file:<absolute path> followed by any start marker, for
				// example reference:file:/opt/c/plugins/x.jar@2:start, and entries are joined by
				// commas.
				bundles.append("reference:file:").append(jar.getAbsolutePath()).append(START.getOrDefault(name, ""));
			}
		}
		Map<String, String> props = new HashMap<>();
		props.put("osgi.bundles", bundles.toString());
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("eclipse.application", application);
		props.put("osgi.instance.area", new File(data).toURI().toString());
		props.put("osgi.configuration.area", config.toURI().toString());
		props.put("osgi.install.area", home.toURI().toString());
		props.put("eclipse.ignoreApp", "false");
		props.put("osgi.noShutdown", "false");
		EclipseStarter.setInitialProperties(props);
		int rc = 0;
		try {
			Object result = EclipseStarter.run(rest.toArray(new String[0]), null);
			// A result that is not an Integer, null included, leaves the exit code at 0.
			if (result instanceof Integer)
				rc = (Integer) result;
		} finally {
			delete(config);
		}
		System.exit(rc);
	}

	private static String symbolicName(File jar) throws IOException {
		try (JarFile f = new JarFile(jar)) {
			if (f.getManifest() == null)
				return null;
			String name = f.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
			// Only the name before the first attribute counts, so "a.b; singleton:=true" gives
			// "a.b".
			return name == null ? null : name.split(";")[0].trim();
		}
	}

	private static void delete(File dir) throws IOException {
		try (var paths = Files.walk(dir.toPath())) {
			// In reverse order a child path sorts before the directory that contains it, so files
			// are deleted before their folders. File.delete cannot remove a folder that still
			// holds entries.
			paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}
}
