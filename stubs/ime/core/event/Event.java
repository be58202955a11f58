// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.event;

public class Event {
	final String name;
	private final Object target;
	final Object data;

	public Event(String name, Object target, Object data) {
		this.name = name;
		this.target = target;
		this.data = data;
	}

	public Object getTarget() {
		return target;
	}
}
