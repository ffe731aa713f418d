/*
 * Starts the example host once on a free port, then checks each job of the library through real
 * HTTP calls: links and hrefs, select filtering, paging, ETags with conditional headers, HTML
 * escaping, JSONP, binding of write bodies, the JSON schema and the reflection helpers. All tests
 * share one static in-memory store of servers. The write test creates and changes only its own new
 * server in the "us" region, so the "eu" counts and values that the other tests read stay as
 * seeded.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.ssm.rest.PaginatedObjectCollection;
import com.ibm.ssm.rest.util.EtagUtility;
import com.ibm.ssm.rest.util.ReflectionUtility;

/** Each job of the library, through the example in its host over HTTP. */
public class ExampleTest {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String EU = "/app/rest/regions/eu/servers";
	private static org.eclipse.jetty.server.Server jetty;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		jetty = Main.start(0);
		// Port 0 lets Jetty pick any free port, so the bound port is read back from the first
		// connector to build the base URL.
		base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	/**
	 * Sends one request and returns its text body; headers come as name, value pairs, so the array
	 * must have an even length, e.g. "If-Match", tag adds one header.
	 */
	private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Content-Type is set only when there is a body, so GET requests go out without it.
		if (body != null)
			request.header("Content-Type", "application/json");
		for (int i = 0; i < headers.length; i += 2)
			request.header(headers[i], headers[i + 1]);
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Fails the test unless the status is 200, then parses the body as a JSON tree.
	 */
	private static JsonNode get(String path, String... headers) throws Exception {
		HttpResponse<String> response = send("GET", path, null, headers);
		assertEquals(200, response.statusCode());
		return JSON.readTree(response.body());
	}

	private static Set<String> names(JsonNode node) {
		Set<String> names = new HashSet<String>();
		node.fieldNames().forEachRemaining(names::add);
		return names;
	}

	/**
	 * Collects each array item's text into a set, so the assertions do not depend on order.
	 */
	private static Set<String> texts(JsonNode array) {
		Set<String> texts = new HashSet<String>();
		array.forEach(item -> texts.add(item.asText()));
		return texts;
	}

	/**
	 * Maps each "links" entry from rel to href; path yields a missing node when there is no links
	 * field, and iterating it adds nothing, so the map is then empty rather than an error.
	 */
	private static Map<String, String> links(JsonNode node) {
		Map<String, String> links = new HashMap<String, String>();
		node.path("links").forEach(link -> links.put(link.get("rel").asText(), link.get("href").asText()));
		return links;
	}

	@Test
	public void getOneHasHrefsLinksAndOnlyTheDeclaredAttributes() throws Exception {
		JsonNode server = get(EU + "/7");
		assertEquals(EU + "/7", server.get("href").asText());
		assertFalse(server.has("adminPassword"));
		// Disk 3 shows id, size and href only: updatedAttributeNames is in the disk attribute
		// list, but it is null and therefore omitted.
		assertEquals(new HashSet<String>(Arrays.asList("id", "size", "href")), names(server.path("disks").path(0)));
		assertEquals(EU + "/7/disks/3", server.path("disks").path(0).path("href").asText());
		assertEquals(new HashSet<String>(Arrays.asList("id", "name", "href")), names(server.get("owner")));
		assertEquals("/app/rest/users/1", server.path("owner").path("href").asText());
		Map<String, String> links = new HashMap<String, String>();
		links.put("disks", EU + "/7/disks");
		links.put("owner", "/app/rest/users/1");
		assertEquals(links, links(server));
	}

	@Test
	public void selectKeepsTheNamedFieldsAtEachLevel() throws Exception {
		// The braces are URL-encoded as %7B and %7D. select=name,disks{id} keeps name and disks at
		// the top level and only id inside each disk, while href and links are still added.
		JsonNode server = get(EU + "/7?select=name,disks%7Bid%7D");
		assertEquals(new HashSet<String>(Arrays.asList("name", "disks", "href", "links")), names(server));
		assertEquals(new HashSet<String>(Arrays.asList("id", "href")), names(server.path("disks").path(1)));
		assertTrue(get(EU + "/7?select=*").has("region"));
		// Nested selects reach links of links: the owner's site and each disk's sites get hrefs
		// under /app/rest/sites.
		server = get(EU + "/7?select=owner%7Bid,site%7D,disks%7Bid,sites%7D");
		assertEquals("/app/rest/sites/1", server.path("owner").path("site").path("href").asText());
		assertEquals(new HashSet<String>(Arrays.asList("id", "href")), names(server.path("disks").path(1).path("sites").path(1)));
		assertEquals("/app/rest/sites/2", server.path("disks").path(1).path("sites").path(1).path("href").asText());
	}

