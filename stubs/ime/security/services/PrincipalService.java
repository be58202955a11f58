// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.security.services;

import apf.util.EntityManagerUtil;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.entity.Principal;

import java.util.List;

public class PrincipalService {
	public Principal createPrincipal(Principal p, long groupId, long domainId) throws Exception {
		return EntityManagerUtil.run(em -> {
			p.setGroup(em.getReference(Group.class, groupId));
			p.setDomain(em.getReference(Domain.class, domainId));
			em.persist(p);
			return p;
		});
	}

	public void removePrincipal(long principalId) throws Exception {
		EntityManagerUtil.run(em -> {
			em.remove(em.find(Principal.class, principalId));
			return null;
		});
	}

	/** The principal named "loginId@domainName", or null. */
	public Principal getPrincipal(String name) throws Exception {
		int i = name.indexOf('@');
		List<?> l = EntityManagerUtil.run(em -> em.createQuery("from Principal p where p.loginId = :l and p.domain.name = :d")
				.setParameter("l", name.substring(0, i)).setParameter("d", name.substring(i + 1)).getResultList());
		return l.isEmpty() ? null : (Principal) l.get(0);
	}
}
