// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.event;

public interface IEventHandler {
	void handleEvent(Event event) throws Exception;
}
