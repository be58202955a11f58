/*
 * Links Employee records to login principals and department groups. preCreate and preUpdate both
 * turn department_id into the department's groupId, require a name and pick a password: the
 * "password.default" system property, or a random UUID when it is unset or empty. With
 * isLoginEnabled true they either create a principal from loginId or reuse the one in operator_id,
 * reject a principal held by another employee, add it to the department group and write the
 * operator fields back; preCreate also fires "user created" with the password. Disabling login on
 * update sets the principal's state to 1, and preRemove deletes the principal and fires "user
 * remove".
 */
package ime.organization.event;

import apf.util.BusinessException;

import ime.core.Environment;
import ime.core.event.DynamicEntityEvent;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.event.IEntityEventHandler;
import ime.organization.services.DepartmentService;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Query;
import org.hibernate.Session;

public class EmployeeEventHandler implements IEntityEventHandler {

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

	@Override
	public void preCreate(DynamicEntityEvent event, Session session)
			throws Exception {
		Map<String, Object> entity = event.getEntity();
		Long departmentId = (Long) entity.get("department_id");
		if(departmentId == null)
			throw new BusinessException("Employee.NoDepartment", "请指定职员所在的部门。");
		
		Query q = session.createQuery("from Department d where d.id = :id");
		q.setParameter("id", departmentId);
		List<Map<String, Object>> dl = q.list();
		if(dl.size() == 0){
			throw new BusinessException("Employee.DepartmentError", "无效部门。");
		}
		Map<String, Object> d = dl.get(0);
		Long groupId = (Long)d.get("groupId");
		// domainId comes from the login session, not from the department.
		entity.put("domainId", LoginSession.currentDomainId());
		
		String name = (String) entity.get("name");
		if(name == null)
			throw new BusinessException("Employee.NoName", "请输入职员的姓名。");
		
		// The password is only used when a new principal is created.
		String password = Environment.instance().getSystemProperty("password.default");
		if(password == null || password.length() == 0){
			password = UUID.randomUUID().toString();
		}
		
		// isLoginEnabled must be present, since a null Boolean cannot be unboxed; when false, no
		// principal is created or linked.
		Boolean isLoginEnabled = (Boolean)entity.get("isLoginEnabled");
		if(isLoginEnabled){
			String loginId = (String) entity.get("loginId");
			Long principalId = (Long)entity.get("operator_id");
			Principal p = null;

			if(loginId != null && loginId.trim().length() > 0) {
				int i = loginId.indexOf("@");
				if(i != -1) loginId = loginId.substring(0, i);
				p = new Principal();
				p.setLoginId(loginId);
				p.setName(name);
				p.setPassword(password);
				p.setEmail((String)entity.get("email"));
				PrincipalService ps = new PrincipalService();
				// The new principal is created in the department's group and the current login
				// domain.
				p = ps.createPrincipal(p, groupId, LoginSession.currentDomainId());
				entity.put("operator_id", p.getId());
				entity.put("operator_name", p.getName());
				principalId = p.getId();
			}else{
				if(principalId == null)
					throw new BusinessException("Employee.Error", "请指定登入操作员帐号。");
				
				// On create, any employee already holding this principal is a conflict.
				q = session.createQuery("from Employee e where e.operator_id = :id");
				q.setParameter("id", principalId);
				List<Map<String, Object>> el = q.list();
				if(el.size() > 0){
					Map<String, Object> e = el.get(0);
					throw new BusinessException("Employee.OperatorAllreadyAssigned", "操作员已经被" + e.get("name") + "使用，请指定未被其他职员使用的操作员。");
				}
				
				p = (Principal) session.get(Principal.class, principalId);
				entity.put("loginId", p.getLoginId());
			}
			// Both branches end here with the principal added to the department group; the event
			// carries the entity map and the password.
			DepartmentService.addMember(groupId, principalId);
			Event e = new Event("user created", entity, password);
			EventManager.instance().fireEvent(e);
		}
	}

