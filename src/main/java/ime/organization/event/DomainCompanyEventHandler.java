/*
 * Gives each DomainCompany record its own domain. preCreate requires domainName and name, creates
 * a domain named after domainName with the company name as its note, stores its id in domain_id
 * and assigns a company_uid not yet used by any company. preUpdate copies name and domainName onto
 * that domain, and preRemove removes it before the company row goes. The post hooks and
 * customerEvent do nothing.
 */
package ime.organization.event;

import apf.util.BusinessException;

import ime.core.entity.Domain;
import ime.core.event.DynamicEntityEvent;
import ime.core.event.IEntityEventHandler;
import ime.core.services.DomainService;
import ime.security.LoginSession;

import java.util.Map;
import java.util.UUID;

import org.hibernate.Query;
import org.hibernate.Session;

public class DomainCompanyEventHandler implements IEntityEventHandler {

	@Override
	public void postCreate(DynamicEntityEvent event, Session session) throws Exception {
	}

	@Override
	public void postRemove(DynamicEntityEvent event, Session session) throws Exception {
	}

	@Override
	public void postUpdate(DynamicEntityEvent event, Session session) throws Exception {
	}

	@Override
	public void preCreate(DynamicEntityEvent event, Session session) throws Exception {
		Map<String, Object> entity = event.getEntity();
		String dm = (String)entity.get("domainName");
	    
		// Only null is rejected here; empty strings pass through to createDomain.
		if(dm == null)
			throw new BusinessException("DomainCompany.NoDomainName", "请输入域名。");
		String name = (String)entity.get("name");
		if(name == null)
			throw new BusinessException("DomainCompany.NoName", "请输入名称。");
		
		DomainService ds = new DomainService();
	    Domain domain = new Domain();
	    domain.setName(dm);
	    domain.setNote(name);
	    // The current login domain id is passed along with the new domain; the returned domain
	    // carries the id stored below.
	    domain = ds.createDomain(LoginSession.currentDomainId(), domain, "admin", "<config />");
	    entity.put("domain_id", domain.getId());
	    
	    // generate "COM" + last UUID segment until an unused company uid is found
	    while(true){
	    	StringBuilder uid = new StringBuilder();
	    	uid.append("COM");
	    	
	    	String uuid = UUID.randomUUID().toString();
	    	String[] uids = uuid.split("-");
	    	uid.append(uids[uids.length - 1].toUpperCase());
	    	Query q = session.createQuery("select id from DomainCompany where company_uid=:company_uid");
	    	q.setParameter("company_uid", uid.toString());
	    	if(q.list().isEmpty()){
	    		entity.put("company_uid", uid.toString());
	    		break;
	    	}
	    }
	}

	@Override
	public void preRemove(DynamicEntityEvent event, Session session) throws Exception {
		Map<String, Object> entity = event.getEntity();
		Long domainId = (Long) entity.get("domain_id");
		// A missing or non-positive domain_id means no domain is removed, but the company removal
		// still goes ahead.
		if(domainId != null && domainId > 0) {
			DomainService ds = new DomainService();
			ds.removeDomain(domainId);
		}
	}

	@Override
	public void preUpdate(DynamicEntityEvent event, Session session) throws Exception {
		Map<String, Object> entity = event.getEntity();
		String name = (String) entity.get("name");
		Long domainId = (Long) entity.get("domain_id");
		// Skipped when name is null; the domain sent for modification is built from the id, note
		// and name only.
		if(domainId != null && domainId > 0 && name != null) {
			DomainService ds = new DomainService();
			Domain domain = new Domain();
			domain.setId(domainId);
			domain.setNote(name);
			domain.setName((String)entity.get("domainName"));
			ds.modifyDomain(domain, null);
		}
	}

	@Override
	public Map<String, Object> customerEvent(String event, String event2,
			Map<String, Object> property, Session session) throws Exception {
		return null;
	}

}
