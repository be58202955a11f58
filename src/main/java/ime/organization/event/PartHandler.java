/*
 * On load, registers the two name-based event handlers and the three entity handlers, keyed by
 * entity name, with the shared EventManager; unload does nothing, so they stay registered.
 */
package ime.organization.event;

import apf.event.IPartHandler;

import ime.core.event.EventManager;

import java.util.Map;

public class PartHandler implements IPartHandler{

	@Override
	public void handleLoad(Map<String, String> params) {
		EventManager.instance().addEventHandler("domain created",
												new DomainCreatedHandler());
		EventManager.instance().addEventHandler("login",
				new LoginEventHandler());
		EventManager.instance().addEntityEventHandler("Employee",
				new EmployeeEventHandler());
		EventManager.instance().addEntityEventHandler("DomainCompany",
				new DomainCompanyEventHandler());
		EventManager.instance().addEntityEventHandler("Department",
				new DepartmentEventHandler());
	}

	@Override
	public void handleUnload() {
		
	}

}
