package example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

import com.ibm.ssm.rest.provider.JacksonUberProvider;
import com.ibm.ssm.rest.provider.JsonSchemaProvider;

/** Starts the example in RESTEasy on Jetty: http://localhost:PORT/app/rest/regions/eu/servers */
public class Main {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}

	/** Starts the host on localhost; port 0 takes a free one. */
	public static org.eclipse.jetty.server.Server start(int port) throws Exception {
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/app");
		ServletHolder dispatcher = context.addServlet(HttpServletDispatcher.class, "/rest/*");
		// The prefix matches the servlet mapping, so RESTEasy matches resource paths after /rest.
		dispatcher.setInitParameter("resteasy.servlet.mapping.prefix", "/rest");
		dispatcher.setInitParameter("resteasy.resources", ServerResource.class.getName());
		dispatcher.setInitParameter("resteasy.providers",
				JacksonUberProvider.class.getName() + "," + JsonSchemaProvider.class.getName());
		jetty.setHandler(context);
		jetty.start();
		return jetty;
	}
}
