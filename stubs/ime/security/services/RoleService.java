// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.security.services;

import apf.util.EntityManagerUtil;

import ime.security.entity.Principal;
import ime.security.entity.Role;

import javax.persistence.EntityManager;

public class RoleService {
	public Role createRole(Role role, long groupId) throws Exception {
		return EntityManagerUtil.run(em -> {
			em.persist(role);
			return role;
		});
	}

	public void removeRole(long roleId) throws Exception {
		EntityManagerUtil.run(em -> {
			em.remove(em.find(Role.class, roleId));
			return null;
		});
	}

	public boolean isMember(Principal p, Role r, EntityManager entityManager) {
		return entityManager.find(Principal.class, p.getId()).getRoles().contains(r);
	}
}
