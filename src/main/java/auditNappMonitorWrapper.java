/*
 * Gathers per-request details once in the constructor and feeds two outputs: a monitoring log line
 * through appMonitorLogging and a form post to the audit service through auditWebServices. The
 * constructor derives the header string, service name and service type with auditRequests. The
 * header string must be built first because the SOAP service name is cut out of it.
 * invokeAuditWebServices posts only when canAuditRequest accepts the name, URL and type.
 */
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class auditNappMonitorWrapper {
	static Logger log = Logger.getLogger("auditNappMonitorWrapper.class");
	auditRequests AudReq = new auditRequests();
    String serviceName,serviceType;
    StringBuffer requestURL;
    String serviceURL;
    Date startNow;
    Date endNow;
    HttpServletRequest httpRequest;
    String requestHeaders;
	
    public auditNappMonitorWrapper(HttpServletRequest httpRequest, Date startNow,Date endNow)
    {
    	this.httpRequest = httpRequest;
    	requestURL = httpRequest.getRequestURL();
        serviceURL = requestURL.toString();
        requestHeaders = AudReq.getServletRequestHeaders(httpRequest); 
        serviceName = AudReq.getServiceName(httpRequest,serviceURL,requestHeaders);
        // Type is "Rule-Service-REST" or "Rule-Service-SOAP" depending on the URL, or empty for
        // any other URL, and canAuditRequest rejects an empty type.
        serviceType = AudReq.getServiceType(serviceURL);
		this.startNow = startNow;
		this.endNow = endNow;
    }
        
    public void invokeAppMonitorLogging ()
    {
    	appMonitorLogging aml = new appMonitorLogging();
    	aml.logForAppMonitor(this.httpRequest,this.startNow,this.endNow,this.serviceName);
    }
    
    public void invokeAuditWebServices (LoggingHttpServletRequestWrapper requestWrapper,LoggingHttpServletResponseWrapper responseWrapper)
    {
    	try
        {
    		String queryString, StartDateTimeInGMT, EndDateTimeInGMT,hostName,method;
    		//get all HTTP request and response info
    		String requestedSessionId = httpRequest.getRequestedSessionId();
            //check if the service may be audited at all
    		if(!AudReq.canAuditRequest(serviceName,serviceURL,serviceType))
    		{
    			return;
    		}            
            queryString = httpRequest.getQueryString();            
            hostName = httpRequest.getLocalName();
            method = httpRequest.getMethod();
            
            //convert the date to GMT format
            StartDateTimeInGMT = AudReq.getFormattedDateTime(this.startNow);
            // Both dates are rendered in GMT as yyyyMMdd, then T, then HHmmss.SSS, then a trailing
            // " GMT", unlike the local-time monitoring log.
            EndDateTimeInGMT = AudReq.getFormattedDateTime(this.endNow);
            
            //collect the audit data and post it to the audit webservice                        
            String requestBody = new String(requestWrapper.getBuffer());
            String targetURL = AudReq.getTargetURL(httpRequest);
            String responseHeaders = AudReq.getServletResponseHeaders(responseWrapper);
            int respStatus = responseWrapper.getStatus();
            String responseStatus = Integer.toString(respStatus);            
            // Any status other than 200, such as 201 or 304, is sent as "true".
            String isException = AudReq.getIsException(responseStatus);
            String responseBody = responseWrapper.getContent();
            String SourceIP = httpRequest.getRemoteAddr();
            String Referer = httpRequest.getHeader("Referer");
            
            auditWebServices aws = new auditWebServices();
            aws.postWebServices(StartDateTimeInGMT, EndDateTimeInGMT,serviceType, serviceName, requestHeaders, responseHeaders, requestBody, responseBody, serviceURL, method, queryString, responseStatus, hostName, requestedSessionId, targetURL,isException, SourceIP, Referer);
        }        
    	catch (Exception e)
        {
    		// Any failure is logged and swallowed so that auditing never breaks the response the
    		// filter has already written.
    		log.error("In class auditNAppMonitorWrapper, method invokeAuditWebServices, exception is " + e);
    		e.printStackTrace();
        }
    }
}
