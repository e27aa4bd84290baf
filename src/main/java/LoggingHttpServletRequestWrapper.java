import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class LoggingHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private final byte[] buffer;

	public LoggingHttpServletRequestWrapper(HttpServletRequest request) throws IOException
	{
		super(request);
		//read the whole request body once, so that it can be audited and still be read by the servlet
		InputStream in = request.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int length;
		while ((length = in.read(chunk)) != -1)
		{
			body.write(chunk, 0, length);
		}
		buffer = body.toByteArray();
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public ServletInputStream getInputStream()
	{
		final ByteArrayInputStream in = new ByteArrayInputStream(buffer);
		return new ServletInputStream() {
			public int read()
			{
				return in.read();
			}

			public boolean isFinished()
			{
				return in.available() == 0;
			}

			public boolean isReady()
			{
				return true;
			}

			public void setReadListener(ReadListener readListener)
			{
			}
		};
	}

	public BufferedReader getReader()
	{
		return new BufferedReader(new InputStreamReader(getInputStream(), getCharset()));
	}

	public String getParameter(String name)
	{
		//the query string parameters come from the request
		String value = super.getParameter(name);
		String contentType = getContentType();
		//the form parameters come from the body that was read
		if (value == null && contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
		{
			for (NameValuePair param : URLEncodedUtils.parse(new String(buffer, getCharset()), getCharset()))
			{
				if (param.getName().equals(name))
				{
					return param.getValue();
				}
			}
		}
		return value;
	}

	private Charset getCharset()
	{
		//the servlet default when the request names no encoding
		String encoding = getCharacterEncoding();
		return Charset.forName(encoding != null ? encoding : "ISO-8859-1");
	}
}
