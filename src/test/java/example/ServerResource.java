/*
 * Serves one region's servers from a static in-memory map shared by all requests and regions,
 * seeded with three eu servers. Each request gets the {region} path segment injected. Reads filter
 * by it, and create and replace stamp it on the stored server. The library's providers turn the
 * returned beans, pages and meta class into JSON, schema and ETags; replace checks If-Match
 * against the stored server, and patch copies only the fields the body named, by reflection.
 */
package example;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import com.ibm.ssm.rest.BaseObject;
import com.ibm.ssm.rest.BaseResource;
import com.ibm.ssm.rest.PaginatedObjectCollection;
import com.ibm.ssm.rest.annotations.PATCH;
import com.ibm.ssm.rest.util.EtagUtility;
import com.ibm.ssm.rest.util.ReflectionUtility;

/** The servers of a region, held in memory. */
@Path("regions/{region}/servers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ServerResource implements BaseResource<Server> {
	/**
	 * Page size when no limit is given; the page also gets it for its paging links.
	 */
	static final int DEFAULT_LIMIT = 2;
	/**
	 * Sorted by id, so pages list servers in id order; concurrent, so requests can read and write
	 * it at once.
	 */
	static final Map<Integer, Server> SERVERS = new ConcurrentSkipListMap<Integer, Server>();
	/**
	 * New ids start at 10, above the seeded 7 to 9.
	 */
	static final AtomicInteger NEXT_ID = new AtomicInteger(10);

	static {
		// Server 7 gets a password that the attribute list hides, two disks with the second linked
		// to two sites, and an owner with a site. Server 8's name holds HTML for the escaping
		// test.
		Server db = server(7, "db", "ON");
		db.setAdminPassword("secret");
		Disk data = new Disk(4, "data", 200);
		data.setSites(new Site[] { new Site(1, "north"), new Site(2, "south") });
		db.setDisks(Arrays.asList(new Disk(3, "boot", 100), data));
		User ann = new User(1, "ann", "ann@example.com");
		ann.setSite(new Site(1, "north"));
		db.setOwner(ann);
		server(8, "<b>web</b>", "OFF");
		server(9, "cache", "ON");
	}

	@PathParam("region")
	String region;

	/**
	 * Builds and stores a seed server, always in the eu region.
	 */
	private static Server server(int id, String name, String status) {
		Server server = new Server();
		server.setId(id);
		server.setName(name);
		server.setRegion("eu");
		server.setStatus(status);
		SERVERS.put(id, server);
		return server;
	}

	@Override
	public Class<? extends BaseObject> getMetaClass() {
		return Server.class;
	}

	@GET
	@Path("{id}")
	public Server get(@PathParam("id") int id) {
		Server server = SERVERS.get(id);
		if (server == null)
			throw new NotFoundException();
		return server;
	}

	@GET
	public PaginatedObjectCollection<Server> page(@QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) {
		// Filters by region before paging, so totalCount counts only this region.
		List<Server> all = SERVERS.values().stream().filter(s -> region.equals(s.getRegion())).collect(Collectors.toList());
		// Clamps the offset to the list size so subList never starts past the end; e.g. offset 5
		// on 3 servers gives an empty page.
		int from = Math.min(offset == null ? 0 : offset, all.size());
		PaginatedObjectCollection<Server> page = new PaginatedObjectCollection<Server>();
		page.setDefaultLimit(DEFAULT_LIMIT);
		page.setTotalCount(all.size());
		// Example: offset 2 with no limit over 3 servers gives from 2 and to min(2 + 2, 3) = 3, so
		// one server.
		page.setData(all.subList(from, Math.min(from + (limit == null ? DEFAULT_LIMIT : limit), all.size())));
		return page;
	}

	@GET
	@Path("meta")
	@Produces("application/schema+json")
	public Class<?> meta() {
		// Returns the class itself, which the schema provider writes as application/schema+json.
		return getMetaClass();
	}

	@POST
	public Response create(Server server) {
		if (server == null)
			throw new BadRequestException();
		// The body's id and region are overwritten, so the client cannot choose them.
		server.setId(NEXT_ID.getAndIncrement());
		server.setRegion(region);
		SERVERS.put(server.getId(), server);
		return Response.status(Response.Status.CREATED).entity(server).build();
	}

	/** Replaces a server; with If-Match, only while the tag still matches it. */
	@PUT
	@Path("{id}")
	public Server replace(@PathParam("id") int id, @HeaderParam("If-Match") String ifMatch, Server server) {
		// get throws 404 first, so a missing id is reported before a missing body.
		Server current = get(id);
		if (server == null)
			throw new BadRequestException();
		// Strips W/ and reads the rest as the integer tag, so "W/0" becomes 0; without If-Match
		// the replace is unconditional.
		if (ifMatch != null && !EtagUtility.ifMatch(current, Integer.valueOf(ifMatch.replace("W/", ""))))
			throw new WebApplicationException(Response.Status.PRECONDITION_FAILED);
		server.setId(id);
		server.setRegion(region);
		SERVERS.put(id, server);
		return server;
	}

	/** Changes only the attributes that the body names. */
	@PATCH
	@Path("{id}")
	public Server patch(@PathParam("id") int id, Server changes) throws IllegalAccessException {
		Server current = get(id);
		if (changes == null)
			throw new BadRequestException();
		// Each key the library recorded from the body is looked up as a field of Server or a
		// superclass and copied onto the stored server, so keys the body left out keep their
		// values.
		for (String name : changes.getUpdatedAttributeNames()) {
			Field field = ReflectionUtility.getAvailableField(Server.class, name);
			// Needed because the fields are private.
			field.setAccessible(true);
			field.set(current, ReflectionUtility.getFieldValue(changes, name));
		}
		// The stored server keeps these names, so later reads of it show them.
		current.setUpdatedAttributeNames(changes.getUpdatedAttributeNames());
		return current;
	}
}
