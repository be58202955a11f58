// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.security.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Role {
	@Id
	@GeneratedValue
	private long id;
	private String name;
	private String note;
	private int systemPermission;

	public long getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setNote(String note) { this.note = note; }
	public void setSystemPermission(int systemPermission) { this.systemPermission = systemPermission; }
}
