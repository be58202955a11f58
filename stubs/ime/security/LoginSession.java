// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.security;

import apf.util.BusinessException;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.security.entity.Principal;
import ime.security.services.PrincipalService;

import java.util.HashMap;
import java.util.Map;

/** The one login of this host. */
public class LoginSession {
	private static long principalId;
	private static long domainId;
	private static boolean configManager;
	private static Map<String, Object> loginInfo = new HashMap<String, Object>();
	private static Map<String, Object> attributes = new HashMap<String, Object>();

	/** Logs in "loginId@domainName" and fires "login"; a config manager is a principal of the domain's main group. */
	public static void login(String name) throws Exception {
		Principal p = new PrincipalService().getPrincipal(name);
		if(p == null || p.getState() == 1)
			throw new BusinessException("Login.Refused", "用户不存在或已停用：" + name);
		Domain d = Environment.instance().getDomain(p.getDomain().getId());
		principalId = p.getId();
		domainId = d.getId();
		configManager = p.getGroup().getId() == d.getMainGroup().getId();
		loginInfo = new HashMap<String, Object>();
		attributes = new HashMap<String, Object>();
		EventManager.instance().fireEvent(new Event("login", p, null));
	}

	public static long currentDomainId() {
		return domainId;
	}

	public static long currentPrincipalId() {
		return principalId;
	}

	public static boolean isConfigManager() {
		return configManager;
	}

	public static Map<String, Object> getLoginInfo() {
		return loginInfo;
	}

	public static void setCurrentAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public static Object getCurrentAttribute(String name) {
		return attributes.get(name);
	}
}
