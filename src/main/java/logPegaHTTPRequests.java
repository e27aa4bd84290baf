import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class logPegaHTTPRequests implements Filter {
	
	static Logger logger = Logger.getLogger("logPegaHTTPRequests.class");
	
	public void init(FilterConfig fconfig) throws ServletException{
		
	}
	
	public void destroy(){
		
	}
	
	public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException { 
		
		HttpServletRequest req = (HttpServletRequest) request;
		
		String qryString = req.getQueryString();
		Date startNow = new Date();
	    // code before the doFilter to capture the start time for the request
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String startTime = sdfDate.format(startNow);
        //obtain the session based information
        HttpSession theSession = req.getSession();
        String sessionID = theSession.getId();
        //get the session start time
        long sessCreateDateTime = theSession.getCreationTime();
        Date sessDateTime = new Date(sessCreateDateTime);
        String sessStartTime = sdfDate.format(sessDateTime);
        String activity = "";
        String preActivity = "";
        Boolean isLogged = false;
        //control transfers to the next filter
        chain.doFilter(request, response);
        try
        {
	        // code after the doFilter to capture the end time for the request
	        Date endNow = new Date();
	        String endTime = sdfDate.format(endNow);
	        //only requests with a query string are logged
	        if((qryString != null) && (!qryString.isEmpty()))
	        {
	        	//check for the URLs that start with the name either pyActivity or PreActivity and a key,value pair is required
	        	if(qryString.contains("PreActivity") || qryString.contains("pyActivity") || qryString.contains("pyactivitypzZZZ") ){
	        		
	        		String[] params = qryString.split("&");	
	        		int noOfParams = params.length;
	        		for(int count=0;count<noOfParams;count++)
	        		{
	        			//PreActivity takes precedence over pyActivity
	        			//log the actual PreActivity data irrespective of whether the pyActivity value is present or not
	        			if (params[count].startsWith("PreActivity"))
	        			{
	        				String[] activityParams = params[count].split("=");
		    				if(activityParams.length==2)
		    				{
		    					preActivity = activityParams[1];
		    					//if PreActivity is not null and has atleast one character only then log it
		    					if(preActivity != null && !preActivity.isEmpty())
		    					{
		    						logger.info("Start Time=" + startTime + ",End Time=" + endTime + ",Session Id=" + sessionID + ",Session Create Time=" + sessStartTime + ",Servlet Path=" + preActivity + ",User Id=" + request.getRemoteAddr());
		    						
		    						//stop scanning once the PreActivity has been logged
		    						isLogged = true;
		    						break;
		    					}
		    				}
	        			}
	        			if(params[count].startsWith("pyActivity") || params[count].startsWith("pyactivitypzZZZ"))
		        		{
		    				String[] activityParams = params[count].split("=");
		    				if(activityParams.length==2)
		    				{
		    					activity = activityParams[1];
		    				}		    				
		        		}
	        		}
	        		//if no PreActivity was logged, then log the data with the pyActivity only
	        		if(activity != null && !activity.isEmpty() && !isLogged)
	        		{
	        			logger.info("Start Time=" + startTime + ",End Time=" + endTime + ",Session Id=" + sessionID + ",Session Create Time=" + sessStartTime + ",Servlet Path=" + activity + ",User Id=" + request.getRemoteAddr());
	        		}
	        	}    		
	        }
        }
        catch (Exception e)
        {
        	//log the query string for which the exception was thrown
        	logger.info("Exception for the query string " + qryString + " " + e);
        }   
   } 
}
