// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
// One Hibernate session a thread: the first currentContext() opens it and is its creator.
package apf.util;

import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.security.entity.Principal;
import ime.security.entity.Role;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class EntityManagerUtil {
	private static final ThreadLocal<EntityManager> current = new ThreadLocal<EntityManager>();
	private static SessionFactory factory;

	public interface Work<T> {
		T run(EntityManager entityManager) throws Exception;
	}

	private static synchronized SessionFactory factory() {
		if(factory == null) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.WARN);
			factory = new Configuration()
				.setProperty("hibernate.connection.url", System.getProperty("ime.db.url", "jdbc:h2:mem:ime;DB_CLOSE_DELAY=-1"))
				.setProperty("hibernate.hbm2ddl.auto", "create")
				.addAnnotatedClass(Domain.class).addAnnotatedClass(Group.class)
				.addAnnotatedClass(Principal.class).addAnnotatedClass(Role.class)
				.addResource("ime/organization/Organization.hbm.xml")
				.buildSessionFactory();
		}
		return factory;
	}

	public static SessionContext currentContext() {
		EntityManager em = current.get();
		if(em != null) return new SessionContext(em, false);
		em = factory().openSession();
		current.set(em);
		return new SessionContext(em, true);
	}

	public static void closeSession(SessionContext context) {
		if(context != null && context.isCreater()) {
			current.remove();
			context.getEntityManager().close();
		}
	}

	/** Runs work in the current session, in a transaction of its own when this call opens the session. */
	public static <T> T run(Work<T> work) throws Exception {
		SessionContext context = currentContext();
		EntityTransaction t = context.getEntityManager().getTransaction();
		try {
			if(context.isCreater()) t.begin();
			T result = work.run(context.getEntityManager());
			if(context.isCreater()) t.commit();
			return result;
		}catch(Exception e) {
			if(context.isCreater() && t.isActive()) t.rollback();
			throw e;
		}finally {
			closeSession(context);
		}
	}
}
