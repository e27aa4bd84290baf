/*
 * Keeps the response body in memory while the status and headers still go to the wrapped response.
 * Both getOutputStream and getWriter write into one shared byte buffer, and the writer encodes
 * characters with the response's character encoding. getContentAsBytes flushes any writer first,
 * and getContent decodes those bytes with the same encoding. The wrapper itself never writes the
 * body to the wrapped response.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class LoggingHttpServletResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private PrintWriter writer;

	//the status and headers go on to the response, the body is kept here
	private final ServletOutputStream outputStream = new ServletOutputStream() {
		public void write(int b)
		{
			content.write(b);
		}

		public boolean isReady()
		{
			return true;
		}

		public void setWriteListener(WriteListener writeListener)
		{
		}
	};

	public LoggingHttpServletResponseWrapper(HttpServletResponse response)
	{
		super(response);
	}

	public ServletOutputStream getOutputStream()
	{
		return outputStream;
	}

	public PrintWriter getWriter() throws IOException
	{
		if (writer == null)
		{
			// The writer is made only once so that getContentAsBytes can flush this same object.
			writer = new PrintWriter(new OutputStreamWriter(content, getCharacterEncoding()));
		}
		return writer;
	}

	public byte[] getContentAsBytes()
	{
		if (writer != null)
		{
			// Without this flush, characters still held in the writer's buffers would be missing
			// from the result.
			writer.flush();
		}
		return content.toByteArray();
	}

	public String getContent() throws IOException
	{
		return new String(getContentAsBytes(), getCharacterEncoding());
	}
}
