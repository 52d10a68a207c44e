/*
 * Checks that a later page answering without a list keeps the groups and interests already loaded,
 * by pointing the API's base URL, through reflection on the static field baseUrlIntern, at an
 * HttpServer run inside the test. restore puts the field back and stops the server only if answer
 * ran. The other test parses a category and a group from JSON and checks that a HashSet holding
 * both finds fresh parses of each, which rests on value equality.
 */
package com.fentalio.api;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;

import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.GroupController;
import com.fentalio.api.controller.InterestController;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group and interest pages, and the list entries they give. */
@RunWith(RobolectricTestRunner.class)
public class ListPagesTest {
	/**
	 * Stays null until answer runs, so restore uses it to tell whether the base URL was changed.
	 */
	private HttpServer server;
	private Field baseUrl;
	private Object given;

	@After
	public void restore() throws Exception {
		if (server != null) {
			// The base URL goes back first so later tests reach the usual server again.
			baseUrl.set(null, given);
			server.stop(0);
		}
	}

	/** The API's next requests get this answer, from a server in the test. */
	private void answer(String body) throws Exception {
		// Port 0 lets the system choose a free port, read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same body with status 200, whatever request the controllers send
		// next.
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the character count, so the declared length
			// matches what is written.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The field is static, hence the null target in get and set.
		baseUrl = FentalioApiController.class.getDeclaredField("baseUrlIntern");
		baseUrl.setAccessible(true);
		given = baseUrl.get(null);
		baseUrl.set(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Test
	public void aLaterPageWithoutAListKeepsTheLoadedOnes() throws Exception {
		startApp();
		GroupController groups = GroupController.createInstance(app());
		InterestController interests = InterestController.createInstance(app());
		// First pages come from the usual server; code 1 is the success code.
		assertEquals(1, groups.loadGroups().getCode());
		assertEquals(1, interests.loadInterests().getCode());
		assertEquals(5, groups.getGroups().size());
		// The reply claims two pages but carries no list, the case under test.
		answer("{\"output\":{\"code\":1,\"message\":\"\",\"nrPages\":2}}");
		assertEquals(1, groups.loadMoreGroups().getCode());
		assertEquals(1, interests.loadMoreInterests().getCode());
		// Still 5: the empty page neither added nor removed entries.
		assertEquals(5, groups.getGroups().size());
		assertEquals(5, interests.getInterests().size());
	}

	@Test
	public void categoriesAndGroupsOfTheSameIdAreOneEntryInASet() throws Exception {
		JSONObject category = new JSONObject("{\"id\":3,\"parent_id\":0,\"name\":\"Wellness\",\"description\":\"Spa\"}");
		JSONObject group = new JSONObject("{\"id\":2,\"title\":\"Students\",\"signedup\":0}");
		// The lookups below use new parses, so they succeed only through equals and hashCode, not
		// identity.
		HashSet<Object> set = new HashSet<>(List.of(Category.parse(category), Group.parse(group)));
		assertTrue(set.contains(Category.parse(category)));
		assertTrue(set.contains(Group.parse(group)));
	}
}
