/*
 * A single-slot long-poll relay: the first GET is parked with startAsync, and a later POST stores
 * its "say" parameter and dispatches the parked request back into doGet, which prints that text.
 * Both handlers synchronize on the servlet instance and share actx and say.
 */
package eu.solneto.test;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MyServlet extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Null means no GET is waiting; it is cleared on timeout, on error, or after the message is
	 * written.
	 */
	private AsyncContext actx;
	private String say;

	public synchronized void doGet(HttpServletRequest req, HttpServletResponse res) {

		res.setContentType("text/plain");
		// First GET is held open asynchronously; the dispatched GET after a POST writes the message
		if (actx == null) {


			// startAsync keeps the response open after doGet returns, so the client waits until
			// dispatch or timeout.
			actx = req.startAsync(req, res);
			actx.addListener(new AsyncListener() {
				@Override
				public void onTimeout(AsyncEvent arg0) throws IOException {
					actx = null;
				}

				@Override
				public void onStartAsync(AsyncEvent arg0) throws IOException {
				}

				@Override
				public void onError(AsyncEvent arg0) throws IOException {
					actx = null;
				}

				@Override
				public void onComplete(AsyncEvent arg0) throws IOException {
				}
			});
		} else if (req == actx.getRequest()) {
			try {
				res.getWriter().print(say);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing the context lets the next GET park again.
			actx = null;
		}
	}

	public synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		resp.setContentType("text/plain");
		// A missing parameter leaves say null, which PrintWriter.print writes as "null".
		say = req.getParameter("say");
		// Wake the waiting GET, if any
		if (actx != null) {
			// dispatch re-sends the parked request to this servlet, where it takes doGet's second
			// branch once this method releases the lock.
			actx.dispatch();
			resp.getWriter().print("done ");
		} else {
			resp.getWriter().print("no context " + say);
		}

	}

}
