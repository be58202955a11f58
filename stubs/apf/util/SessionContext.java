// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package apf.util;

import javax.persistence.EntityManager;

public class SessionContext {
	private final EntityManager entityManager;
	private final boolean creater;

	SessionContext(EntityManager entityManager, boolean creater) {
		this.entityManager = entityManager;
		this.creater = creater;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	public boolean isCreater() {
		return creater;
	}
}
