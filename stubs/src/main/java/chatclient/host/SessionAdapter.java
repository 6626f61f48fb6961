/* Stands in for the chat client's platform: the parts of the client's session that belong to no one chat area. An
 * administrator's policy value that the server relays (op "policy") goes into the client's policy cache, which posts
 * PolicyChanged; the services that plug-ins contribute to chatclient.host.services are registered with the client's
 * service hub; the client counts the chat windows the plug-ins report open. */
package chatclient.host;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ibm.collaboration.realtime.application.RTCEventHandler;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.service.activitymonitor.IActivityMonitorService;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

public final class SessionAdapter {

	private static final Logger logger = Logger.getLogger(SessionAdapter.class.getName());

	public static final String SERVICES = "chatclient.host.services";

	private SessionAdapter() {
	}

	public static void start() {
		RTCEventHandler.start();
		// This client watches neither idle time nor the screen lock: its activity monitor tells its listeners nothing.
		ServiceHub.registerService(IActivityMonitorService.SVC_TYPE, (IActivityMonitorService) listener -> {
		});
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(SERVICES)) {
			try {
				ServiceHub.registerService(element.getAttribute("type"), element.createExecutableExtension("class"));
			} catch (CoreException e) {
				logger.log(Level.SEVERE, "Cannot create service " + element.getAttribute("class"), e);
			}
		}
		Host.addReceiver("policy", SessionAdapter::policy);
	}

	/** {"op":"policy","policyKey":..., "policyValue": true / 5 / "text" / null (unset)} */
	private static void policy(JsonObject m) {
		JsonElement v = m.get("policyValue");
		Object value = null;
		if (v instanceof JsonPrimitive p)
			value = p.isBoolean() ? Boolean.valueOf(p.getAsBoolean()) : p.isNumber() ? Integer.valueOf(p.getAsInt()) : p.getAsString();
		PolicyCache.getInstance().setPolicy(Host.COMMUNITY_ID, m.get("policyKey").getAsString(), value);
	}
}
