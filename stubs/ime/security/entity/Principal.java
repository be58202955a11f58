// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.security.entity;

import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

@Entity
public class Principal {
	@Id
	@GeneratedValue
	private long id;
	private String loginId;
	private String name;
	private String password;
	private String email;
	private int state;
	@ManyToOne
	private Domain domain;
	@ManyToOne
	private Group group;
	@ManyToMany
	private Set<Role> roles = new HashSet<Role>();

	public long getId() { return id; }
	public String getLoginId() { return loginId; }
	public void setLoginId(String loginId) { this.loginId = loginId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setPassword(String password) { this.password = password; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public Domain getDomain() { return domain; }
	public void setDomain(Domain domain) { this.domain = domain; }
	public Group getGroup() { return group; }
	public void setGroup(Group group) { this.group = group; }
	public Set<Role> getRoles() { return roles; }
}
