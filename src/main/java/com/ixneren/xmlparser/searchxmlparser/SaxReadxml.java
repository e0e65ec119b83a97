/*
 * Creates a fresh SAX parser per call, runs the whole stream through a new XMLContentHandler and
 * returns the records that handler collected.
 */
package com.ixneren.xmlparser.searchxmlparser;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses a list reply (pics or comments records) with XMLContentHandler. The parser is
 * namespace-aware, so that the handler's localName is filled.
 */
public class SaxReadxml {

	public static List<PhotoData> readXml(InputStream inStream) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser saxParser = spf.newSAXParser();
		XMLContentHandler handler = new XMLContentHandler();
		saxParser.parse(inStream, handler);
		// Closed here once the parse succeeds, so callers must not reuse the stream.
		inStream.close();
		return handler.getPersons();
	}
}
