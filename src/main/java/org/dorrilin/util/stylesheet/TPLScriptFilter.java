/*
 * Reader that copies script text through unchanged except for tags ending in ++%>: <%x++%> is
 * emitted as x<%++%>, while other <%...%> tags pass through as they are. read scans ahead until it
 * holds at least the requested count. It expands each tag as a whole unit, so it may collect more
 * than was asked for, and the surplus waits in m_pendingData for the next call.
 */
package org.dorrilin.util.stylesheet;

import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

class TPLScriptFilter extends FilterReader {
	private Parser m_parser;
	private String m_pendingData;

	/**
	 * @param in
	 */
	public TPLScriptFilter(Reader in) {
		super(new Parser(in));
		// Kept typed so that matches and consume can be called.
		m_parser = (Parser) super.in;
		m_pendingData = "";
	}

	/**
	 * read (chars) from script
	 */
	public int read(char [] cbuf, int off, int len) throws IOException {
		try {
			StringBuffer buffer = new StringBuffer(m_pendingData);
			while (buffer.length() < len) {
				try {
					if (m_parser.matches("<%"))
						buffer.append(processTag());
					else {
						int c = m_parser.read();
						if (c != -1)
							buffer.append((char) c);
						else
							break;
					}
				} catch(EOFException e) {
					// matches throws EOFException at end of stream, which ends the scan just as a
					// -1 read does.
					break;
				}
			}
			m_pendingData = buffer.toString();
			// With len 4 and input <%a++%>b, the tag yields a<%++%>, so a<%+ is returned and +%>
			// stays pending.
			if (m_pendingData.length() >= len) {
				System.arraycopy(m_pendingData.toCharArray(), 0, cbuf, off, len);
				m_pendingData = m_pendingData.substring(len);
				return len;
			} else if (m_pendingData.length() > 0) {
				char [] buff = m_pendingData.toCharArray();
				System.arraycopy(buff, 0, cbuf, off, buff.length);
				len = m_pendingData.length();
				m_pendingData = "";
				return len;
			} else
				return -1;
		} catch (ParserException e) {
			// Reader.read declares only IOException, so tag errors are wrapped.
			throw new IOException("FWKScriptFilter: " + e);
		}
	}

	/**
	 * Reads single char from script. It is not efficient.
	 */
	public int read() throws IOException {
		char [] c = new char[1];
		if (read(c, 0, c.length) != -1)
			return c[0];
		return -1;
	}

	/**
	 * @return
	 * @throws IOException
	 * @throws ParserException
	 */
	private String processTag() throws IOException, ParserException {
		StringBuffer sb = new StringBuffer();
		m_parser.consume("<%");
		// Stopping at "++%>" keeps the "++" out of the tag body. A tag that the input ends in
		// comes back unchanged.
		try {
			while (!m_parser.matches("++%>") && !m_parser.matches("%>"))
				sb.append((char) m_parser.read());
		} catch (EOFException e) {
			return "<%" + sb;
		}
		if (m_parser.matches("++%>")) {
			m_parser.consume("++%>");
			return sb + "<%++%>";
		} else if (m_parser.matches("%>")) {
			m_parser.consume("%>");
			return "<%" + sb + "%>";
		}
		throw new IOException("should not reach here");
	}

}
