package com.fentalio.api;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;

import com.fentalio.api.controller.GroupController;
import com.fentalio.api.controller.InterestController;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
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
	private final ProxySelector direct = ProxySelector.getDefault();
	private HttpServer server;

	@After
	public void restore() {
		ProxySelector.setDefault(direct);
		if (server != null)
			server.stop(0);
	}

	/** Requests whose URL holds the text get this answer, from a server in the test. */
	private void answer(String part, String body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return uri.toString().contains(part) ? List.of(proxy) : direct.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Test
	public void aLaterPageWithoutAListKeepsTheLoadedOnes() throws Exception {
		startApp();
		GroupController groups = GroupController.createInstance(app());
		InterestController interests = InterestController.createInstance(app());
		assertEquals(1, groups.loadGroups().getCode());
		assertEquals(1, interests.loadInterests().getCode());
		assertEquals(5, groups.getGroups().size());
		answer("page=2", "{\"output\":{\"code\":1,\"message\":\"\",\"nrPages\":2}}");
		assertEquals(1, groups.loadMoreGroups().getCode());
		assertEquals(1, interests.loadMoreInterests().getCode());
		assertEquals(5, groups.getGroups().size());
		assertEquals(5, interests.getInterests().size());
	}

	@Test
	public void categoriesAndGroupsOfTheSameIdAreOneEntryInASet() throws Exception {
		JSONObject category = new JSONObject("{\"id\":3,\"parent_id\":0,\"name\":\"Wellness\",\"description\":\"Spa\"}");
		JSONObject group = new JSONObject("{\"id\":2,\"title\":\"Students\",\"signedup\":0}");
		HashSet<Object> set = new HashSet<>(List.of(Category.parse(category), Group.parse(group)));
		assertTrue(set.contains(Category.parse(category)));
		assertTrue(set.contains(Group.parse(group)));
	}
}
