import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class auditRequests {	
	static String  sharedLibLoc = "/iag/was/profiles/"+ System.getProperty("envprofilename") +"/sharedLibraries/";
	static Logger logger = Logger.getLogger("auditRequests.class");	
	final static Properties configProp = new Properties();
	static String sharedPropFile = sharedLibLoc+"filter.properties";
	static String authHeader="",canAuditRESTServices="",excludedRESTServices="",excludedSOAPServices="",canAuditSOAPServices="",targetServiceNameSuffix="";
	static InputStream in = null;

	static
	{
		try{
			//open the properties file
			in = new FileInputStream(sharedPropFile);
			logger.debug("Read all properties from file " + sharedPropFile);
			//load a properties file
			configProp.load(in);
			authHeader = configProp.getProperty("authHeader");
			//read properties file all services audit settings
			canAuditRESTServices = configProp.getProperty("canAuditRESTServices", "").toUpperCase();
			canAuditSOAPServices = configProp.getProperty("canAuditSOAPServices", "").toUpperCase();
			excludedRESTServices = configProp.getProperty("excludedRESTServices", "").toUpperCase().trim();
			excludedSOAPServices = configProp.getProperty("excludedSOAPServices", "").toUpperCase().trim();
			targetServiceNameSuffix = configProp.getProperty("targetServiceNameSuffix", "").trim();
			
			//log the audit config parameters
			logger.info("canAuditRESTServices " + canAuditRESTServices);
			logger.info("canAuditSOAPServices " + canAuditSOAPServices);
			logger.info("excludedRESTServices " + excludedRESTServices);
			logger.info("excludedSOAPServices " + excludedSOAPServices);
        		
		} catch (IOException ex) {
			logger.error("couldn't read the file from location: "+sharedPropFile);
			ex.printStackTrace();
		} finally
        {
        	if (in != null)
        	{
	    	try {
	    		in.close();
	    		} catch (IOException ex)
	    		{
					logger.error("Not able to close the properties file stream");
					ex.printStackTrace();
	        	}
        	}
        }  
	}
	
	public String getSharedLibLocation()
	{
		return sharedLibLoc;
	}
	
	public String getServletRequestHeaders (HttpServletRequest ServReq)
    {
        //get the request headers in a string
        Enumeration<String> reqHeaderNames = ServReq.getHeaderNames();
        String reqHeaderName,finalReqHeaders="";
        while (reqHeaderNames.hasMoreElements())
        {
            reqHeaderName= reqHeaderNames.nextElement();            
            finalReqHeaders += reqHeaderName+"=";
            Enumeration<String> reqHeaders = ServReq.getHeaders(reqHeaderName);
            while(reqHeaders.hasMoreElements())
            {
            	finalReqHeaders += reqHeaders.nextElement()+";";
            }
        }        
        return finalReqHeaders;
    }
	
	public String getServletResponseHeaders (HttpServletResponse ServRes)
    {
        //get the response headers in a string
        Collection<String> resHeaderNames = ServRes.getHeaderNames();        
        String resHeaderName,finalResHeaders="";
        
        for(Iterator<String> i = resHeaderNames.iterator(); i.hasNext();) 
        {
        	Collection<String> resHeaderValues;

    		resHeaderName = i.next();
    		resHeaderValues = ServRes.getHeaders(resHeaderName);
    		
            finalResHeaders += resHeaderName+"=" + resHeaderValues+";";
        }
        return finalResHeaders;
    }
	
	public String getServiceName (HttpServletRequest httpRequest,String serviceURL,String requestHeaders)
	{
		String serviceName ="";		
		//RestURL in case of REST services
		if(serviceURL.contains("PRRestService"))
		{
				//get only the path of the request to find out the service name requested
				//if service name is null in that case service name will be null
		        serviceName = httpRequest.getPathInfo();
		}
		//SOAP request in case of SOAP services
		else if (serviceURL.contains("PRSOAPServlet"))
		{
			//find the service name only if service name has urn:PegaRULES(application name) within the request
			//find the service name from the request header after the urn:PegaRULES
            if (requestHeaders.contains("urn:PegaRULES"))
            {
                int svcStartIndex = requestHeaders.indexOf("urn:PegaRULES");
                int svcEndIndex;
                String tempServiceName;
                if(svcStartIndex!=-1)
                {
                	//take the header text starting at urn:PegaRULES
                	tempServiceName = requestHeaders.substring(svcStartIndex);
                	//find the first ";" index which is the first character from where we don't need the service name
                	svcEndIndex = tempServiceName.indexOf(";");
                	if (svcEndIndex!=-1)
                	{
                		tempServiceName = tempServiceName.substring(0, svcEndIndex-1);
                	}
                	serviceName = tempServiceName;
                }
            }
            
		}
		return serviceName;
	}
	
	public String getIsException(String responseStatus)
	{
        String isException = "false";
        //any status code other than 200 is treated as an exception
        if (!responseStatus.equalsIgnoreCase("200"))
        {
            isException = "true";
        }
        return isException;
	}
	
	public String getTargetURL(HttpServletRequest httpRequest)
	{
		String targetURL = "http://";
        //get the server, context root and port of the current application the request is coming to
		String reqServerName = httpRequest.getLocalName();
        Boolean isReqSecure = httpRequest.isSecure();
        int reqServerPort = httpRequest.getLocalPort();
        String reqContextRoot = httpRequest.getContextPath();
                        
        //form the targetURL depending on whether the request was secured or not
        if (isReqSecure)
        {
            targetURL = "https://";
        }
        //currently using the same port as the current request
        targetURL += reqServerName + ":" + reqServerPort + reqContextRoot;
        
        //now add the audit restservice name configured for the appserver
        if (targetServiceNameSuffix != null && !targetServiceNameSuffix.isEmpty())
        {
        	targetURL += targetServiceNameSuffix;
        }
        else
        {
        	//default value if not found
        	targetURL += "/PRRestService/PegaIntegrationAudit/v1/saveServiceAudit";
        }
        logger.debug("Target URL " + targetURL);
        return targetURL;
	}
	
	public String getServiceType(String serviceURL)
	{
		if (serviceURL.contains("PRRestService"))
		{
			return "Rule-Service-REST";
		}
		else if (serviceURL.contains("PRSOAPServlet"))
		{
			return "Rule-Service-SOAP";
		}
		else
		{
			return "";
		}
	}
	
	public String getFormattedDateTime(Date DateTime)
	{
		String formattedDateTime  = "";
		if(DateTime != null)
		{
			SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			//set the variable to the formatted datetime
			formattedDateTime = gmtDateFormat.format(DateTime);
			formattedDateTime = formattedDateTime.replaceAll("-", ""); //remove the -
			formattedDateTime = formattedDateTime.replaceAll(":", ""); //remove the :
			formattedDateTime = formattedDateTime.replaceAll(" ", "T"); //replace space with T
			formattedDateTime = formattedDateTime.substring(0, 19)+" GMT"; //append space and GMT to show the Timezone
		}
		return formattedDateTime;
	}
	
	public boolean canAuditRequest(String ServiceName, String ServiceURL,String ServiceType)
	{
		//check if the service requested can be audited
		try
		{
			if (ServiceType.equalsIgnoreCase("Rule-Service-REST") && canAuditRESTServices.equalsIgnoreCase("true"))
			{
				//if service name is null then allow the REST service to be audited
				if (ServiceName != null && !ServiceName.isEmpty())
				{
					ServiceName = ServiceName.toUpperCase();
					//do not audit the audit services themselves
					//also avoid an ExcludedRESTService item if it is also a complete substring of any other service
					//a comma is needed before and/or after the ExcludedRESTService
					if (ServiceName.contains("SAVESERVICEAUDIT") || ServiceName.contains("SAVECONNECTORAUDIT") || 
						excludedRESTServices.contains("," + ServiceName) ||
						excludedRESTServices.contains(ServiceName + ",") ||
						excludedRESTServices.contains("," + ServiceName + ",")
						)
					{						
						return false;
					}
				}				
				return true;
			}
			else if (ServiceType.equalsIgnoreCase("Rule-Service-SOAP") && canAuditSOAPServices.equalsIgnoreCase("true"))
			{
				//if service name is null then allow the SOAPServices to be audited
				if (ServiceName != null && !ServiceName.isEmpty())
				{
					ServiceName = ServiceName.toUpperCase();
					//do not audit the services being exposed to the ExcludedSOAPServices items
					if ( excludedSOAPServices.contains("," + ServiceName) ||
							excludedSOAPServices.contains(ServiceName + ",") ||
							excludedSOAPServices.contains("," + ServiceName + ",")
							)
					{
						return false;
					}
				}
							
				return true;
			}
			else
			{
				logger.debug(ServiceURL + " " + ServiceName + " " + ServiceType + " can't be audited");
			}
		}
		catch (Exception e)
		{
			logger.error("can't determine if service can be audited, hence not auditing this service, exception is" + e);
		}
		return false;
	}
}