	@Test
	public void pageHasCountsAndPagingLinks() throws Exception {
		// Three eu servers with the default limit of 2: the first page holds 7 and 8, counts 3 in
		// total and 2 current, offers next at offset 2, has no previous, and carries no ETag.
		HttpResponse<String> first = send("GET", EU, null);
		assertFalse(first.headers().firstValue("ETag").isPresent());
		JsonNode page = JSON.readTree(first.body());
		assertEquals(new HashSet<String>(Arrays.asList("totalCount", "currentCount", "data", "next")), names(page));
		assertEquals(3, page.get("totalCount").asInt());
		assertEquals(2, page.get("currentCount").asInt());
		assertEquals(EU + "/7", page.path("data").path(0).path("href").asText());
		assertEquals(EU + "?offset=2&limit=2", page.get("next").asText());

		// With limit 1, offset 1 sits between its neighbours, so previous is offset 0 and next is
		// offset 2.
		page = get(EU + "?offset=1&limit=1");
		assertEquals(EU + "?offset=0&limit=1", page.get("previous").asText());
		assertEquals(EU + "?offset=2&limit=1", page.get("next").asText());

		// Without a limit, the default of 2 applies: previous steps back to offset 0, and with
		// only server 9 left there is no next.
		page = get(EU + "?offset=2");
		assertEquals(EU + "?offset=0&limit=2", page.get("previous").asText());
		assertFalse(page.has("next"));
	}

	@Test
	public void conditionalGetWithWeakEtag() throws Exception {
		// A single server gets a weak ETag, and a matching If-None-Match gives 304 with an empty
		// body. A wrong If-Match tag gives 412, and sending both headers with the current tag also
		// gives 412.
		HttpResponse<String> response = send("GET", EU + "/7", null);
		String etag = response.headers().firstValue("ETag").get();
		assertTrue(etag.startsWith("W/"));
		assertEquals("Accept-Language, Accept-Encoding", response.headers().firstValue("Vary").get());
		response = send("GET", EU + "/7", null, "If-None-Match", etag);
		assertEquals(304, response.statusCode());
		assertEquals("", response.body());
		assertEquals(200, send("GET", EU + "/7", null, "If-None-Match", "W/0").statusCode());
		assertEquals(200, send("GET", EU + "/7", null, "If-Match", etag).statusCode());
		assertEquals(412, send("GET", EU + "/7", null, "If-Match", "W/0").statusCode());
		assertEquals(412, send("GET", EU + "/7", null, "If-None-Match", etag, "If-Match", etag).statusCode());
		// A selected view carries no ETag, and the full view's tag does not turn it into a 304.
		response = send("GET", EU + "/7?select=name", null, "If-None-Match", etag);
		assertEquals(200, response.statusCode());
		assertFalse(response.headers().firstValue("ETag").isPresent());
	}

	@Test
	public void xssSafeOutputEscapesHtml() throws Exception {
		// Escaping is switched on by the header value "yes" or the query value "TRUE", while
		// xssSafe=no leaves server 8's name raw.
		assertEquals("&lt;b&gt;web&lt;/b&gt;", get(EU + "/8", "X-XSS-Safe", "yes").get("name").asText());
		assertEquals("&lt;b&gt;web&lt;/b&gt;", get(EU + "/8?xssSafe=TRUE").get("name").asText());
		assertEquals("<b>web</b>", get(EU + "/8?xssSafe=no").get("name").asText());
	}

	@Test
	public void jsonpWrapsTheSameJsonAndFallsBackForABadCallback() throws Exception {
		// The JSONP body is the plain JSON wrapped as callback(...), for a single server and for a
		// page alike; a callback that starts with a digit is ignored and plain JSON comes back.
		String plain = send("GET", EU + "/7?select=name", null).body();
		assertEquals("app.cb(" + plain + ")", send("GET", EU + "/7?select=name&jsoncallback=app.cb", null).body());
		assertEquals(plain, send("GET", EU + "/7?select=name&jsoncallback=1bad", null).body());
		plain = send("GET", EU + "?limit=2", null).body();
		assertEquals("app.cb(" + plain + ")", send("GET", EU + "?limit=2&jsoncallback=app.cb", null).body());
	}

