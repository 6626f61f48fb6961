/* The client stand-in's protocol session on the chat server replacement: the object a community's RtcSession wraps,
 * giving the plug-in the APIs of the components the client's adapters provide, by component class name. */
package chatclient.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lotus.sametime.core.comparch.STSession;

public final class ProtocolSession implements STSession {

	public static final ProtocolSession INSTANCE = new ProtocolSession();

	private final Map<String, Object> components = new ConcurrentHashMap<>();

	private ProtocolSession() {
	}

	/** Adapter side: provides the API of the component whose class stands in for it. */
	public void register(Class<?> component, Object api) {
		components.put(component.getName(), api);
	}

	/**
	 * Loads nothing and ignores the names, unlike Sametime's STSession, which loads the named
	 * components.
	 */
	@Override
	public void loadComponents(String[] componentNames) {
	}

	@Override
	public Object getCompApi(String componentName) {
		return components.get(componentName);
	}
}
