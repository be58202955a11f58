// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.services;

import apf.util.EntityManagerUtil;

import ime.core.entity.Domain;
import ime.core.entity.Group;

import javax.persistence.EntityManager;

public class GroupService {
	/** Adds the group under parent, in the caller's session. */
	public Group createDomainGroup(EntityManager entityManager, Group parent, Domain domain, Group group) {
		group.setParent(parent);
		entityManager.persist(group);
		return group;
	}

	/** Removes the group and the groups below it. */
	public void removeGroup(long groupId) throws Exception {
		EntityManagerUtil.run(em -> {
			em.remove(em.find(Group.class, groupId));
			return null;
		});
	}
}
