//Stand-in for the Pega servlets (PRServlet, PRRestService, PRSOAPServlet), which this project does not have:
//it answers service calls by echoing the request body, and keeps and prints the records posted to the audit service.
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class pegaServletStub extends HttpServlet {

	static Logger log = Logger.getLogger("pegaServletStub.class");

	static final String auditPath = "/PegaIntegrationAudit/v1/saveServiceAudit";
	//the form fields that auditWebServices posts
	static final String[] auditFields = {"StartDateTime", "EndDateTime", "ServiceType", "ServiceName", "RequestHeader", "ResponseHeader", "Request", "Response", "URL", "MethodName", "QueryString", "ResponseStatus", "HostName", "SessionID", "Exception", "SourceIP", "Referer"};
	//every audit record received, for a run and the tests to read
	static final List<Map<String, String>> auditRecords = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String pathInfo = request.getPathInfo();
		if (request.getServletPath().equals("/PRServlet"))
		{
			//the activity named in the query string is answered with its name
			response.setContentType("text/plain");
			response.getWriter().println("Ran " + request.getQueryString());
		}
		else if (pathInfo == null || pathInfo.equals("/"))
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.setContentType("text/plain");
			response.getWriter().println("No service at " + request.getRequestURI());
		}
		else if (pathInfo.equals(auditPath))
		{
			Map<String, String> record = new LinkedHashMap<String, String>();
			record.put("Authorization", request.getHeader("Authorization"));
			for (String field : auditFields)
			{
				record.put(field, request.getParameter(field));
			}
			auditRecords.add(record);
			log.info("Audit record received: " + record);
		}
		else
		{
			//the service answers with the body it was sent
			response.setContentType(request.getContentType());
			InputStream in = request.getInputStream();
			OutputStream out = response.getOutputStream();
			byte[] chunk = new byte[4096];
			int length;
			while ((length = in.read(chunk)) != -1)
			{
				out.write(chunk, 0, length);
			}
		}
	}
}
