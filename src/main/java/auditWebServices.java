/*
 * Sends one audit record to the audit REST service as a form-encoded HTTP POST with a Basic
 * Authorization header. Each call builds its own HTTP client, fills 17 named form fields from the
 * arguments, executes the post and closes both the response and the client without reading the
 * response. Failures are logged rather than thrown, so the caller cannot tell whether the record
 * was stored.
 */
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class auditWebServices {

	static Logger logger = Logger.getLogger("auditWebServices.class");
	
	 public void postWebServices(String StartDateTime,String EndDateTime, String ServiceType,String ServiceName, String RequestHeader, String ResponseHeader,String Request,String Response,String serviceURL,String MethodName,String QueryString,String responseStatus,String HostName,String SessionID,String targetURL,String isException, String SourceIP, String Referer) 
	 {
		 try {
			 //add the authHeader from properties
			 CloseableHttpClient client = HttpClientBuilder.create().build();
			 HttpPost post = new HttpPost(targetURL);
			 // The value from the shared properties file is appended after "Basic " as it stands,
			 // with no encoding done here.
			 post.setHeader("Authorization", "Basic "+auditRequests.authHeader);	    
			 // The field names below are the keys the audit service receives; the true/false
			 // status goes out under the name "Exception".
			 List<NameValuePair> arguments = new ArrayList<NameValuePair>(16);	 
			 arguments.add(new BasicNameValuePair("StartDateTime", StartDateTime));
			 arguments.add(new BasicNameValuePair("EndDateTime", EndDateTime));
			 arguments.add(new BasicNameValuePair("ServiceType", ServiceType));
			 arguments.add(new BasicNameValuePair("ServiceName", ServiceName));
			 arguments.add(new BasicNameValuePair("RequestHeader", RequestHeader));
			 arguments.add(new BasicNameValuePair("ResponseHeader", ResponseHeader));
			 arguments.add(new BasicNameValuePair("Request", Request));
			 arguments.add(new BasicNameValuePair("Response", Response));
			 arguments.add(new BasicNameValuePair("URL",serviceURL));
			 arguments.add(new BasicNameValuePair("MethodName",MethodName));
			 arguments.add(new BasicNameValuePair("QueryString",QueryString));
			 arguments.add(new BasicNameValuePair("ResponseStatus",responseStatus));
			 arguments.add(new BasicNameValuePair("HostName",HostName));
			 arguments.add(new BasicNameValuePair("SessionID",SessionID));
			 arguments.add(new BasicNameValuePair("Exception",isException));
			 arguments.add(new BasicNameValuePair("SourceIP",SourceIP));
			 arguments.add(new BasicNameValuePair("Referer",Referer));
			 logger.debug("targetURL: " + targetURL);
			 //audit webService being inside a try catch block
			 try {
		        // Encoding and sending share this inner try so that a failed post is logged with
		        // its start and end times while the finally still closes the client.
		        post.setEntity(new UrlEncodedFormEntity(arguments));	  
		        //the response of this service is not handled, only closed
		        client.execute(post).close();
			 }
			 catch (Exception e)
			 {
				 logger.error("In auditWebService exception " + e + " Start Date Time: " + StartDateTime + ", End Date TIme: " + EndDateTime);
				 e.printStackTrace();
			 }	         
			 finally
			 {
				 client.close();
			 }
		 } catch (Exception e) {         
			 // Reached when building or closing the client fails; the service name and session id
			 // are logged to identify the lost record.
			 logger.error("In auditWebServices exception, " + e+  ", Service Name: " + "StartDateTime: " + StartDateTime + " Service Name: " + ServiceName  +" Session ID " + SessionID + " Exception " + e);
		 }	 
	 }
}