	@Override
	public void preRemove(DynamicEntityEvent event, Session session)
			throws Exception {
		Map<String, Object> entity = event.getEntity();
		Long principalId = (Long)entity.get("operator_id");
		// Nothing happens for a null or 0 operator_id; otherwise the principal is deleted before
		// the employee row.
		if(principalId != null && principalId != 0) {
			PrincipalService ps = new PrincipalService();
			ps.removePrincipal(principalId);
			Event e = new Event("user remove", entity, null);
			EventManager.instance().fireEvent(e);
		}
	}

	@Override
	public void preUpdate(DynamicEntityEvent event, Session session)
			throws Exception {
		Map<String, Object> entity = event.getEntity();
		Long departmentId = (Long) entity.get("department_id");
		if(departmentId == null)
			throw new BusinessException("Employee.NoDepartment", "请指定职员所在的部门。");
		
		Query q = session.createQuery("from Department d where d.id = :id");
		q.setParameter("id", departmentId);
		List<Map<String, Object>> dl = q.list();
		if(dl.size() == 0){
			throw new BusinessException("Employee.DepartmentError", "无效部门。");
		}
		Map<String, Object> d = dl.get(0);
		Long groupId = (Long)d.get("groupId");
		
		String name = (String) entity.get("name");
		if(name == null)
			throw new BusinessException("Employee.NoName", "请输入职员的姓名。");
		
		Boolean isLoginEnabled = (Boolean)entity.get("isLoginEnabled");
		String loginId = (String) entity.get("loginId");
		Long principalId = (Long)entity.get("operator_id");
		Principal p = null;
		
		PrincipalService ps = new PrincipalService();

		String password = Environment.instance().getSystemProperty("password.default");
		if(password == null || password.length() == 0){
			password = UUID.randomUUID().toString();
		}
		
		if(isLoginEnabled){
			// p stays null when operator_id is absent or unknown, which leads to creating a new
			// principal below.
			if(principalId != null)
				p = (Principal) session.get(Principal.class, principalId);
			
			if(p != null) {
				q = session.createQuery("from Employee e where e.operator_id = :id");
				q.setParameter("id", principalId);
				List<Map<String, Object>> el = q.list();
				if(el.size() > 0){
					Map<String, Object> e = el.get(0);
					// Unlike create, a match is allowed when it is this same employee.
					if(!e.get("id").equals(entity.get("id"))){
						throw new BusinessException("Employee.OperatorAllreadyAssigned", "操作员已经被" + e.get("name") + "使用，请指定未被其他职员使用的操作员。");
					}
				}
				// State 0 here and 1 in the disable branch, so toggling isLoginEnabled flips the
				// principal between them.
				p.setState(0);
				if(loginId != null && loginId.trim().length() > 0) {
					if(loginId.indexOf("@") != -1) loginId = loginId.substring(0, loginId.indexOf("@"));
					p.setLoginId(loginId);
				}
				String email = (String)entity.get("email");
				// The email is replaced only by a non-null value that differs from the stored one.
				if(email != null && !email.equals(p.getEmail()))
					p.setEmail(email);
				p.setName(name);
				session.merge(p);
				entity.put("operator_name", name);
				entity.put("loginId", p.getLoginId());
			}else{
				if(loginId == null || loginId.trim().length() <= 0) {
					throw new BusinessException("Employee.Error", "请指定登入操作员帐号。");
				}

				int i = loginId.indexOf("@");
				if(i != -1) loginId = loginId.substring(0, i);
				p = new Principal();
				p.setLoginId(loginId);
				p.setName(name);
				p.setPassword(password);
				p.setEmail((String)entity.get("email"));
				p = ps.createPrincipal(p, groupId, LoginSession.currentDomainId());
				entity.put("operator_id", p.getId());
				entity.put("operator_name", p.getName());
				principalId = p.getId();
			}
			// Runs on every enabled update, including for a principal that was already linked.
			DepartmentService.addMember(groupId, principalId);
		}else{
			// Disabling keeps the principal and its link and only changes its state.
			if(principalId != null){
				p = (Principal) session.get(Principal.class, principalId);
				if(p != null){
					p.setState(1);
					session.merge(p);
				}
			}
		}
	}

	@Override
	public Map<String, Object> customerEvent(String event, String event2,
			Map<String, Object> property, Session session) throws Exception {
		return null;
	}

}
