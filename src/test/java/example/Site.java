package example;

import com.ibm.ssm.rest.annotations.Resource;

/** A site where disks are kept and users work; linked from both. */
@Resource(name = "site", path = "sites")
public class Site {
	private Integer id;
	private String name;

	public Site() {
	}

	public Site(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
