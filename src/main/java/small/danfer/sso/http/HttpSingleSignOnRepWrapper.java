/*
 * Records a response's status, headers and cookies in local maps while still passing them to the
 * wrapped response. It also raises two one-shot hooks: onHeaderComplete before the first body
 * byte, a flush, an error or a redirect, and onContentComplete when the output stream is closed.
 * Subclasses override these hooks to act at those points, and the header hook fires first. After
 * setCacheContent, body bytes are held in memory instead of being sent, so getContent and
 * setContent can read or replace them. Closing the stream then sets Content-Length and sends the
 * held bytes.
 */
package small.danfer.sso.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import small.danfer.sso.util.HttpDateFormat;

public class HttpSingleSignOnRepWrapper extends HttpServletResponseWrapper {
	/**
	 * Cookies put here are forwarded through addCookie, and both put methods return null instead
	 * of the previous entry.
	 */
	class CookieMap extends HashMap< String, Cookie > {

		private static final long serialVersionUID = 1714794934636994586L;

		@Override
		public Cookie put(String key, Cookie cookie) {
			addCookie(cookie);
			return null;
		}

		public String put(String key, String value) {
			put(key, new Cookie(key, value));
			return null;
		}

		/**
		 * Overloads get for a String key to return the cookie's value rather than the Cookie; a
		 * call with an Object-typed key still reaches HashMap.get and gets the Cookie.
		 */
		public String get(String key) {
			Cookie c = super.get(key);
			if(c == null) return null;

			return c.getValue();
		}

		/**
		 * Stores without forwarding; addCookie uses this because put would call addCookie again
		 * and recurse.
		 */
		public void setValue(String name, Cookie cookie) {
			super.put(name, cookie);
		}

	}

	/**
	 * Putting an array replaces the header on the wrapped response with its first value and adds
	 * the rest as further values.
	 */
	class HeaderMap extends HashMap< String, String[] > {

		private static final long serialVersionUID = 6280403490027877485L;

		/**
		 * Wraps the value in a one-element array and returns the first element of the replaced
		 * array, or null.
		 */
		public String put(String key, String value) {
			String[] values = new String[1];
			values[0] = value;
			String[] oldValue = put(key, values);
			if(oldValue == null) return null;

			return oldValue[0];
		}

		@Override
		public String[] put(String key, String[] values) {
			for(int i = 0; i < values.length; i++) {
				if(i == 0) {
					// Calls the outer class's super methods directly, since the wrapper's
					// overridden setHeader and addHeader would call back into this map.
					HttpSingleSignOnRepWrapper.super.setHeader(key, values[0]);
				} else {
					HttpSingleSignOnRepWrapper.super.addHeader(key, values[i]);
				}
			}

			return super.put(key, values);
		}

	}

	private static final Logger log = LoggerFactory.getLogger(HttpSingleSignOnRepWrapper.class);

	private static final String ISO_8859_1 = "ISO-8859-1";

	/**
	 * Last status set through this wrapper, readable by getStatus; SC_OK until a status, error or
	 * redirect sets it.
	 */
	private int status = SC_OK;

	private HeaderMap header = new HeaderMap();
	private CookieMap cookies = new CookieMap();

	private ByteArrayOutputStream content = null;

	private boolean isHeaderEventTriggered = false;
	private boolean isContentEventTriggered = false;

	public HttpSingleSignOnRepWrapper(HttpServletResponse response) {
		super(response);
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
		super.setStatus(status);
	}

	@Override
	public void setStatus(int sc, String sm) {
		this.status = sc;
		super.setStatus(sc, sm);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		this.status = sc;

		// The hook runs before the commit check, so a subclass that commits the response in
		// onHeaderComplete, for example by redirecting, stops this error from being sent.
		triggerHeaderCompleteEvent();

		if(!isCommitted()) {
			super.sendError(sc, msg);
		}
	}

	@Override
	public void sendError(int sc) throws IOException {
		this.status = sc;

		triggerHeaderCompleteEvent();

		if(!isCommitted()) {
			super.sendError(sc);
		}
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		// Status and Location go through this wrapper first so the hook sees them; if the hook
		// commits the response with its own redirect, this one is skipped.
		setStatus(SC_MOVED_TEMPORARILY);
		setHeader("Location", location);

		triggerHeaderCompleteEvent();

		if(!isCommitted()) {
			setIntHeader("Content-Length", 0);
			super.sendRedirect(location);
		}
	}

	/**
	 * Returns the live map; a put on it also sets the header on the wrapped response.
	 */
	public HashMap< String, String[] > getHeader() {
		return header;
	}

	public String getHeader(String name) {
		String[] values = header.get(name);

		return values == null ? null : values[0];
	}

	@Override
	public void setHeader(String name, String value) {
		header.put(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		// Rebuilds the full array and puts it back, which resends every value: with ["a"] stored,
		// adding "b" stores ["a","b"] and the wrapped response gets setHeader "a" then addHeader
		// "b".
		String[] oldValues = header.get(name);

		int length = 0;

		if(oldValues != null) {
			length = oldValues.length;
		}

		String[] values = new String[length + 1];

		for(int i = 0; i < length; i++) {
			values[i] = oldValues[i];
		}

		values[length] = value;

		header.put(name, values);
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, HttpDateFormat.formatDate(date));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, HttpDateFormat.formatDate(date));
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	/**
	 * Returns the live map; a put on it also adds the cookie to the wrapped response.
	 */
	public Map< String, Cookie > getCookie() {
		return cookies;
	}

	@Override
	public void addCookie(Cookie cookie) {
		cookies.setValue(cookie.getName(), cookie);
		super.addCookie(cookie);
	}

