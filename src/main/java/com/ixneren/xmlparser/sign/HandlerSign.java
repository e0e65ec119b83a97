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

	public ParsedDataSetSign getParsedData()
	{
		return this.myParsedDataSet;
	}

	@Override
	public void startDocument() throws SAXException
	{
		this.myParsedDataSet = new ParsedDataSetSign();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
		String qName, Attributes atts) throws SAXException
	{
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
		if (this.in_errorcode)
		{
			myParsedDataSet.setExtractedErrorcode(Integer.parseInt(new String(ch, start, length).trim()));
		}
		else if (this.in_sessionid)
		{
			myParsedDataSet.setExtractedSessionid(new String(ch, start, length));
		}
		else if (this.in_username)
		{
			myParsedDataSet.setExtractedUsername(new String(ch, start, length));
		}
		else if (this.in_picid)
		{
			myParsedDataSet.setExtractedPicid(new String(ch, start, length));
		}
	}
}
