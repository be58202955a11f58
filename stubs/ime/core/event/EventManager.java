// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {
	private static final EventManager instance = new EventManager();
	private final Map<String, List<IEventHandler>> handlers = new HashMap<String, List<IEventHandler>>();
	private final Map<String, IEntityEventHandler> entityHandlers = new HashMap<String, IEntityEventHandler>();

	public static EventManager instance() {
		return instance;
	}

	public void addEventHandler(String name, IEventHandler handler) {
		if(!handlers.containsKey(name)) handlers.put(name, new ArrayList<IEventHandler>());
		handlers.get(name).add(handler);
	}

	public void addEntityEventHandler(String entityName, IEntityEventHandler handler) {
		entityHandlers.put(entityName, handler);
	}

	/** The handler that the host's entity dispatch runs for an entity name. */
	public IEntityEventHandler getEntityEventHandler(String entityName) {
		return entityHandlers.get(entityName);
	}

	public void fireEvent(Event event) throws Exception {
		List<IEventHandler> list = handlers.get(event.name);
		if(list != null) for(IEventHandler h : list) h.handleEvent(event);
	}
}
