/*
 * The parser drives it: startElement clears the text buffer and raises the flag for the element,
 * characters stores the text gathered so far into the field of the raised flag, and endElement
 * lowers the flag. getParsedData is read after parsing; unknown elements only clear the buffer.
 */
package com.ixneren.xmlparser.sign;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills one ParsedDataSetSign from the reply
 * <response><errorcode/><sessionid/><username/><picid/></response>. Each in_* flag is true only
 * between the start and end tag of its element.
 */
public class HandlerSign extends DefaultHandler
{
	private ParsedDataSetSign myParsedDataSet = new ParsedDataSetSign();

	private boolean in_errorcode = false;
	private boolean in_sessionid = false;
	private boolean in_username = false;
	private boolean in_picid = false;

	// Text of the element opened last, gathered over all its characters() calls
	private StringBuilder text = new StringBuilder();

	public ParsedDataSetSign getParsedData()
	{
		return this.myParsedDataSet;
	}

	@Override
	public void startDocument() throws SAXException
	{
		// A new holder per document, so a handler reused for a second reply does not carry the
		// first reply's values.
		this.myParsedDataSet = new ParsedDataSetSign();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
		String qName, Attributes atts) throws SAXException
	{
		text.setLength(0);
		if (localName.equals("errorcode"))
		{
			this.in_errorcode = true;
		}
		else if (localName.equals("sessionid"))
		{
			this.in_sessionid = true;
		}
		else if (localName.equals("username"))
		{
			this.in_username = true;
		}
		else if (localName.equals("picid"))
		{
			this.in_picid = true;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		if (localName.equals("errorcode"))
		{
			this.in_errorcode = false;
		}
		else if (localName.equals("sessionid"))
		{
			this.in_sessionid = false;
		}
		else if (localName.equals("username"))
		{
			this.in_username = false;
		}
		else if (localName.equals("picid"))
		{
			this.in_picid = false;
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		// The parser may split one text into several calls (e.g. at &amp;), so each call stores
		// all the element's text so far.
		String value = text.append(ch, start, length).toString();
		// Each call overwrites the field, so the last call leaves the full text: "ab&amp;cd"
		// arriving as "ab", "&", "cd" stores "ab", then "ab&", then "ab&cd". Flags are checked in
		// this order, so errorcode wins if several are raised.
		if (this.in_errorcode)
		{
			// Whitespace around the number is trimmed first; text that is not an integer throws
			// NumberFormatException out of the parse.
			myParsedDataSet.setExtractedErrorcode(Integer.parseInt(value.trim()));
		}
		else if (this.in_sessionid)
		{
			myParsedDataSet.setExtractedSessionid(value);
		}
		else if (this.in_username)
		{
			myParsedDataSet.setExtractedUsername(value);
		}
		else if (this.in_picid)
		{
			myParsedDataSet.setExtractedPicid(value);
		}
	}
}
