/*
 * Holds one disk as a bean that the library writes out as a linked resource. Its sites link keeps
 * just each site's id, plus whatever the library adds. After a write, the library passes the names
 * of the keys the body sent to setUpdatedAttributeNames.
 */
package example;

import java.util.Set;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ibm.ssm.rest.BaseObject;
import com.ibm.ssm.rest.annotations.LinkedResource;
import com.ibm.ssm.rest.annotations.Resource;

/** A disk of a server; listed under its server. */
@Resource(name = "disk", path = "disks")
public class Disk implements BaseObject {
	private Integer id;
	private String name;
	private Integer size;
	@LinkedResource(name = "sites", path = "sites", attributes = { "id" })
	private Site[] sites;
	private Set<String> updatedAttributeNames;

	public Disk() {
	}

	public Disk(Integer id, String name, Integer size) {
		this.id = id;
		this.name = name;
		this.size = size;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getSize() { return size; }
	public void setSize(Integer size) { this.size = size; }
	public Site[] getSites() { return sites; }
	public void setSites(Site[] sites) { this.sites = sites; }

	/**
	 * Left out of the JSON while null, so a disk that no write has touched shows no such field.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Set<String> getUpdatedAttributeNames() { return updatedAttributeNames; }

	@Override
	public void setUpdatedAttributeNames(Set<String> attrNames) { this.updatedAttributeNames = attrNames; }
}
