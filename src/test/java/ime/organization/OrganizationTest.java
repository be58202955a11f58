/*
 * Exercises the organization part end to end through the host's entity dispatch. Once per class it
 * loads the part, adds listeners that record "user created" and "user remove" into a shared list,
 * makes the root domain and admin, and creates one company whose domain id the tests reuse. Each
 * test drives creates, updates and removes through DynamicEntityService, then checks domains,
 * groups, roles and principals through Environment, PrincipalService and direct session reads. The
 * database, the dispatcher and LoginSession are all static and shared, so rows from one test stay
 * visible to the others; counts are therefore taken relative to a before value, and each test uses
 * its own names.
 */
package ime.organization;

import static apf.Example.entity;
import static org.junit.Assert.*;

import apf.util.BusinessException;
import apf.util.EntityManagerUtil;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.event.EventManager;
import ime.core.services.DomainService;
import ime.core.services.DynamicEntityService;
import ime.core.services.GroupService;
import ime.organization.event.DepartmentEventHandler;
import ime.organization.event.DomainCompanyEventHandler;
import ime.organization.event.EmployeeEventHandler;
import ime.organization.event.PartHandler;
import ime.organization.services.DepartmentService;
import ime.security.LoginSession;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The part loaded once, as the host loads it, with one company "test" whose admin is logged in before each test. */
public class OrganizationTest {
	static final DynamicEntityService entities = new DynamicEntityService();
	/**
	 * Listener output shared by all tests and never reset by the listeners, so a test that checks
	 * it must clear it first.
	 */
	static final List<String> fired = new ArrayList<String>();
	/**
	 * Id of the DomainCompany row; companyDomainId is the Domain made for it, read from the row's
	 * domain_id column because create returns only the row id.
	 */
	static long companyId;
	static long companyDomainId;

	@BeforeClass
	public static void loadPart() throws Exception {
		// Must run first: it registers the entity handlers that every create below dispatches to,
		// and without them getEntityEventHandler returns null and create fails.
		new PartHandler().handleLoad(new HashMap<String, String>());
		EventManager.instance().addEventHandler("user created", e -> fired.add("user created"));
		EventManager.instance().addEventHandler("user remove", e -> fired.add("user remove"));
		Domain root = new Domain();
		root.setName("root");
		// The admin login is "loginId@domainName", so admin "admin" in domain "root" is the
		// "admin@root" logged in next.
		new DomainService().createDomain(0, root, "admin", "<config />");
		LoginSession.login("admin@root");
		// A company with domainName "test" yields domain "test" and its admin "admin@test", the
		// principal the @Before hook logs in.
		companyId = entities.create("DomainCompany", entity("name", "测试公司", "domainName", "test"));
		companyDomainId = (Long) load("DomainCompany", companyId).get("domain_id");
	}

