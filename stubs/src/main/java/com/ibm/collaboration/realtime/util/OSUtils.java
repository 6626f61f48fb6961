/* Stand-in for the chat client's platform: facts about this machine, and bundle files as local file paths. */
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.Locale;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class OSUtils {

	public static final String osName = System.getProperty("os.name"); //$NON-NLS-1$

	public static boolean isWin32() {
		return "win32".equals(SWT.getPlatform()); //$NON-NLS-1$
	}

	public static boolean isWin7() {
		return isWin32() && "Windows 7".equals(osName); //$NON-NLS-1$
	}

	public static boolean isWin8() {
		return isWin32() && osName != null && osName.startsWith("Windows 8"); //$NON-NLS-1$
	}

	public static boolean isMac() {
		return "cocoa".equals(SWT.getPlatform()); //$NON-NLS-1$
	}

	public static boolean isLinux() {
		return osName != null && osName.toLowerCase(Locale.ROOT).startsWith("linux"); //$NON-NLS-1$
	}

	/** A Linux whose /etc/os-release names SUSE. */
	public static boolean isSUSELinux() {
		if (!isLinux())
			return false;
		try {
			return new String(Files.readAllBytes(Paths.get("/etc/os-release"))).toLowerCase(Locale.ROOT).contains("suse"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			return false;
		}
	}

	/** The client's accessibility mode; not on. */
	public static boolean isForAccess() {
		return false;
	}

	/** The input language as a locale name, e.g. "en_US". */
	public static String getInputLanguage() {
		return Locale.getDefault().toString();
	}

	public static Collator getCollator() {
		return Collator.getInstance();
	}

	/** The client's install directory (the working directory when the platform has none). */
	public static String getInstallPath() {
		Location install = Platform.getInstallLocation();
		if (install != null && install.getURL() != null && "file".equals(install.getURL().getProtocol())) //$NON-NLS-1$
			return new File(install.getURL().getPath()).getAbsolutePath();
		return new File(System.getProperty("user.dir")).getAbsolutePath(); //$NON-NLS-1$
	}

	/**
	 * The local file path of a file in a plug-in's bundle (extracted by FileLocator if the bundle is
	 * a jar); null when the bundle has no such file. The plug-in is a Plugin, or any object whose
	 * class comes from the bundle.
	 */
	public static String getFilePath(Object plugin, String path) {
		Bundle bundle = plugin instanceof Plugin ? ((Plugin) plugin).getBundle() : null;
		if (bundle == null && plugin != null)
			bundle = FrameworkUtil.getBundle(plugin.getClass());
		if (bundle == null || path == null)
			return null;
		URL url = FileLocator.find(bundle, new Path(path), null);
		if (url == null)
			return null;
		try {
			return new File(FileLocator.toFileURL(url).getPath()).getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}
