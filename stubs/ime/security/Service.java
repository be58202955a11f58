// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.security;

import apf.util.BusinessException;
import apf.util.SessionContext;

public class Service {
	/** Refuses when nobody is logged in. */
	public static void checkPermission(SessionContext context, String operation, boolean log) throws Exception {
		if(LoginSession.currentPrincipalId() == 0)
			throw new BusinessException("Security.NoLogin", "尚未登录。");
	}

	/** Refuses too when the domain is not the login's. */
	public static void checkPermission(SessionContext context, String operation, boolean log, Long domainId) throws Exception {
		checkPermission(context, operation, log);
		if(domainId == null || domainId != LoginSession.currentDomainId())
			throw new BusinessException("Security.NoPermission", "无权在此域中执行：" + operation);
	}
}
