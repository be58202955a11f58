// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.event;

import java.util.Map;

public class DynamicEntityEvent {
	private final Map<String, Object> entity;

	public DynamicEntityEvent(Map<String, Object> entity) {
		this.entity = entity;
	}

	public Map<String, Object> getEntity() {
		return entity;
	}
}
