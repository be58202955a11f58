// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.event;

import java.util.Map;

import org.hibernate.Session;

public interface IEntityEventHandler {
	void preCreate(DynamicEntityEvent event, Session session) throws Exception;

	void postCreate(DynamicEntityEvent event, Session session) throws Exception;

	void preUpdate(DynamicEntityEvent event, Session session) throws Exception;

	void postUpdate(DynamicEntityEvent event, Session session) throws Exception;

	void preRemove(DynamicEntityEvent event, Session session) throws Exception;

	void postRemove(DynamicEntityEvent event, Session session) throws Exception;

	Map<String, Object> customerEvent(String event, String event2, Map<String, Object> property, Session session) throws Exception;
}
