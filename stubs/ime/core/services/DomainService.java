// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.services;

import apf.util.EntityManagerUtil;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

public class DomainService {
	/** The domain, its main group and its admin principal, then "domain created". */
	public Domain createDomain(long parentDomainId, Domain domain, String admin, String config) throws Exception {
		return EntityManagerUtil.run(em -> {
			Group mainGroup = new Group();
			mainGroup.setName(domain.getName());
			em.persist(mainGroup);
			domain.setMainGroup(mainGroup);
			em.persist(domain);
			Principal p = new Principal();
			p.setLoginId(admin);
			p.setName(admin);
			new PrincipalService().createPrincipal(p, mainGroup.getId(), domain.getId());
			EventManager.instance().fireEvent(new Event("domain created", domain, null));
			return domain;
		});
	}

	/** Removes the domain with its principals and groups. */
	public void removeDomain(long domainId) throws Exception {
		EntityManagerUtil.run(em -> {
			Domain d = em.find(Domain.class, domainId);
			for(Object p : em.createQuery("from Principal p where p.domain = :d").setParameter("d", d).getResultList()) em.remove(p);
			em.remove(d);
			em.remove(d.getMainGroup());
			return null;
		});
	}

	public void modifyDomain(Domain domain, String config) throws Exception {
		EntityManagerUtil.run(em -> {
			Domain d = em.find(Domain.class, domain.getId());
			d.setName(domain.getName());
			d.setNote(domain.getNote());
			return null;
		});
	}
}
