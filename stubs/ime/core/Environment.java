// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core;

import apf.util.EntityManagerUtil;

import ime.core.entity.Domain;
import ime.core.entity.Group;

public class Environment {
	private static final Environment instance = new Environment();

	public static Environment instance() {
		return instance;
	}

	public Domain getDomain(long id) throws Exception {
		return EntityManagerUtil.run(em -> em.find(Domain.class, id));
	}

	/** The group with its parents and children, walkable after the session closes. */
	public Group getGroup(long id) throws Exception {
		return EntityManagerUtil.run(em -> em.find(Group.class, id));
	}

	public String getSystemProperty(String name) {
		return System.getProperty(name);
	}
}
