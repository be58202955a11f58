/*
 * Fills the session's login info map when a "login" event arrives with a principal as its target.
 * It builds a department path from the principal's group, records the ids of the
 * "%DepartmentRoot%" and "%TeamRoot%" groups, then queries the company of the login domain, the
 * department for the principal's group and the employee using the principal. Any exception is
 * logged and not rethrown, so a failure leaves the info partly filled without stopping the login;
 * the session context is closed in finally.
 */
package ime.organization.event;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.event.Event;
import ime.core.event.IEventHandler;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class LoginEventHandler implements IEventHandler {
	private static Logger logger = Logger.getLogger(LoginEventHandler.class.getName());

	@SuppressWarnings("unchecked")
	@Override
	public void handleEvent(Event event) throws Exception {
		SessionContext sctx = null;
		try{
		Principal p = (Principal) event.getTarget();
		Domain domain = Environment.instance().getDomain(p.getDomain().getId());
		Map<String, Object> sessionInfo = LoginSession.getLoginInfo();
		Group g = Environment.instance().getGroup(p.getGroup().getId());
		StringBuilder path = new StringBuilder();
		// Walks up the parents until the root group or the top; example: Dev under Eng under the
		// root gives "Eng/Dev".
		while(g != null){
			if("%DepartmentRoot%".equals(g.getName())) break;
			
			if(path.length() > 0) path.insert(0, "/");
			path.insert(0, g.getName());
			g = g.getParent();
		}
		sessionInfo.put("departmentPath", path.toString());
		
		Group mainGroup = Environment.instance().getGroup(domain.getMainGroup().getId());
		Group rootGroup = mainGroup.findFromName("%DepartmentRoot%");
		if(rootGroup != null)
			sessionInfo.put("departmentRootId", rootGroup.getId());
		
		rootGroup = mainGroup.findFromName("%TeamRoot%");
		if(rootGroup != null)
			sessionInfo.put("teamRootId", rootGroup.getId());

		sctx = EntityManagerUtil.currentContext();
		EntityManager entityManager = sctx.getEntityManager();

		Query q;
		List<Map<String, Object>> rl;
		// Only the first company of the domain is used, and its id is also set as the "companyId"
		// session attribute.
		q = entityManager.createQuery("from DomainCompany c where c.domain_id = :domainId ");
		q.setParameter("domainId", LoginSession.currentDomainId());
		rl = q.getResultList();
		if(rl.size() > 0){
			Map<String, Object> c = rl.get(0);
			LoginSession.setCurrentAttribute("companyId", c.get("id"));
			sessionInfo.put("companyId", c.get("id"));
			sessionInfo.put("companyName", c.get("name"));
			sessionInfo.put("company", c);
		}

		// Matches only when the principal's own group is a department group.
		q = entityManager.createQuery("from Department d where d.groupId = :groupId ");
		q.setParameter("groupId", p.getGroup().getId());
		rl = q.getResultList();
		if(rl.size() > 0){
			Map<String, Object> d = rl.get(0);
			sessionInfo.put("department", d);
		}

		q = entityManager.createQuery("from Employee e where e.operator_id = :principalId");
		q.setParameter("principalId", p.getId());
		rl = q.getResultList();
		if(rl.size() > 0){
			Map<String, Object> u = rl.get(0);
			sessionInfo.put("user", u);
		}
	}catch(Exception ex){
		logger.error(ex.getMessage(), ex);
	}finally{
		EntityManagerUtil.closeSession(sctx);
	}		
	}
}
