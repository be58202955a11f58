// Stands in for the ime/apf platform that loads this part (a small working stand-in, not the real one).
package ime.core.entity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/** A group of a domain: its parent and children are loaded with it, so the tree stays walkable. */
@Entity(name = "Group")
@Table(name = "ime_group")
public class Group {
	@Id
	@GeneratedValue
	private long id;
	private String name;
	private String note;
	private int memberType;
	private String privateValue;
	private int systemPermission;
	@ManyToOne
	private Group parent;
	@OneToMany(mappedBy = "parent", fetch = FetchType.EAGER, cascade = CascadeType.REMOVE)
	private Set<Group> children = new HashSet<Group>();

	public long getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setNote(String note) { this.note = note; }
	public void setMemberType(int memberType) { this.memberType = memberType; }
	public void setPrivateValue(String privateValue) { this.privateValue = privateValue; }
	public void setSystemPermission(int systemPermission) { this.systemPermission = systemPermission; }
	public Group getParent() { return parent; }
	public void setParent(Group parent) { this.parent = parent; }

	/** The first group of that name below this one. */
	public Group findFromName(String name) {
		for(Group c : children) {
			Group g = name.equals(c.getName()) ? c : c.findFromName(name);
			if(g != null) return g;
		}
		return null;
	}

	/** The group below this one at a path of names such as "A/B". */
	public Group findFromPath(String path) {
		int i = path.indexOf('/');
		String name = i < 0 ? path : path.substring(0, i);
		for(Group c : children) {
			if(name.equals(c.getName())) return i < 0 ? c : c.findFromPath(path.substring(i + 1));
		}
		return null;
	}
}
