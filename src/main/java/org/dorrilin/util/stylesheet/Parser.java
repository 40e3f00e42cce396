/*
 * Wraps a reader in a BufferedReader and adds lookahead tests and expected-token consumption for
 * hand-written scanners. Each method marks the stream and reads as many chars as the sequence is
 * long. matches and matchesCaseInsensitive then reset, so they never move the position. consume
 * and consumeCaseInsensitive keep the chars on a match; otherwise they reset and throw
 * ParserException. At end of stream all four throw EOFException instead of answering, and callers
 * catch it to stop scanning.
 */
package org.dorrilin.util.stylesheet;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

class Parser extends FilterReader {

	/**
	 * @param in
	 */
	public Parser(Reader in) {
		super(new BufferedReader(in));
	}
	public boolean matches(String seq) throws IOException {
		int length = seq.length();
		
		in.mark(length);
		char[] buffer = new char[length];
		int read = in.read(buffer);
		if (read == -1)
			throw new EOFException();
		boolean result;
		// A short read, as when fewer chars remain than the sequence holds, counts as no match.
		if (read < buffer.length)
			result = false;
		else if (new String(buffer).equals(seq))
			result = true;
		else
			result = false;
		in.reset();
		return result;
	}
	public boolean matchesCaseInsensitive(String seq) throws IOException {
		int length = seq.length();

		in.mark(length);
		char[] buffer = new char[length];
		int read = in.read(buffer);
		if (read == -1)
			throw new EOFException();
		boolean result;
		if (read < buffer.length)
			result = false;
		else if (new String(buffer).toLowerCase().equals(seq.toLowerCase()))
			result = true;
		else
			result = false;
		in.reset();
		return result;
	}
	public void consume(String seq) throws IOException, ParserException {
		int length = seq.length();

		in.mark(length);
		char[] buffer = new char[length];
		int read = in.read(buffer);
		if (read == -1)
			throw new EOFException();
		if (read < buffer.length) {
			in.reset();
			throw new ParserException();
		}
		// A match returns without reset, leaving the sequence consumed.
		if (new String(buffer).equals(seq))
			return;
		else {
			in.reset();
			throw new ParserException();
		}
	}
	public void consumeCaseInsensitive(String seq) throws IOException, ParserException {
		int length = seq.length();

		in.mark(length);
		char[] buffer = new char[length];
		int read = in.read(buffer);
		if (read == -1)
			throw new EOFException();
		if (read < buffer.length) {
			in.reset();
			throw new ParserException();
		}
		if (new String(buffer).equalsIgnoreCase(seq))
			return;
		else {
			in.reset();
			throw new ParserException();
		}
	}
	public int read() throws IOException {
		return in.read();
	}
	public int read(char [] cbuf, int off, int len) throws IOException {
		return in.read(cbuf, off, len);
	}
}
