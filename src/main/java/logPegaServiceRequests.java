import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class logPegaServiceRequests implements Filter {

	static Logger log = Logger.getLogger("logPegaServiceRequests.class");

	public void init(FilterConfig filterConfig) throws ServletException {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		Date startNow = new Date();
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		//create the LoggingHTTPWrapper based Request and Response objects to log the Request and Response Body for all calls stated
		LoggingHttpServletRequestWrapper requestWrapper = new LoggingHttpServletRequestWrapper(httpRequest);
		LoggingHttpServletResponseWrapper responseWrapper = new LoggingHttpServletResponseWrapper(httpResponse);
		//pass the wrapped request and response down the chain
		filterChain.doFilter(requestWrapper, responseWrapper);        
        //copy the captured response body to the original response output stream
        httpResponse.getOutputStream().write(responseWrapper.getContentAsBytes());
		Date endNow = new Date();
		try
		{
			//the wrapper object does both the audit and the app monitoring
			auditNappMonitorWrapper aamw = new auditNappMonitorWrapper(httpRequest,startNow,endNow);
			//call the app monitoring logging first
			aamw.invokeAppMonitorLogging();
			//call the auditWebServices next
			aamw.invokeAuditWebServices(requestWrapper,responseWrapper);
		}
		catch (Exception e)
		{			
			log.error("In logPegaServiceRequests, Exception message: " + e.getMessage());
			e.printStackTrace();			
		}
	}

	public void destroy() {
	}

}
