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
	public long create(final String entityName, final Map<String, Object> entity) throws Exception {
		return EntityManagerUtil.run(em -> {
			IEntityEventHandler h = EventManager.instance().getEntityEventHandler(entityName);
			DynamicEntityEvent event = new DynamicEntityEvent(entity);
			h.preCreate(event, (Session) em);
			long id = (Long) ((Session) em).save(entityName, entity);
			h.postCreate(event, (Session) em);
			return id;
		});
	}

	/** Puts the values, "id" among them, into the stored entity. */
	@SuppressWarnings("unchecked")
	public void update(final String entityName, final Map<String, Object> values) throws Exception {
		EntityManagerUtil.run(em -> {
			IEntityEventHandler h = EventManager.instance().getEntityEventHandler(entityName);
			Map<String, Object> entity = (Map<String, Object>) ((Session) em).get(entityName, (Serializable) values.get("id"));
			entity.putAll(values);
			DynamicEntityEvent event = new DynamicEntityEvent(entity);
			h.preUpdate(event, (Session) em);
			h.postUpdate(event, (Session) em);
			return null;
		});
	}

	public void remove(final String entityName, final long id) throws Exception {
		EntityManagerUtil.run(em -> {
			IEntityEventHandler h = EventManager.instance().getEntityEventHandler(entityName);
			Object entity = ((Session) em).get(entityName, id);
			@SuppressWarnings("unchecked")
			DynamicEntityEvent event = new DynamicEntityEvent((Map<String, Object>) entity);
			h.preRemove(event, (Session) em);
			((Session) em).delete(entityName, entity);
			h.postRemove(event, (Session) em);
			return null;
		});
	}
}
