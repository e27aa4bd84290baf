//Stand-in for the servlet container of the Pega web application (WebSphere in production): it starts Jetty
//with the context /prweb, registers the filters as the web app's web.xml does, and adds the pegaServletStub.
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class startPegaFilters {

	public static void main(String[] args) throws Exception
	{
		//the host's logging: the console at INFO
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.join();
	}

	static Server start(int port) throws Exception
	{
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/prweb");
		EnumSet<DispatcherType> requests = EnumSet.of(DispatcherType.REQUEST);
		context.addFilter(logPegaHTTPRequests.class, "/PRServlet/*", requests);
		//one filter for both service servlets
		FilterHolder serviceFilter = new FilterHolder(logPegaServiceRequests.class);
		context.addFilter(serviceFilter, "/PRRestService/*", requests);
		context.addFilter(serviceFilter, "/PRSOAPServlet/*", requests);
		context.addServlet(pegaServletStub.class, "/PRServlet/*");
		context.addServlet(pegaServletStub.class, "/PRRestService/*");
		context.addServlet(pegaServletStub.class, "/PRSOAPServlet/*");
		server.setHandler(context);
		server.start();
		return server;
	}
}
