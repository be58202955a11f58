// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
// The host's entity dispatch: pre, save, post through the handler that EventManager holds, in one transaction.
package ime.core.services;

import apf.util.EntityManagerUtil;

import ime.core.event.DynamicEntityEvent;
import ime.core.event.EventManager;
import ime.core.event.IEntityEventHandler;

import java.io.Serializable;
import java.util.Map;

import org.hibernate.Session;

public class DynamicEntityService {
	/** Creates the entity and returns its id. */
	public long create(String entityName, Map<String, Object> entity) throws Exception {
		return EntityManagerUtil.run(em -> {
			Session session = (Session) em;
			IEntityEventHandler h = EventManager.instance().getEntityEventHandler(entityName);
			DynamicEntityEvent event = new DynamicEntityEvent(entity);
			h.preCreate(event, session);
			long id = (Long) session.save(entityName, entity);
			h.postCreate(event, session);
			return id;
		});
	}

	/** Puts the values, "id" among them, into the stored entity. */
	@SuppressWarnings("unchecked")
	public void update(String entityName, Map<String, Object> values) throws Exception {
		EntityManagerUtil.run(em -> {
			Session session = (Session) em;
			IEntityEventHandler h = EventManager.instance().getEntityEventHandler(entityName);
			Map<String, Object> entity = (Map<String, Object>) session.get(entityName, (Serializable) values.get("id"));
			entity.putAll(values);
			DynamicEntityEvent event = new DynamicEntityEvent(entity);
			h.preUpdate(event, session);
			h.postUpdate(event, session);
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	public void remove(String entityName, long id) throws Exception {
		EntityManagerUtil.run(em -> {
			Session session = (Session) em;
			IEntityEventHandler h = EventManager.instance().getEntityEventHandler(entityName);
			Map<String, Object> entity = (Map<String, Object>) session.get(entityName, id);
			DynamicEntityEvent event = new DynamicEntityEvent(entity);
			h.preRemove(event, session);
			session.delete(entityName, entity);
			h.postRemove(event, session);
			return null;
		});
	}
}
