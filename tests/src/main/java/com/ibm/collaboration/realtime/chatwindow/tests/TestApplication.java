/*
 * Hosts the test run as an Equinox application. It starts a local chat server and a reaction
 * service on free ports and passes their addresses through system properties. It then starts the
 * workbench with the client's advisor under one fixed user. After startup a separate thread finds
 * every *Test class in this bundle and runs it with the JUnit Jupiter engine. It prints the
 * summary and closes the workbench, and the failure count decides the exit code.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;

import chatclient.host.ClientAdvisor;
import chatclient.server.ChatServer;
import chatclient.server.ReactionService;

/**
 * Starts the chat server replacement and the client as the README does, then runs every *Test class of this
 * fragment with JUnit 5 inside the running workbench and prints "N passed, N failed".
 */
public class TestApplication implements IApplication {

	/**
	 * The user the client runs as; tests use it as the addressee of messages from a peer.
	 */
	public static final String USER = "tester";

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort.
		ChatServer server = new ChatServer("127.0.0.1", 0);
		Thread serving = new Thread(server::serve, "chat-server");
		// A daemon thread, so the serving loop does not keep the JVM alive once the workbench
		// ends.
		serving.setDaemon(true);
		serving.start();
		// Both addresses are set before the workbench starts, so the client sees them on startup.
		System.setProperty("chat.server.port", String.valueOf(server.getPort()));
		ReactionService reactions = new ReactionService("127.0.0.1", 0, server.getLedger());
		System.setProperty("chat.reaction.url", reactions.getBaseUrl());
		Display display = PlatformUI.createDisplay();
		// Starts at 1, so a workbench that ends before the tests ran gives a failing exit; an
		// array so the lambda can write it.
		long[] failed = { 1 };
		try {
			PlatformUI.createAndRunWorkbench(display, new ClientAdvisor(USER) {
				@Override
				public void postStartup() {
					super.postStartup();
					// The tests block while waiting for the display thread, so they need their own
					// thread; run on the display thread, every syncExec would wait on itself.
					Thread tests = new Thread(() -> {
						try {
							failed[0] = runTests();
						} finally {
							// the run ends without the exit prompt for chats left open
							ImChatPlugin.getDefault().getPreferenceStore().setValue("disableExitNotification", true);
							// Closing must happen on the display thread, and asyncExec lets this
							// thread end first.
							display.asyncExec(() -> PlatformUI.getWorkbench().close());
						}
					}, "tests");
					tests.start();
				}
			});
		} finally {
			// Runs once the workbench loop has ended, normally or not.
			display.dispose();
			server.close();
			reactions.close();
		}
		// Any failure, or any other exit, gives exit code 1.
		return failed[0] == 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	private long runTests() {
		try {
			Bundle bundle = FrameworkUtil.getBundle(getClass());
			List<DiscoverySelector> selectors = new ArrayList<>();
			// Recursive search of the bundle; findEntries answers null when nothing matches, which
			// the loop treats as no classes.
			Enumeration<URL> entries = bundle.findEntries("com/ibm/collaboration/realtime", "*Test.class", true);
			while (entries != null && entries.hasMoreElements()) {
				String path = entries.nextElement().getPath();
				// Drops the leading slash and the six characters of ".class": "/a/b/FooTest.class"
				// becomes "a.b.FooTest".
				selectors.add(selectClass(bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.'))));
			}
			// Automatic registration is off throughout, so only the Jupiter engine given here runs
			// and no engine or listener is picked up from the class path.
			Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
					.enableTestEngineAutoRegistration(false)
					.enableLauncherSessionListenerAutoRegistration(false)
					.enableLauncherDiscoveryListenerAutoRegistration(false)
					.enablePostDiscoveryFilterAutoRegistration(false)
					.enableTestExecutionListenerAutoRegistration(false)
					.addTestEngines(new JupiterTestEngine()).build());
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener);
			TestExecutionSummary summary = listener.getSummary();
			// Each failure is printed with at most 20 stack trace lines.
			summary.printFailuresTo(new PrintWriter(System.out, true), 20);
			System.out.println(summary.getTestsSucceededCount() + " passed, " + summary.getTotalFailureCount() + " failed");
			// A run that found no tests counts as one failure, so an empty run never exits OK.
			return summary.getTotalFailureCount() + (summary.getTestsFoundCount() == 0 ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	@Override
	public void stop() {
	}
}
