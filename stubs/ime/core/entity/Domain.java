// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Domain {
	@Id
	@GeneratedValue
	private long id;
	private String name;
	private String note;
	@ManyToOne
	private Group mainGroup;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public Group getMainGroup() { return mainGroup; }
	public void setMainGroup(Group mainGroup) { this.mainGroup = mainGroup; }
}