	@Before
	public void loginAsCompanyAdmin() throws Exception {
		// LoginSession is static and several tests leave another principal logged in, so each test
		// starts by restoring the company admin.
		LoginSession.login("admin@test");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> load(String entityName, long id) throws Exception {
		// No session is current here, so run opens one with its own transaction and closes it
		// after the read; the result is null when no row has that id, which the removal tests rely
		// on.
		return EntityManagerUtil.run(em -> (Map<String, Object>) ((Session) em).get(entityName, id));
	}

	static long dept(String name, long parent) throws Exception {
		return entities.create("Department", entity("name", name, "ml_parent", parent));
	}

	static long groupOf(long department) throws Exception {
		// Each department row records the id of the group made for it; the tests compare group ids
		// when checking trees and principals.
		return (Long) load("Department", department).get("groupId");
	}

	static long employee(String name, long department, String loginId) throws Exception {
		// A null loginId leaves login disabled; otherwise the principal is named from the text
		// before "@" in the company's domain, so "wang@anything" becomes "wang@test".
		return entities.create("Employee", entity("name", name, "department_id", department, "isLoginEnabled", loginId != null, "loginId", loginId));
	}

	static void refused(String message, ThrowingRunnable call) {
		// Checks both the exception type and the exact message, so changing a refusal's wording
		// breaks these tests.
		assertEquals(message, assertThrows(BusinessException.class, call).getMessage());
	}

	/** A new principal's password, which must not be a fixed one known to all when password.default is unset. */
	static void assertOwnPassword(Principal p) throws Exception {
		// Reads the stored column with a query in its own session.
		String password = EntityManagerUtil.run(em -> (String) em.createQuery("select p.password from Principal p where p.id = :id")
				.setParameter("id", p.getId()).getSingleResult());
		// An empty password fails too, since its length must be positive.
		assertTrue(password.length() > 0 && !password.equals("123456"));
	}

	static List<String> names(List<Group> groups) {
		List<String> names = new ArrayList<String>();
		for(Group g : groups) names.add(g.getName());
		return names;
	}

	static boolean isMember(Principal p, long department) throws Exception {
		// isMember needs an EntityManager; the nested load inside the lambda reuses this session,
		// because run opens one only when none is current.
		return EntityManagerUtil.run(em -> new DepartmentService().isMember(p, load("Department", department), em));
	}

	@Test
	public void loadRegistersTheEntityHandlers() {
		assertTrue(EventManager.instance().getEntityEventHandler("Employee") instanceof EmployeeEventHandler);
		assertTrue(EventManager.instance().getEntityEventHandler("DomainCompany") instanceof DomainCompanyEventHandler);
		assertTrue(EventManager.instance().getEntityEventHandler("Department") instanceof DepartmentEventHandler);
	}

	@Test
	public void newDomainGetsDepartmentRootUnderItsMainGroup() throws Exception {
		Domain d = Environment.instance().getDomain(companyDomainId);
		// The department root is found by name anywhere below the main group, then checked to be
		// its direct child.
		Group root = Environment.instance().getGroup(d.getMainGroup().getId()).findFromName("%DepartmentRoot%");
		assertEquals(d.getMainGroup().getId(), root.getParent().getId());
	}

	@Test
	public void companyCreateUpdateRemove() throws Exception {
		// Only this test works as the root admin; the @Before hook restores the company admin for
		// the next one.
		LoginSession.login("admin@root");
		long id = entities.create("DomainCompany", entity("name", "甲公司", "domainName", "jia"));
		Map<String, Object> c = load("DomainCompany", id);
		// Expected as "COM" followed by twelve uppercase hex digits.
		assertTrue(((String) c.get("company_uid")).matches("COM[0-9A-F]{12}"));
		long domainId = (Long) c.get("domain_id");
		assertEquals("甲公司", Environment.instance().getDomain(domainId).getNote());
		assertNotNull(new PrincipalService().getPrincipal("admin@jia"));

		// update merges these values into the stored row before the handlers run, so changing
		// domainName renames the domain from "jia" to "yi".
		entities.update("DomainCompany", entity("id", id, "name", "乙公司", "domainName", "yi"));
		Domain d = Environment.instance().getDomain(domainId);
		assertEquals("乙公司", d.getNote());
		assertEquals("yi", d.getName());

		entities.remove("DomainCompany", id);
		assertNull(Environment.instance().getDomain(domainId));
		assertNull(load("DomainCompany", id));
	}

	@Test
	public void companyNeedsDomainNameAndName() {
		refused("请输入域名。", () -> entities.create("DomainCompany", entity("name", "丙公司")));
		refused("请输入名称。", () -> entities.create("DomainCompany", entity("domainName", "bing")));
	}

	@Test
	public void departmentCreateUnderRootOrParentAndRename() throws Exception {
		// Without ml_parent the department's group sits directly under the %DepartmentRoot% group.
		long upper = entities.create("Department", entity("name", "上级"));
		long lower = dept("下级", upper);
		Map<String, Object> d = load("Department", upper);
		long groupId = (Long) d.get("groupId");
		assertEquals("%DepartmentRoot%", Environment.instance().getGroup(groupId).getParent().getName());
		assertEquals(groupId, Environment.instance().getGroup(groupOf(lower)).getParent().getId());
		assertEquals(companyDomainId, d.get("domainId"));

		entities.update("Department", entity("id", upper, "name", "改名"));
		assertEquals("改名", Environment.instance().getGroup(groupId).getName());
		// The role is named after the department plus "部门角色", so the rename to "改名" gives
		// "改名部门角色".
		assertEquals("改名部门角色", EntityManagerUtil.run(em -> em.find(Role.class, d.get("roleId")).getName()));

		// A parent id that no department has is refused.
		refused("上级部门无效。", () -> dept("孤儿", 999999L));
	}

	@Test
	public void departmentRemovedOnlyWhenEmpty() throws Exception {
		long dep = dept("待删", 0L);
		long emp = employee("赵六", dep, null);
		refused("不能删除非空部门。", () -> entities.remove("Department", dep));

		entities.remove("Employee", emp);
		// Loaded before removal because groupId and roleId are needed afterwards to check that the
		// group and role went with the department.
		Map<String, Object> d = load("Department", dep);
		entities.remove("Department", dep);
		assertNull(load("Department", dep));
		assertNull(Environment.instance().getGroup((Long) d.get("groupId")));
		assertNull(EntityManagerUtil.run(em -> em.find(Role.class, d.get("roleId"))));
	}

	@Test
	public void employeeLoginTurnedOffAndOnThenRemoved() throws Exception {
		long dep = dept("研发", 0L);
		// Earlier tests may already have added entries, so only events from this test are counted.
		fired.clear();
		long emp = employee("王五", dep, "wang@anything");
		Principal p = new PrincipalService().getPrincipal("wang@test");
		assertEquals(p.getId(), load("Employee", emp).get("operator_id"));
		assertEquals(groupOf(dep), p.getGroup().getId());
		assertTrue(fired.contains("user created"));
		assertOwnPassword(p);

		long later = employee("赵六", dep, null);
		// Turning login on by update, not only at create, also makes a principal with its own
		// password.
		entities.update("Employee", entity("id", later, "isLoginEnabled", true, "loginId", "zhao"));
		assertOwnPassword(new PrincipalService().getPrincipal("zhao@test"));

		// Disabling blocks the login with a BusinessException; enabling it again lets the same
		// principal log in.
		entities.update("Employee", entity("id", emp, "isLoginEnabled", false));
		assertThrows(BusinessException.class, () -> LoginSession.login("wang@test"));
		entities.update("Employee", entity("id", emp, "isLoginEnabled", true));
		LoginSession.login("wang@test");

		LoginSession.login("admin@test");
		// Removing the employee removes its principal and fires "user remove".
		entities.remove("Employee", emp);
		assertNull(new PrincipalService().getPrincipal("wang@test"));
		assertTrue(fired.contains("user remove"));
	}

	@Test
	public void employeeNeedsDepartmentNameAndAnUnusedOperator() throws Exception {
		long dep = dept("客服", 0L);
		refused("请指定职员所在的部门。", () -> entities.create("Employee", entity("name", "甲", "isLoginEnabled", false)));
		refused("请输入职员的姓名。", () -> entities.create("Employee", entity("department_id", dep, "isLoginEnabled", false)));

		Principal op = new Principal();
		op.setLoginId("op");
		op.setName("操作员");
		// The principal is made directly in the department's group and then linked through
		// operator_id; the employee takes its loginId "op", and a second employee linked to it is
		// refused with the first one's name.
		new PrincipalService().createPrincipal(op, groupOf(dep), companyDomainId);
		long emp = entities.create("Employee", entity("name", "甲", "department_id", dep, "isLoginEnabled", true, "operator_id", op.getId()));
		assertEquals("op", load("Employee", emp).get("loginId"));
		refused("操作员已经被甲使用，请指定未被其他职员使用的操作员。",
				() -> entities.create("Employee", entity("name", "乙", "department_id", dep, "isLoginEnabled", true, "operator_id", op.getId())));
	}

	@Test
	public void loginLearnsDepartmentCompanyAndUser() throws Exception {
		long upper = dept("总部", 0L);
		long lower = dept("一部", upper);
		long emp = employee("李四", lower, "li");
		LoginSession.login("li@test");
		Map<String, Object> info = LoginSession.getLoginInfo();
		// Department names joined from the top down with "/".
		assertEquals("总部/一部", info.get("departmentPath"));
		assertEquals(DepartmentService.getRootGroup().getId(), info.get("departmentRootId"));
		assertEquals(companyId, info.get("companyId"));
		// companyId is also put in the login's attributes, not only in the login info.
		assertEquals(companyId, LoginSession.getCurrentAttribute("companyId"));
		assertEquals("测试公司", info.get("companyName"));
		assertEquals(lower, ((Map<?, ?>) info.get("department")).get("id"));
		assertEquals(emp, ((Map<?, ?>) info.get("user")).get("id"));
	}

	@Test
	public void departmentTree() throws Exception {
		Group root = DepartmentService.getRootGroup();
		assertEquals("%DepartmentRoot%", root.getName());
		assertEquals(root.getId(), new DepartmentService().getOrganizationRoot(companyDomainId).get("departmentRootId"));
		long top = dept("顶层", 0L);
		long sub = dept("子部", top);
		// A parent of 0 lists the top-level departments.
		assertTrue(names(DepartmentService.getChildren(0)).contains("顶层"));
		assertEquals(groupOf(sub), new DepartmentService().findDepartmentGroup("顶层/子部").getId());
		assertEquals(groupOf(sub), EntityManagerUtil.run(em -> DepartmentService.findDepartmentGroup("顶层/子部", em)).getId());
		assertEquals("子部部门角色", EntityManagerUtil.run(em -> DepartmentService.getRole(groupOf(sub), em).getName()));

		// The instance lookup throws on a missing path, while the static one taking an
		// EntityManager returns null.
		assertThrows(Exception.class, () -> new DepartmentService().findDepartmentGroup("顶层/无此部"));
		assertNull(EntityManagerUtil.run(em -> DepartmentService.findDepartmentGroup("无此部", em)));
	}

	@Test
	public void childrenWithSystemPermission1OnlyForConfigManager() throws Exception {
		long dep = dept("机要", 0L);
		EntityManagerUtil.run(em -> {
			Group hidden = new Group();
			hidden.setName("隐藏");
			// admin@test belongs to the main group and so is a config manager who sees this group;
			// zhou, in the department group, is not, and the group is hidden.
			hidden.setSystemPermission(1);
			return new GroupService().createDomainGroup(em, em.find(Group.class, groupOf(dep)), null, hidden);
		});
		assertTrue(names(DepartmentService.getChildren(groupOf(dep))).contains("隐藏"));
		employee("周八", dep, "zhou");
		LoginSession.login("zhou@test");
		assertFalse(names(DepartmentService.getChildren(groupOf(dep))).contains("隐藏"));
	}

	@Test
	public void membersCountedPagedAndMovedWithTheirRoles() throws Exception {
		long a = dept("甲部", 0L);
		long a1 = dept("甲一组", a);
		long b = dept("乙部", 0L);
		long root = DepartmentService.getRootGroup().getId();
		// Other tests add members below the root too, so only the growth by this test's two
		// employees is asserted.
		long before = DepartmentService.getMemberCount(root, true);
		long emp = employee("孙七", a1, "sun");
		employee("吴九", a1, null);
		assertEquals(before + 2, DepartmentService.getMemberCount(root, true));
		assertEquals(before + 2, DepartmentService.getMembers(root, true, 0, 1000).size());
		assertEquals(2, DepartmentService.getMemberCount(groupOf(a1), true));
		assertEquals(0, DepartmentService.getMemberCount(groupOf(a), true));
		// Over a1's two members, the arguments 1 and 10 give one row.
		List<Map<String, Object>> page = DepartmentService.getMembers(groupOf(a1), true, 1, 10);
		assertEquals(1, page.size());

		Principal p = new PrincipalService().getPrincipal("sun@test");
		// Membership holds for the department and its ancestors but not a sibling; moving the
		// employee moves the principal's group and its memberships with it.
		assertTrue(isMember(p, a1) && isMember(p, a) && !isMember(p, b));
		entities.update("Employee", entity("id", emp, "department_id", b));
		assertTrue(!isMember(p, a1) && !isMember(p, a) && isMember(p, b));
		assertEquals(groupOf(b), new PrincipalService().getPrincipal("sun@test").getGroup().getId());
	}

	@Test
	public void userInfoOfEmployeeAndOfPrincipalWithoutOne() throws Exception {
		long emp = employee("钱十", dept("财务", 0L), "qian");
		LoginSession.login("qian@test");
		Map<String, Object> u = DepartmentService.getLoginedUser();
		assertEquals(emp, u.get("id"));
		assertEquals("test", u.get("domainName"));
		assertEquals("测试公司", u.get("domainLabel"));
		assertEquals(emp, DepartmentService.getUserInfo("qian@test").get("id"));

		// A principal with no employee still gets info, built from the principal and its domain.
		Map<String, Object> admin = DepartmentService.getUserInfo("admin@test");
		assertEquals("admin", admin.get("name"));
		assertEquals(companyDomainId, admin.get("domainId"));
		assertEquals("test", admin.get("domainName"));
	}
}