	@Override
	public void flushBuffer() throws IOException {
		triggerHeaderCompleteEvent();

		// While caching, the wrapped buffer is not flushed, because flushing commits the response
		// before close can set Content-Length.
		if(content == null) {
			super.flushBuffer();
		}
	}

	private synchronized void triggerHeaderCompleteEvent() {
		// The flag is set before the hook runs, so a hook that calls sendRedirect, sendError or
		// flushBuffer doesn't fire it again.
		if(!isHeaderEventTriggered) {
			isHeaderEventTriggered = true;
			onHeaderComplete();
		}
	}

	private synchronized void triggerContentCompleteEvent() {
		if(!isContentEventTriggered) {
			isContentEventTriggered = true;
			// Fires the header hook first if it hasn't run, so onHeaderComplete precedes
			// onContentComplete.
			triggerHeaderCompleteEvent();
			onContentComplete();
		}
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// Each call returns a new stream sharing this wrapper's state; only write(int) is
		// overridden, so array writes reach it one byte at a time.
		return new ServletOutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Unsynchronized fast path; triggerHeaderCompleteEvent checks the flag again under
				// its lock.
				if(!isHeaderEventTriggered) {
					triggerHeaderCompleteEvent();
				}

				if(content != null) {
					content.write(b);
				} else {
					HttpSingleSignOnRepWrapper.super.getOutputStream().write(b);
				}
			}

			@Override
			public void close() throws IOException {
				triggerContentCompleteEvent();

				if(content != null) {
					// Set after the content event, so a body that onContentComplete replaces is
					// counted, and before the cached bytes are written, because the first body
					// bytes commit the headers. For example, 1024 cached bytes gives
					// Content-Length: 1024.
					setIntHeader("Content-Length", content.size());
				}

				// Without caching no Content-Length is set here, and the wrapped stream is closed
				// in both cases.
				OutputStream out = HttpSingleSignOnRepWrapper.super.getOutputStream();

				if(content != null && content.size() > 0) {
					content.writeTo(out);
				}

				out.close();
			}

			@Override
			public void flush() throws IOException {
				// Delegates to flushBuffer, so while caching a flush fires the header hook but
				// sends nothing.
				flushBuffer();
			}
		};
	}

	/**
	 * Each call wraps a new output stream, and text stays in the BufferedWriter until the writer
	 * is flushed or closed. Closing the writer closes the stream and fires the content hook. With
	 * no encoding set, ISO-8859-1 is used and also set on the response so the two agree.
	 */
	public PrintWriter getWriter() throws IOException {
		OutputStream out = getOutputStream();
		String charset = getCharacterEncoding();
		if(charset == null) {
			charset = ISO_8859_1;
			setCharacterEncoding(charset);
		}
		Writer writer = new BufferedWriter(new OutputStreamWriter(out, charset));

		return new PrintWriter(writer);
	}

	/**
	 * Runs once, under the wrapper's lock; the default only logs the status.
	 */
	protected void onHeaderComplete() {
		log.debug(new StringBuilder("Header complete, Current response status : [").append(status).append("]").toString());
	}

	protected void onContentComplete() {
		log.debug(new StringBuilder("Content complete, Cache Content [").append(content == null).append("]").toString());
	}

	/**
	 * Must be called before the body is written, since bytes written earlier have already gone to
	 * the wrapped stream; repeated calls keep the existing buffer.
	 */
	public void setCacheContent() {
		if(content == null) {
			content = new ByteArrayOutputStream();
		}
	}

	/**
	 * Returns null when not caching or on any error, which is logged.
	 */
	public String getContent() {
		try {
			String characterEncoding = getCharacterEncoding();

			if(characterEncoding == null) {
				characterEncoding = ISO_8859_1;
			}

			if(content == null) {
				return null;
			}

			// A Content-Encoding containing gzip, in any case, makes the bytes be decompressed
			// first; lines are rejoined with CRLF, so "a\nb" comes back as "a\r\nb\r\n".
			if(getHeader("Content-Encoding") != null && getHeader("Content-Encoding").toLowerCase().indexOf("gzip") > -1) {
				InputStream is = new ByteArrayInputStream(content.toByteArray());
				GZIPInputStream gzin = new GZIPInputStream(is);
				InputStreamReader isr = new InputStreamReader(gzin, characterEncoding);
				BufferedReader br = new BufferedReader(isr);
				StringBuffer sb = new StringBuffer();
				String line;
				while((line = br.readLine()) != null) {
					sb.append(line);
					sb.append("\r\n");
				}

				isr.close();
				gzin.close();

				return sb.toString();
			}
			return content.toString(characterEncoding);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Replaces any held body and turns caching on if it was off; errors are logged and leave the
	 * buffer as far as it was written.
	 */
	public void setContent(String content) {
		try {
			String characterEncoding = getCharacterEncoding();

			if(characterEncoding == null) {
				characterEncoding = ISO_8859_1;
			}

			this.content = new ByteArrayOutputStream();

			// Here Content-Length is set to the uncompressed byte count; closing the stream later
			// sets it again from the buffer size.
			if(getHeader("Content-Encoding") != null && getHeader("Content-Encoding").toLowerCase().indexOf("gzip") > -1) {
				GZIPOutputStream gzip = new GZIPOutputStream(
						this.content);
				byte[] buffer = content.getBytes(characterEncoding);
				setIntHeader("Content-Length", buffer.length);
				gzip.write(buffer, 0, buffer.length);
				gzip.finish();
				gzip.flush();
				gzip.close();
			} else {
				this.content.write(content.getBytes(characterEncoding));
			}
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		}
	}

}
