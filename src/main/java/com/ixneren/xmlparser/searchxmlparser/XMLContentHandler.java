package com.ixneren.xmlparser.searchxmlparser;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each pics or comments element into a PhotoData and collects them in a
 * list. tempString holds the most recently opened element name and decides which field
 * characters() fills.
 */
public class XMLContentHandler extends DefaultHandler {

	private static final String ELEMENT0 = "pics"; // 根节点名称
	private static final String ELEMENT1 = "comments"; // 根节点名称

	private static final String ID = "id"; // id名称
	private static final String PICNAME = "picname"; // picname

	// url
	private static final String THUMBURL = "thumbnailurl";
	private static final String MINIURL = "miniurl";
	private static final String PREVIEWURL = "previewurl";
	private static final String ORIGINALURL = "originalurl";

	private static final String LON = "longitude"; // lon名称
	private static final String LAT = "latitude"; // lat名称

	private static final String COMMENT = "content"; // 评论的内容
	private static final String COMMENTAUTHOR = "aliasname"; // 评论人
	private static final String COMMENTDATE = "createdate"; // 评论时间

	private List<PhotoData> persons;
	private PhotoData person;

	private String tempString;

	// Text of the element opened last, gathered over all its characters() calls
	private StringBuilder text = new StringBuilder();
	private static String TAG = "XMLContentHandler";

	/**
	 * Null until startDocument runs; each parse replaces the list.
	 */
	public List<PhotoData> getPersons() {
		return persons;
	}

	public void startDocument() throws SAXException {
		persons = new ArrayList<PhotoData>();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text is recorded only while a record is open, between a pics or comments start tag and
		// its end tag. The parser may split one text into several calls (e.g. at &amp;), so each
		// call stores all the element's text so far.
		if (person != null) {
			String valueString = text.append(ch, start, length).toString();
			if (ID.equals(tempString)) {
				person.setId(valueString);
			} else if (PICNAME.equals(tempString)) {
				person.setPicName(valueString);
			} else if (THUMBURL.equals(tempString)) {
				person.setThumbUrl(valueString);
				Log.e(TAG,"THUMBURL ==== "+valueString);
			} else if (MINIURL.equals(tempString)) {
				person.setMiniUrl(valueString);
			} else if (PREVIEWURL.equals(tempString)) {
				person.setPreviewUrl(valueString);
			} else if (ORIGINALURL.equals(tempString)) {
				person.setOriginalUrl(valueString);
			}
			else if (COMMENT.equals(tempString)) {
				person.setComment(valueString);
			}else if (COMMENTAUTHOR.equals(tempString)) {
				person.setCommentAuthor(valueString);
			}else if (COMMENTDATE.equals(tempString)) {
				person.setCommentDate(valueString);
			}

		}
	}

	
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (ELEMENT0.equals(localName)) {
			person = new PhotoData();
		}else if (ELEMENT1.equals(localName)) {
			person = new PhotoData();
		}
		// Set for every element, known or not, so text under an unlisted element matches no
		// branch.
		tempString = localName;
		text.setLength(0);
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Coordinates are parsed once their element closes, from its whole text. Double.parseDouble
		// throws NumberFormatException on non-numeric text, and that propagates out of the parse.
		if (LON.equals(tempString) && text.length() > 0) {
			person.setLon(Double.parseDouble(text.toString()));
		} else if (LAT.equals(tempString) && text.length() > 0) {
			person.setLat(Double.parseDouble(text.toString()));
		}
		// A record is added only when a pics or comments element closes.
		if (ELEMENT0.equals(localName) && person != null) {
			persons.add(person);
			person = null;
		}else if (ELEMENT1.equals(localName) && person != null) {
			persons.add(person);
			person = null;
		}
		// Cleared on every end tag so text after a closed element is not assigned to it.
		tempString = null;
	}

}
