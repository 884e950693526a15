package alretor.transfer.clientme.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PropertyTable extends java.util.Hashtable {

	/**
	 * Returns null both for a missing key and for a value that is not a String.
	 */
	public final String getString(String key) {
		String r = null;
		Object value = super.get(key);
		if(value instanceof String) {
			r = (String)value;
		}
		return r;
	}
	
	public final synchronized void load(InputStream inStream) throws IOException {
	    char[] convtBuf = new char[1024];
	    int limit;
	    int keyLen;
	    int valueStart;
	    char c;
	    boolean hasSep;
	    boolean preceedingBackslash;

	    LineReader lr = new LineReader(this, inStream);

		while (true) {
		    // Read a line
		    char[] lineBuf = lr.lineBuf;
		    limit = 0;
		    boolean precedingBackslash = false;
		    // Per-line state: skipWhiteSpace drops leading blanks, isNewLine marks the first kept
		    // char for comment detection, appendedLineBegin marks a continuation start and skipLF
		    // swallows the \n of a \r\n after a continuation.
		    boolean skipWhiteSpace = true;
		    boolean isNewLine = true;
		    boolean appendedLineBegin = false;
		    boolean skipLF = false;
		    boolean lineIsComment = false;

		    while (true) {
		    	if (lr.inOff >= lr.inLimit) {
				    lr.inLimit = lr.inStream.read(lr.inByteBuf);
				    lr.inOff = 0;
				    // At end of input an empty or comment line ends loading; a partial line is
				    // still stored.
				    if (lr.inLimit <= 0) {
				    	if ((limit == 0) || lineIsComment) {
				    	    return;	// end of file
				    	}
			    	    break;
				    }
		    	}
		    	c = (char) (0xff & lr.inByteBuf[lr.inOff++]);
		    	if (skipLF) {
					skipLF = false;
				    if (c == '\n') {
					continue;
				    }
		    	}
		    	if (skipWhiteSpace) {
					if (c == ' ' || c == '\t' || c == '\f') {
					    continue;
					}
					// Line breaks before content are skipped, so blank lines vanish, except at a
					// continuation start, where an empty line ends the value.
					if (!appendedLineBegin && (c == '\r' || c == '\n')) {
					    continue;
					}
					skipWhiteSpace = false;
					appendedLineBegin = false;
		    	}
		    	if (isNewLine) {
					isNewLine = false;
				    if (c == '#' || c == '!') {
						lineIsComment = true;
						continue;
				    }
		    	}
		    	if (c != '\n' && c != '\r') {
					lineBuf[limit++] = (char) c;
					// The buffer doubles when full, clamped on int overflow, and is stored back
					// into the reader for later lines.
					if (limit == lineBuf.length) {
					    int newLength = lineBuf.length * 2;
					    if (newLength < 0) {
							newLength = Integer.MAX_VALUE;
					    }
					    char[] buf = new char[newLength];
					    System.arraycopy(lineBuf, 0, buf, 0, lineBuf.length);
					    lineBuf = buf;
					    lr.lineBuf = buf;
					}
					// Backslashes toggle, so a pair escapes nothing and the following line break
					// ends the line.
					if (c == '\\') {
					    precedingBackslash = !precedingBackslash;
					} else {
					    precedingBackslash = false;
					}
		    	} else {
					if (lineIsComment || limit == 0) {
					    lineIsComment = false;
					    isNewLine = true;
					    skipWhiteSpace = true;
					    limit = 0;
					    continue;
					}
					if (lr.inOff >= lr.inLimit) {
					    lr.inLimit = lr.inStream.read(lr.inByteBuf);
					    lr.inOff = 0;
					    if (lr.inLimit <= 0) {
							break;
					    }
					}
					// An odd trailing backslash joins the next line: the backslash is dropped and
					// leading blanks skipped, e.g. "a=1\" then "  2" gives value "12".
					if (precedingBackslash) {
					    limit -= 1;
					    skipWhiteSpace = true;
					    appendedLineBegin = true;
					    precedingBackslash = false;
					    if (c == '\r') {
							skipLF = true;
					    }
					} else {
					    break;
					}
		    	}
		    }

		    keyLen = 0;
		    valueStart = limit;
		    hasSep = false;

		    preceedingBackslash = false;
		    // The key ends at the first unescaped '=', ':' or blank; with none, the whole line is
		    // the key and the value is empty.
		    while (keyLen < limit) {
		    	c = lineBuf[keyLen];
		    	if ((c == '=' || c ==':') && !preceedingBackslash) {
			    	valueStart = keyLen + 1;
			    	hasSep = true;
			    	break;
		    	} else if ((c == ' ' || c == '\t' || c == '\f') && !preceedingBackslash) {
			    	valueStart = keyLen + 1;
			    	break;
		    	}
		    	if (c == '\\') {
			    	preceedingBackslash = !preceedingBackslash;
		    	} else {
			    	preceedingBackslash = false;
		    	}
		    	keyLen++;
		    }
		    // Skips blanks and at most one separator, so "a = b", "a:b" and "a b" give key "a" and
		    // value "b", while "a==b" gives value "=b".
		    while (valueStart < limit) {
				c = lineBuf[valueStart];
				if (c != ' ' && c != '\t' && c != '\f') {
				    if (!hasSep && (c == '=' || c ==':')) {
				    	hasSep = true;
				    } else {
						break;
				    }
				}
				valueStart++;
		    }
		    String key = unescape(lr.lineBuf, 0, keyLen, convtBuf);
		    String value = unescape(lr.lineBuf, valueStart, limit - valueStart, convtBuf);
		    put(key, value);
		}
	}

	/**
	 * Writes into convtBuf, or a larger local array when len exceeds it; \t, \r, \n and \f become
	 * control chars and any other escaped char stands for itself, e.g. \= gives =.
	 */
	private static String unescape(char[] in, int off, int len, char[] convtBuf) {
		if (convtBuf.length < len) {
			int newLen = len * 2;
			if (newLen < 0) {
				newLen = Integer.MAX_VALUE;
			}
			convtBuf = new char[newLen];
		}
		char c;
		char[] out = convtBuf;
		int outLen = 0;
		int end = off + len;
		while (off < end) {
			c = in[off++];
			if (c == '\\') {
				c = in[off++];
				if (c == 'u') {
					// Read the xxxx
					int value = 0;
					for (int i = 0; i < 4; i++) {
						c = in[off++];
						switch (c) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + (c) - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + (c) - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + (c) - 'A';
							break;
						default:
							throw new IllegalArgumentException(
									"Malformed \\uxxxx encoding.");
						}
					}
					out[outLen++] = (char) value;
				} else {
					if (c == 't')
						c = '\t';
					else if (c == 'r')
						c = '\r';
					else if (c == 'n')
						c = '\n';
					else if (c == 'f')
						c = '\f';
					out[outLen++] = c;
				}
			} else {
				out[outLen++] = (char) c;
			}
		}
		return new String(out, 0, outLen);
	} 

}
