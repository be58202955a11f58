/*
 * Serves department data for the current login domain, where departments are groups under a group
 * named %DepartmentRoot% that sits below the domain's main group. Static methods each take the
 * session context from EntityManagerUtil, run JPA queries over Group, Employee and Department, and
 * close the context in a finally block. Department rows are read as maps that carry groupId,
 * roleId and domainId, and each department's roleId names the role that members of that group
 * hold. addMember moves a principal to a new department group and swaps its department roles along
 * the group's ancestor chain inside one transaction.
 */
package ime.organization.services;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;
import ime.security.services.RoleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class DepartmentService {
	private static Logger logger = Logger.getLogger(DepartmentService.class.getName());
	
	/**
	 * 获取组织机构的根结点
	 */
	public static Group getRootGroup() throws Exception{
		// The domain and main group come from the Environment lookup, not from the entity manager,
		// and the department root is found by its reserved name.
		Domain d = Environment.instance().getDomain(LoginSession.currentDomainId());
		return Environment.instance().getGroup(d.getMainGroup().getId()).findFromName("%DepartmentRoot%");
	}

	public static List<Group> getChildren(long parentGroup) throws Exception{
		SessionContext context = null;
		
		try{
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			
			Domain d = entityManager.getReference(Domain.class, LoginSession.currentDomainId());
			Group g = null;
			// A parentGroup of 0 selects the department root itself, so callers can list the
			// top-level departments without knowing its id.
			if( parentGroup==0 ){
				g = d.getMainGroup().findFromName("%DepartmentRoot%");
			}else{
				g = entityManager.getReference(Group.class,parentGroup);
			}
			
			Query query = null;
			// Config managers see every child group; all other users do not see groups whose
			// systemPermission is 1.
			if( LoginSession.isConfigManager() ){
				query = entityManager.createQuery("from Group g where g.parent = :parent");
			}else{
				query = entityManager.createQuery("from Group g where g.parent = :parent and g.systemPermission != :sysperm");
				query.setParameter("sysperm", 1);				
			}

			query.setParameter("parent", g);
			
			return query.getResultList();
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}finally{
			EntityManagerUtil.closeSession(context);
		}
	}

	public static long getMemberCount(long groupId,boolean includeChildren) throws Exception{
		SessionContext context = null;
		
		try{
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			Group g = entityManager.getReference(Group.class,groupId);
			// The root counts every employee in the domain, and any other group counts only
			// employees whose department row points at that group; includeChildren does not change
			// either query.
			if( isDepartmentRoot(Environment.instance().getDomain(LoginSession.currentDomainId()),g) ){
				Query query = entityManager.createQuery("select count(*) from Employee e where e.domainId = :domainId");
				query.setParameter("domainId", LoginSession.currentDomainId());
				List result = query.getResultList();
				// An empty result yields 0 instead of failing on get(0).
				if( result.size()==0 ) return 0;
				return (Long)result.get(0);
			}
			
			Query query = entityManager.createQuery("select count(*) from Employee e, Department d where e.domainId = :domainId and e.department_id = d.id and d.groupId = :groupId");
			query.setParameter("groupId", groupId);
			query.setParameter("domainId", LoginSession.currentDomainId());
			
			List result = query.getResultList();
			if( result.size()==0 ) return 0;
			return (Long)result.get(0);
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}finally{
			EntityManagerUtil.closeSession(context);
		}
	}

	public static List<Map<String, Object>> getMembers(long groupId,boolean includeChildren, int start,int limit) throws Exception{
		SessionContext context = null;
		
		try{
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();
			Group g = entityManager.getReference(Group.class,groupId);
			
			Query query = null;
			
			// Uses the same root test as getMemberCount, so the count and the pages describe the
			// same set; only the root query has an explicit order.
			if( isDepartmentRoot(Environment.instance().getDomain(LoginSession.currentDomainId()),g) ){
				query = entityManager.createQuery("from Employee e where e.domainId = :domainId order by id");
				query.setParameter("domainId", LoginSession.currentDomainId());
			}else{
				query = entityManager.createQuery("select e from Employee e, Department d where e.domainId = :domainId and e.department_id = d.id and d.groupId = :groupId");
				query.setParameter("groupId", groupId);
				query.setParameter("domainId", LoginSession.currentDomainId());
			}
			// Pages the result, e.g. start=20 and limit=10 return rows 21 to 30.
			query.setFirstResult(start);
			query.setMaxResults(limit);
			
			return query.getResultList();
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}finally{
			EntityManagerUtil.closeSession(context);
		}
	}
	
	public static void addMember(long groupId,long principalId) throws Exception{
		SessionContext context = null;
		
		try{
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();

			//取得当前组对应的部门的角色
			Map<String, Object> department = getDepartment(groupId,entityManager);
			
			// Permission is checked against the domain stored on the target department row.
			Service.checkPermission(context,"Department.modify",false,(Long)department.get("domainId"));
			
			Domain d = Environment.instance().getDomain(LoginSession.currentDomainId());
			
			Principal p = entityManager.getReference(Principal.class,principalId);
			if( p==null ){
				throw new BusinessException("Department.PrincipalNotFound", "指定的操作员不存在。");
			}
			
			//计算出新的部门的组的祖先
			List<Long> pgid = new ArrayList<Long>();
			// Walks upward from the target group and records each ancestor, stopping after it adds
			// the department root or a group whose parent is the top of the tree. For MainGroup >
			// DeptRoot > Sales > East with groupId=East, pgid ends as [East, Sales, DeptRoot].
			Group g = Environment.instance().getGroup(groupId);
			do{
				pgid.add(g.getId());
				g = g.getParent();
				if( g!=null && g.getParent()!=null && !isDepartmentRoot(d,g)){
				}else{
					break;
				}
			}while(true);
			// The group where the walk stopped is added after the loop, so the department root's
			// own role is kept as well.
			pgid.add(g.getId());
			
			//获取原部门的祖先组中不属于新部门祖先的组的id
			List<Long> oldGroupID = new ArrayList<Long>();
			
			// Runs the same walk from the principal's current group but keeps only groups not in
			// pgid, and it does not add the group where it stops. Moving from Sales > West to East
			// gives [West], so the shared Sales role stays.
			Group og = p.getGroup();
			do{
				if( !pgid.contains(og.getId()) ) oldGroupID.add(og.getId());
				og = og.getParent();
				if( og!=null && og.getParent()!=null && !isDepartmentRoot(d,og)){
				}else{
					break;
				}
			}while(true);
			
			//计算操作员当前拥有的角色构成集合
			List<Long> roleIds = new ArrayList<Long>();
			// Role ids are copied so that membership tests do not rescan the entity collection
			// while it is being changed.
			for( Role r:p.getRoles() ){
				roleIds.add(r.getId());
			}
			EntityTransaction t = entityManager.getTransaction();
			try{
				// The transaction is begun, committed or rolled back here only when this context
				// reports it is the creator; otherwise that is left to the code that opened the
				// context.
				if( context.isCreater() ){
					t.begin();
				}
				
				//去掉原操作员对应于部门组及其祖先组的角色
				for( Long oldGroup:oldGroupID ){
					Map<String, Object> dep = getDepartment(oldGroup,entityManager);
					if( dep!=null ){
						Role oldRole = entityManager.getReference(Role.class, (Long)dep.get("roleId"));
						if( roleIds.contains(oldRole.getId()) ){
							p.getRoles().remove(oldRole);
							// The id is also removed from roleIds, so a role dropped here is added
							// back below if one of the new ancestors maps to it.
							roleIds.remove(oldRole.getId());
						}
					}
				}
				
				//为操作员增加新部门组及其祖先组对应的角色
				for( Long newGroup : pgid ){
					Map<String, Object> dep = getDepartment(newGroup,entityManager);
					if( dep!=null ){
						Role newRole = entityManager.getReference(Role.class, (Long)dep.get("roleId"));
						if( !roleIds.contains(newRole.getId()) ){
							p.getRoles().add(newRole);
						}
					}
				}
				
				//更新部门信息
				p.setGroup(entityManager.getReference(Group.class, (Long)department.get("groupId")));				
				entityManager.merge(p);

				if( context.isCreater() ){
					t.commit();
				}
			}catch (Exception e) {
				if( context.isCreater() ){
					t.rollback();
				}
				throw e;
			}
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}finally{
			EntityManagerUtil.closeSession(context);
		}
	}

	/**
	 * 根据指定的路径查找部门的对象
	 */
	public Group findDepartmentGroup(String strs) throws Exception{
		try{
			//从部门的根找到深度的查找
			Group rootGroup = getRootGroup();
			// The path is resolved from the department root, and a group that cannot be found
			// throws an exception that is logged and rethrown.
			Group g = rootGroup.findFromPath(strs);
			if( g == null ){ 
				throw new Exception("无法找到指定的部门:" + strs);
			}
			return g;
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * 获取指定的Domain的组织机构目录树的根中两个特殊的 Id
	 */
	public Map<String, Object> getOrganizationRoot(long domainId) throws Exception{
		try{
			Domain d = Environment.instance().getDomain(domainId);
			Map<String, Object> result = new HashMap<String, Object>();
			Group g = Environment.instance().getGroup(d.getMainGroup().getId());
			Group dep = g.findFromName("%DepartmentRoot%");
			// Each key is present only when its reserved group exists, so callers must expect
			// either key to be missing.
			if( dep!=null ){
				result.put("departmentRootId", dep.getId());
			}
			Group team = g.findFromName("%TeamRoot%");
			if( team!=null ){
				result.put("teamRootId", team.getId());
			}
			return result;
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}
	}
	
	private static Map<String,Object> getDepartment(long groupId,EntityManager entityManager) throws Exception{
		// Filters by the current login domain and returns the first matching row, or null when the
		// group has no department.
		Query query = entityManager.createQuery("from Department d where d.groupId = :groupId and d.domainId = :domainId");
		query.setParameter("groupId", groupId);
		query.setParameter("domainId", LoginSession.currentDomainId());
		List result = query.getResultList();
		if( result.size()==0 ) return null;
		return (Map<String,Object>)result.get(0);
	}
	
	public boolean isMember(Principal p,Map<String, Object> department,EntityManager entityManager) throws Exception{
		// Membership is decided by the department's role, not by the principal's group.
		Long roleId = (Long)department.get("roleId");
		Role r = entityManager.getReference(Role.class, roleId);
		return new RoleService().isMember(p,r,entityManager);
	}
	
	/**
	 * 根据指定的路径查找部门的对象
	 */
	public static Group findDepartmentGroup(String strs,EntityManager entityManager) throws Exception{
			//从部门的根找到深度的查找
			Group rootGroup = getRootGroup();
			// Unlike the instance variant, this returns null when the path does not resolve.
			Group g = rootGroup.findFromPath(strs);
			return g;
	}

	/**
	 * 取得组对应的部门的角色对象
	 * @param groupId 部门对应的组的id
	 */
	public static Role getRole(long groupId,EntityManager entityManager) throws Exception{
		
		// Matches on group id alone and uses the roleId of the first row; a group with no
		// department yields null.
		Query query = entityManager.createQuery("select d.roleId from Department d where d.groupId = :groupId");
		query.setParameter("groupId", groupId);
		List result = query.getResultList();
		if( result.size()==0 ) return null;
		Long roleId = (Long)result.get(0);
		Role r = entityManager.getReference(Role.class, roleId);
		return r;
	}
	
	/**
	 * 取得当前登录用户的员工信息
	 */
	public static Map<String, Object> getLoginedUser() throws Exception{
		return findUser(LoginSession.currentPrincipalId());
	}
	
	/**
	 * 根据用户名称取得指定用户的员工信息
	 */
	public static Map<String, Object> getUserInfo(String principalName) throws Exception{
		PrincipalService service = new PrincipalService();
		Principal p = service.getPrincipal(principalName);
		if( p==null ) return null;
		return findUser(p.getId());
	}
	
	public static Map<String, Object> findUser(long principalId) throws Exception{
		SessionContext context = null;
		try{
			context = EntityManagerUtil.currentContext();
			EntityManager entityManager = context.getEntityManager();

			Query query = entityManager.createQuery("from Employee e where e.operator_id = :principalId");
			query.setParameter("principalId", principalId);
			
			List result = query.getResultList();
			// A principal with no Employee row still gets a map holding name, email and domain
			// fields, so callers can tell an unknown principal (null) from one that is not an
			// employee.
			if( result.size()==0 ){
				Principal p = entityManager.find(Principal.class, principalId);
				if( p==null ) return null;
				Domain d = Environment.instance().getDomain(p.getDomain().getId());
				Map<String, Object> r = new HashMap<String, Object>();
				r.put("name", p.getName());
				r.put("email", p.getEmail());
				r.put("domainId", p.getDomain().getId());
				if( d!=null ){
					r.put("domainName",d.getName());
					r.put("domainLabel", d.getNote());
				}
				return r;
			}
			
			// The employee row map is returned with domainId, domainName and domainLabel added to
			// it.
			Map<String, Object> r = 	(Map<String, Object>)result.get(0);
			
			Principal p = entityManager.find(Principal.class, principalId);
			if( p==null ) return r;
			Domain d = Environment.instance().getDomain(p.getDomain().getId());
			r.put("domainId", p.getDomain().getId());
			if( d!=null ){
				r.put("domainName",d.getName());
				r.put("domainLabel", d.getNote());
			}
			return r;
		}catch (Exception e) {
			// Errors are logged and not rethrown, so every failure reaches the caller as a null
			// result.
			logger.error(e.getMessage(),e);
		}finally{
			EntityManagerUtil.closeSession(context);
		}
		return null;
	}
	
	/**
	 * 是否是部门的根
	 */
	public static boolean isDepartmentRoot(Domain d,Group g){
		// Any direct child of the domain's main group counts as a department root, as does any
		// group with the reserved name. The upward walks in addMember stop at this test.
		if( g.getParent().getId()==d.getMainGroup().getId() ||
				("%DepartmentRoot%".equals(g.getName())) ){
			return true;
		}
		return false;
	}
}
