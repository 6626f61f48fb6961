/* Stand-in for the chat client's platform: the client's registry of services, looked up by name. */
package com.ibm.collaboration.realtime.servicehub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Services are registered under a name (usually their interface's class name). A service that is
 * IInitializable or Initializable is initialised once, when it is first looked up, so services it
 * looks up in init may be registered after it. A failing init is logged and the service is still
 * handed out.
 */
public class ServiceHub {
	private static final Logger logger = Logger.getLogger(ServiceHub.class.getName());

	private static final Map<String, Object> services = new HashMap<String, Object>();
	private static final Set<Object> initialized = new HashSet<Object>();

	/** Registers (or, with null, removes) the service under the name. */
	public static void registerService(String name, Object service) {
		synchronized (services) {
			if (service == null) {
				initialized.remove(services.remove(name));
			} else {
				services.put(name, service);
			}
		}
	}

	/** @return the service registered under the name, initialised, or null */
	public static Object getService(String name) {
		Object service;
		boolean init;
		synchronized (services) {
			service = services.get(name);
			init = service != null && initialized.add(service);
		}
		if (init) {
			try {
				if (service instanceof IInitializable) {
					((IInitializable) service).init();
				} else if (service instanceof Initializable) {
					((Initializable) service).init();
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Service " + name + " failed to initialise", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return service;
	}
}
