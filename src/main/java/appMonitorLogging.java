/*
 * Writes one log4j info line per service call with its start and end times, session id and
 * creation time, service name and client address, in local server time; nothing is logged for a
 * null or empty service name.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class appMonitorLogging {
    static Logger log = Logger.getLogger("appMonitorLogging.class");

    public void logForAppMonitor(HttpServletRequest httpRequest, Date startNow,Date endNow,String serviceName)
    {
    	// A formatter per call keeps concurrent requests from sharing one, as SimpleDateFormat is
    	// not thread-safe.
    	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        
        //obtain the session based information
        HttpSession theSession = httpRequest.getSession();
        // getSession() creates a session if the request has none.
        String sessionID = theSession.getId();
        //get the session start time
        long sessCreateDateTime = theSession.getCreationTime();
        Date sessDateTime = new Date(sessCreateDateTime);
        String sessStartTime = sdfDate.format(sessDateTime);
        String startDateTime = sdfDate.format(startNow);
        String endDateTime = sdfDate.format(endNow);
        
        //check if service name is valid
        if (serviceName != null && !serviceName.isEmpty())
        {        	
        	//log all the info for app monitoring
        	log.info("Start Time=" + startDateTime + ",End Time=" + endDateTime + ",Session Id=" + sessionID + ",Session Create Time=" + sessStartTime + ",Servlet Path=" + serviceName + ",User Id=" + httpRequest.getRemoteAddr());
		}
    }
}
