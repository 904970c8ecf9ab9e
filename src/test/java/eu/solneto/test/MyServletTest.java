/*
 * Starts an embedded Jetty server for the webapp on a free localhost port, then checks a fixed
 * sequence of replies: a POST, a plain request, a background request left waiting, and a POST
 * whose text the waiting request should return.
 */
package eu.solneto.test;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.FutureTask;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class MyServletTest {

	private String url;

	private String request(String say) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (say != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(("say=" + say).getBytes());
		}
		// Non-200 statuses come back as text, so the test can compare them with strings such as
		// "500".
		if (c.getResponseCode() != 200)
			return "" + c.getResponseCode();
		assertEquals("text/plain", c.getContentType().split(";")[0]);
		// Horizon 0 lifts the search limit; ".*" stops at the first line break.
		return new Scanner(c.getInputStream()).findWithinHorizon(".*", 0);
	}

	@Test(timeout = 30000)
	public void longPoll() throws Exception {
		System.setProperty("org.eclipse.jetty.server.HttpChannelState.DEFAULT_TIMEOUT", "2000");
		Server server = new Server(new InetSocketAddress("localhost", 0));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		url = server.getURI().toString();
		try {
			assertEquals("no context first", request("first"));
			assertEquals("500", request(null));
			FutureTask<String> get = new FutureTask<>(() -> request(null));
			new Thread(get).start();
			// One second lets the background request reach the server while staying under the 2000
			// ms timeout set above.
			Thread.sleep(1000);
			assertEquals("", request(null));
			assertEquals("done ", request("hello"));
			assertEquals("hello", get.get());
		} finally {
			server.stop();
		}
	}
}
