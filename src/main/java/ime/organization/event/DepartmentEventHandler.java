/*
 * Keeps each Department record paired with its own security group and role through the entity
 * event hooks. preCreate checks permission, resolves the parent group, creates a child group and a
 * role bound to it, and writes groupId, roleId and domainId into the entity map before the row is
 * saved. preUpdate keeps the group and role names in step with the department name. preRemove
 * refuses departments that still have members, then deletes the role and the group. The post hooks
 * and customerEvent do nothing.
 */
package ime.organization.event;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.event.DynamicEntityEvent;
import ime.core.event.IEntityEventHandler;
import ime.core.services.GroupService;
import ime.organization.services.DepartmentService;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Role;
import ime.security.services.RoleService;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.hibernate.Query;
import org.hibernate.Session;

public class DepartmentEventHandler implements IEntityEventHandler {

	@Override
	public void postCreate(DynamicEntityEvent event, Session session)
			throws Exception {
	}

	@Override
	public void postRemove(DynamicEntityEvent event, Session session)
			throws Exception {
	}

	@Override
	public void postUpdate(DynamicEntityEvent event, Session session)
			throws Exception {
	}

	/**
	 * Runs before the department row is stored, so the ids put into dept here are saved with it.
	 */
	@Override
	public void preCreate(DynamicEntityEvent event, Session session)
			throws Exception {
		SessionContext sctx = EntityManagerUtil.currentContext();
		EntityManager entityManager = sctx.getEntityManager();
		Service.checkPermission(sctx, "Department.create", false);
		Map<String, Object> dept = event.getEntity();
		// A null or 0 ml_parent both mean a top-level department, whose parent group is the
		// domain's "%DepartmentRoot%" group.
		Long pId = (Long)dept.get("ml_parent");
		Group pGroup = null;
		Domain domain = entityManager.getReference(Domain.class, LoginSession.currentDomainId());
		if(pId == null || pId == 0) {
			// The name lookup runs on the cached group tree and its result is used without a null
			// check, so the root group must exist; DomainCreatedHandler creates it for each new
			// domain.
			Group mainGroup = Environment.instance().getGroup(domain.getMainGroup().getId());
			Group rGroup = mainGroup.findFromName("%DepartmentRoot%");
			pGroup = entityManager.getReference(Group.class, rGroup.getId());
		}else {
			// Department is a map-based dynamic entity, so query rows come back as maps and only
			// the first match is used.
			Query q = session.createQuery("from Department d where d.id = :parentId");
			q.setParameter("parentId", pId);
			List<Map<String, Object>> pl = q.list();
			if(pl.size() > 0) {
				Map<String, Object> p = pl.get(0);
				Long pgId = (Long)p.get("groupId");
				pGroup = entityManager.getReference(Group.class, pgId);
			}else {
				throw new BusinessException("Department.ErrorGroup", "上级部门无效。");
			}
		}
		// Same member type and system permission as the root group created in
		// DomainCreatedHandler.
		Group group = new Group();
		group.setMemberType(2);
		group.setName((String)dept.get("name"));
		group.setNote((String)dept.get("note"));
		group.setPrivateValue("部门组");
		group.setSystemPermission(3);
		
		GroupService gs = new GroupService();
		// Reassigned because the returned group carries the id that the role and the entity need
		// next.
		group = gs.createDomainGroup(entityManager, pGroup, domain, group);
		dept.put("groupId", group.getId());
		
		Role role = new Role();
		// Role name is the department name plus a fixed suffix; preUpdate rebuilds it the same way
		// to detect renames.
		role.setName((String)dept.get("name") + "部门角色");
		role.setNote("部门角色");
		role.setSystemPermission(2);
		
		RoleService roleService = new RoleService();
		role = roleService.createRole(role, group.getId());
		dept.put("roleId", role.getId());
		dept.put("domainId", domain.getId());
	}

	/**
	 * The permission check uses the department's stored domainId rather than the login domain.
	 */
	@Override
	public void preRemove(DynamicEntityEvent event, Session session)
			throws Exception {
		SessionContext sctx = EntityManagerUtil.currentContext();
		Map<String, Object> dept = event.getEntity();
		long groupId = (Long)dept.get("groupId");
		Service.checkPermission(sctx, "Department.remove", false, (Long)dept.get("domainId"));
		// Any member count above zero blocks removal before anything is deleted.
		long memberCount = DepartmentService.getMemberCount(groupId, true);
		if(memberCount > 0) {
			throw new BusinessException("Department.remove", "不能删除非空部门。");
		}
		
		GroupService gs = new GroupService();
		RoleService roleService = new RoleService();
		// The role was created against this group, so it is removed first and the group last.
		roleService.removeRole((Long)dept.get("roleId"));
		gs.removeGroup(groupId);
	}

	@Override
	public void preUpdate(DynamicEntityEvent event, Session session)
			throws Exception {
		SessionContext sctx = EntityManagerUtil.currentContext();
		EntityManager entityManager = sctx.getEntityManager();
		Map<String, Object> dept = event.getEntity();
		long domainId = (Long) dept.get("domainId");
		// The cached domain is needed to tell whether this group is the department root.
		Domain domain = Environment.instance().getDomain(domainId);
		Service.checkPermission(sctx, "Department.modify", false, domainId);
		String name = (String) dept.get("name");
		long groupId = (Long) dept.get("groupId");
		long roleId = (Long) dept.get("roleId");
		Group group = entityManager.getReference(Group.class, groupId);
		// The root group keeps its name, and an unchanged name skips the merge.
		if(!DepartmentService.isDepartmentRoot(domain, group) && !group.getName().equals(name)){
			group.setName(name);
			entityManager.merge(group);
		}
		Role role = entityManager.getReference(Role.class, roleId);
		// Example: renaming to "Sales" makes the expected role name "Sales" plus the suffix; the
		// role is merged only when its current name differs.
		String roleName = name + "部门角色";
		if(!role.getName().equals(roleName)){
			role.setName(roleName);
			entityManager.merge(role);
		}
	}

	@Override
	public Map<String, Object> customerEvent(String event, String event2,
			Map<String, Object> property, Session session) throws Exception {
		return null;
	}

}
