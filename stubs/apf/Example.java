// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
// The example plays the host: loads the part, makes a company with two departments and employees, logs in as one.
package apf;

import ime.core.entity.Domain;
import ime.core.services.DomainService;
import ime.core.services.DynamicEntityService;
import ime.organization.event.PartHandler;
import ime.security.LoginSession;

import java.util.HashMap;
import java.util.Map;

public class Example {
	public static void main(String[] args) throws Exception {
		new PartHandler().handleLoad(new HashMap<String, String>());
		Domain root = new Domain();
		root.setName("root");
		new DomainService().createDomain(0, root, "admin", "<config />");
		LoginSession.login("admin@root");

		DynamicEntityService entities = new DynamicEntityService();
		entities.create("DomainCompany", entity("name", "示例公司", "domainName", "acme"));
		LoginSession.login("admin@acme");
		long upper = entities.create("Department", entity("name", "Upper"));
		long lower = entities.create("Department", entity("name", "Lower", "ml_parent", upper));
		entities.create("Employee", entity("name", "张三", "department_id", lower, "isLoginEnabled", true,
				"loginId", "zhang@acme", "email", "zhang@acme.example"));
		entities.create("Employee", entity("name", "李四", "department_id", upper, "isLoginEnabled", false));

		LoginSession.login("zhang@acme");
		Map<String, Object> info = LoginSession.getLoginInfo();
		for(String key : new String[] {"departmentPath", "companyName", "department", "user"})
			System.out.println(key + " = " + info.get(key));
	}

	public static Map<String, Object> entity(Object... keyValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for(int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
		return m;
	}
}
