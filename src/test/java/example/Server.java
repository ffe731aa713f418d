/*
 * Models a server as a bean that the library writes out only through the names in the @Resource
 * attribute list, so adminPassword stays out of the JSON. Disks are linked under the server's own
 * URL, the owner is linked to the separate users path, and status is an enum whose names and
 * translations feed the schema. The library records the keys of a write body through
 * setUpdatedAttributeNames, which patch then relies on.
 */
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ibm.ssm.rest.BaseObject;
import com.ibm.ssm.rest.annotations.EnumNameTranslation;
import com.ibm.ssm.rest.annotations.EnumNameValuePair;
import com.ibm.ssm.rest.annotations.LinkedResource;
import com.ibm.ssm.rest.annotations.ListAttribute;
import com.ibm.ssm.rest.annotations.Resource;

/** A server of a region; adminPassword is left out of the JSON by the attribute list. */
@Resource(name = "server", path = "regions/{region}/servers",
		attributes = { "id", "name", "region", "status", "disks", "owner", "tags", "updatedAttributeNames" })
public class Server implements BaseObject {
	private Integer id;
	private String name;
	private String region;
	// ON stands for 1 and shows as Running in English. OFF stands for 0 and has no translation, so
	// it shows by its name in the schema enum.
	@ListAttribute(enums = {
			@EnumNameValuePair(name = "ON", value = 1,
					enumNameTranslations = @EnumNameTranslation(lang = "en", translation = "Running")),
			@EnumNameValuePair(name = "OFF", value = 0) })
	private String status;
	private String adminPassword;
	// contextSensitive puts the disk hrefs under the server, e.g. /regions/eu/servers/7/disks/3.
	@LinkedResource(name = "disks", path = "disks", attributes = { "id", "size", "updatedAttributeNames" },
			contextSensitive = true)
	private List<Disk> disks = new ArrayList<Disk>();
	@LinkedResource(name = "owner", path = "users", attributes = { "id", "name" })
	private User owner;
	private Map<String, String> tags;
	private Set<String> updatedAttributeNames;

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getRegion() { return region; }
	public void setRegion(String region) { this.region = region; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getAdminPassword() { return adminPassword; }
	public void setAdminPassword(String adminPassword) { this.adminPassword = adminPassword; }
	public List<Disk> getDisks() { return disks; }
	public void setDisks(List<Disk> disks) { this.disks = disks; }
	public User getOwner() { return owner; }
	public void setOwner(User owner) { this.owner = owner; }
	public Map<String, String> getTags() { return tags; }
	public void setTags(Map<String, String> tags) { this.tags = tags; }

	// Omitted while null, so servers that no write has touched do not show it.
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Set<String> getUpdatedAttributeNames() { return updatedAttributeNames; }

	@Override
	public void setUpdatedAttributeNames(Set<String> attrNames) { this.updatedAttributeNames = attrNames; }
}
