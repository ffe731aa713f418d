package example;

import java.util.Set;

import com.ibm.ssm.rest.BaseObject;
import com.ibm.ssm.rest.annotations.LinkedResource;
import com.ibm.ssm.rest.annotations.Resource;

/** The owner of a server; a resource of its own, not under the server. */
@Resource(name = "user", path = "users")
public class User implements BaseObject {
	private Integer id;
	private String name;
	private String email;
	@LinkedResource(name = "site", path = "sites", attributes = { "id" })
	private Site site;

	public User() {
	}

	public User(Integer id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public Site getSite() { return site; }
	public void setSite(Site site) { this.site = site; }

	@Override
	public void setUpdatedAttributeNames(Set<String> attrNames) {
		// Users are not updated through the example.
	}
}
