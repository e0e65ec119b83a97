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

	private String startUrl = null;// 只是一个起始地址。不包括图片名称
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
		// its end tag.
		if (person != null) {
			String valueString = new String(ch, start, length);
			if (ID.equals(tempString)) {
				person.setId(valueString);
			} else if (LON.equals(tempString)) {
				// Double.parseDouble throws NumberFormatException on non-numeric text, and that
				// propagates out of the parse.
				person.setLon(Double.parseDouble(valueString));
			} else if (LAT.equals(tempString)) {
				person.setLat(Double.parseDouble(valueString));
			} else if (PICNAME.equals(tempString)) {
				person.setPicName(valueString);
			} else if (THUMBURL.equals(tempString)) {
				if(valueString.endsWith(".jpg")&&valueString.startsWith("http://")){//一般解析都直接到这一步
					person.setThumbUrl(valueString);
					Log.e(TAG,"THUMBURL ==== "+valueString);
				}else {
					// The URL may arrive split across several character chunks
					Log.e(TAG,"else THUMBURL ==== "+valueString);
					if(valueString.startsWith("http://")){
						startUrl = valueString;
					}else if(valueString.endsWith(".jpg")){
						person.setThumbUrl(startUrl+valueString);
						startUrl = null;
					}
					
				}
				
			} else if (MINIURL.equals(tempString)) {
				// These fields take each chunk as is, replacing any earlier one.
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
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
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
