/*
 * Reacts to the "domain created" event by creating the "%DepartmentRoot%" group under the new
 * domain's main group; DepartmentEventHandler and LoginEventHandler later find it by that name.
 * Errors are logged and rethrown, and the session context is closed in finally whether or not
 * creation succeeds.
 */
package ime.organization.event;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.event.Event;
import ime.core.event.IEventHandler;
import ime.core.services.GroupService;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DomainCreatedHandler implements IEventHandler {
	private static Logger logger = Logger.getLogger(DomainCreatedHandler.class.getName());
	
	@Override
	public void handleEvent(Event event) throws Exception {
		Domain domain = (Domain) event.getTarget();
		SessionContext sctx = null;
		try {
			sctx = EntityManagerUtil.currentContext();
			EntityManager entityManager = sctx.getEntityManager();
			Group group = new Group();
			group.setMemberType(2);
			group.setName("%DepartmentRoot%");
			group.setNote("根部门组");
			group.setSystemPermission(3);
			
			GroupService gs = new GroupService();
			group = gs.createDomainGroup(entityManager, domain.getMainGroup(), domain, group);
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}finally {
			// Runs even when currentContext itself failed, so sctx may still be null here.
			EntityManagerUtil.closeSession(sctx);
		}
	}

}