	@Test
	public void writesBindTheBodyAndRecordTheSentAttributes() throws Exception {
		String us = "/app/rest/regions/us/servers";
		// Posting to the us region answers 201 with an href built from the new id.
		// updatedAttributeNames lists the four top-level keys sent, and the disk lists its own
		// keys, id and size.
		HttpResponse<String> response = send("POST", us, "{\"owner\":{\"id\":1,\"site\":{\"id\":2}},\"tags\":{\"env\":\"prod\"},\"name\":\"new\",\"disks\":[{\"id\":5,\"size\":10}]}");
		assertEquals(201, response.statusCode());
		JsonNode created = JSON.readTree(response.body());
		String self = us + "/" + created.get("id").asText();
		assertEquals(self, created.get("href").asText());
		assertEquals(new HashSet<String>(Arrays.asList("owner", "tags", "name", "disks")), texts(created.get("updatedAttributeNames")));
		assertEquals(new HashSet<String>(Arrays.asList("id", "size")), texts(created.path("disks").path(0).path("updatedAttributeNames")));

		// A PATCH naming only status changes status and keeps the name and disk size set by the
		// POST.
		JsonNode patched = JSON.readTree(send("PATCH", self, "{\"status\":\"OFF\"}").body());
		assertEquals("OFF", patched.get("status").asText());
		assertEquals("new", patched.get("name").asText());
		assertEquals(10, patched.path("disks").path(0).path("size").asInt());

		// PUT with the stale tag W/0 gets 412; with the tag just read by GET, the replacement goes
		// through.
		assertEquals(412, send("PUT", self, "{\"name\":\"other\"}", "If-Match", "W/0").statusCode());
		String etag = send("GET", self, null).headers().firstValue("ETag").get();
		response = send("PUT", self, "{\"name\":\"other\"}", "If-Match", etag);
		assertEquals("other", JSON.readTree(response.body()).get("name").asText());
		// An empty POST body is answered with 400.
		assertEquals(400, send("POST", us, "").statusCode());
		// A freshly built page object is checked directly and does not match tag 0.
		assertFalse(EtagUtility.ifMatch(new PaginatedObjectCollection<Server>(), 0));
	}

	@Test
	public void schemaDescribesHrefRefsLinksAndEnums() throws Exception {
		// The schema is served as application/schema+json. Its href and link templates keep
		// {region} and {id} placeholders, linked types point by $ref to their own meta URL, and
		// the status enum shows ON as its English translation Running and OFF by its bare name.
		HttpResponse<String> response = send("GET", EU + "/meta", null);
		assertTrue(response.headers().firstValue("Content-Type").get().startsWith("application/schema+json"));
		JsonNode schema = JSON.readTree(response.body());
		assertEquals("/app/rest/regions/{region}/servers/{id}", schema.get("href").asText());
		assertEquals("/app/rest/disks/meta", schema.path("properties").path("disks").path("items").path("$ref").asText());
		assertEquals("/app/rest/users/meta", schema.path("properties").path("owner").path("$ref").asText());
		assertEquals("[\"Running\",\"OFF\"]", schema.path("properties").path("status").path("enum").toString());
		Map<String, String> links = new HashMap<String, String>();
		links.put("disks", "/app/rest/regions/{region}/servers/{id}/disks");
		links.put("owner", "/app/rest/users/{id}");
		assertEquals(links, links(schema));
	}

	@Test
	public void reflectionWalksTheClassHierarchy() {
		// getAvailableField finds modCount declared in AbstractList when asked on ArrayList,
		// getGetterMethod finds getClass on Object, and getFieldValue gives null for a field the
		// class lacks.
		assertEquals(AbstractList.class, ReflectionUtility.getAvailableField(ArrayList.class, "modCount").getDeclaringClass());
		assertEquals(Object.class, ReflectionUtility.getGetterMethod(User.class, "class").getDeclaringClass());
		assertEquals("ann", ReflectionUtility.getFieldValue(new User(1, "ann", null), "name"));
		assertNull(ReflectionUtility.getFieldValue(new User(1, "ann", null), "nothing"));
	}
}
