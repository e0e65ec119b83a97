package com.ixneren.xmlparser.photoinfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills one ParsedDataSetPhotoInfo from a photo-info response. Each in_* flag is
 * true only between the start and end tag of its element. characters() stores text for whichever
 * flag is set, and elements not listed here are ignored.
 */
public class HandlerPhotoInfo extends DefaultHandler 
{
	// String to identify log entries coming from this app
	private static String TAG = "ExampleHandler";

	// Create a new myParsedExampleDataSet
	private ParsedDataSetPhotoInfo myParsedExampleDataSet = new ParsedDataSetPhotoInfo();

	// Some flags to maintain this state during parsing
	private boolean in_response = false;
	private boolean in_errorcode = false;
	private boolean in_id = false;
	private boolean in_category = false;
	private boolean in_picname = false;

	private boolean in_thumbnail = false;
	private boolean in_miniurl = false;
	private boolean in_previewurl = false;
	private boolean in_originalurl = false;

	private boolean in_longitude = false;
	private boolean in_latitude = false;
	
	
	private boolean in_address = false;
	private boolean in_totaldownload = false;
	private boolean in_attention = false;
	private boolean in_gallery = false;
	
	private boolean in_note = false;
	private boolean in_author = false;
	private boolean in_takedate = false;

	// Text of the element opened last, gathered over all its characters() calls
	private StringBuilder text = new StringBuilder();

	// Getter for the current parsedExampleDataSet
	public ParsedDataSetPhotoInfo getParsedData() 
	{
		// Returns the object the current or latest parse fills. A later parse replaces it in
		// startDocument, so an instance obtained earlier keeps the old values.
		return this.myParsedExampleDataSet;
	}
	
	/**
	 * A fresh data set per document stops values from an earlier parse with this handler from
	 * carrying over.
	 */
	@Override
	public void startDocument() throws SAXException 
	{
		// Create a new ParsedExampleDataSet which we can later populate
		this.myParsedExampleDataSet = new ParsedDataSetPhotoInfo();
	}

	@Override
	public void endDocument() throws SAXException 
	{
		// Nothing to do at the end of document
	}

	/** This method is called every time the parser gets an open tag '<'. */
	@Override
	public void startElement(String namespaceURI, String localName,
		String qName, Attributes atts) throws SAXException 
	{
		text.setLength(0);
		// Check which tag has been found, take proper actions
		if (localName.equals("response"))
		{
			// Matching uses localName, which SAX fills only when the parser is namespace-aware.
			// Names compare case-sensitively, so "totalDownload" must keep its capital D.
			this.in_response = true;
		}
		else if (localName.equals("errorcode"))
		{
			this.in_errorcode = true;
		}
		else if (localName.equals("id"))
		{
			this.in_id = true;
		}
		else if (localName.equals("piccategory"))
		{
			// Several tags map to differently named fields: piccategory to category, aliasname to
			// author and picdate to takedate.
			this.in_category = true;
		}
		else if (localName.equals("picname"))
		{
			this.in_picname = true;
		}
		else if (localName.equals("thumbnailurl"))
		{
			this.in_thumbnail = true;
		}
		else if (localName.equals("miniurl"))
		{
			this.in_miniurl = true;
		}
		else if (localName.equals("previewurl"))
		{
			this.in_previewurl = true;
		}
		else if (localName.equals("originalurl"))
		{
			this.in_originalurl = true;
		}
		else if (localName.equals("longitude"))
		{
			this.in_longitude = true;
		}
		else if (localName.equals("latitude"))
		{
			this.in_latitude = true;
		}
		else if (localName.equals("address"))
		{
			this.in_address = true;
		}
		else if (localName.equals("totalDownload"))
		{
			this.in_totaldownload = true;
		}
		else if (localName.equals("attention"))
		{
			this.in_attention = true;
		}
		else if (localName.equals("gallery"))
		{
			this.in_gallery = true;
		}
		else if (localName.equals("note"))
		{
			this.in_note = true;
		}
		else if (localName.equals("aliasname"))
		{
			this.in_author = true;
		}
		else if (localName.equals("picdate"))
		{
			this.in_takedate = true;
		}
	}

	/** This method is called every time the parser gets an end tag '>' */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) 
	throws SAXException 
	{
		// Check which end-tag did arrive
		if (localName.equals("response")) 
		{
			// Clearing the flag at the end tag keeps whitespace or text after the element from
			// overwriting its value.
			this.in_response = false;
		}
		else if (localName.equals("errorcode"))
		{
			this.in_errorcode = false;
		}
		else if (localName.equals("id"))
		{
			this.in_id = false;
		}
		else if (localName.equals("piccategory"))
		{
			this.in_category = false;
		}
		else if (localName.equals("picname"))
		{
			this.in_picname = false;
		}
		else if (localName.equals("thumbnailurl"))
		{
			this.in_thumbnail = false;
		}
		else if (localName.equals("miniurl"))
		{
			this.in_miniurl = false;
		}
		else if (localName.equals("previewurl"))
		{
			this.in_previewurl = false;
		}
		else if (localName.equals("originalurl"))
		{
			this.in_originalurl = false;
		}
		else if (localName.equals("longitude"))
		{
			this.in_longitude = false;
		}
		else if (localName.equals("latitude"))
		{
			this.in_latitude = false;
		}
		else if (localName.equals("address"))
		{
			this.in_address = false;
		}
		else if (localName.equals("totalDownload"))
		{
			this.in_totaldownload = false;
		}
		else if (localName.equals("attention"))
		{
			this.in_attention = false;
		}
		else if (localName.equals("gallery"))
		{
			this.in_gallery = false;
		}
		else if (localName.equals("note"))
		{
			this.in_note = false;
		}
		else if (localName.equals("aliasname"))
		{
			this.in_author = false;
		}
		else if (localName.equals("picdate"))
		{
			this.in_takedate = false;
		}
	}

	/** This method is called when there is any text inside a tag */
	@Override
	public void characters(char ch[], int start, int length) 
	{
		// If elements are nested, the first set flag in this order wins. The parser may split one
		// text into several calls (e.g. at &amp;), so each call stores all the element's text so far.
		// Text outside a listed element, including text directly inside response, is dropped.
		String value = text.append(ch, start, length).toString();
		if (this.in_errorcode)
		{
			myParsedExampleDataSet.setExtractedErrorcode(value);
		}	
		else if (this.in_id)
		{
			myParsedExampleDataSet.setExtractedId(value);
		}	
		else if (this.in_category)
		{
			myParsedExampleDataSet.setExtractedCategory(value);
		}	
		else if (this.in_picname)
		{
			myParsedExampleDataSet.setExtractedPicname(value);
		}	
		else if (this.in_thumbnail)
		{
			myParsedExampleDataSet.setExtractedThumbnail(value);
		}	
		else if (this.in_miniurl)
		{
			myParsedExampleDataSet.setExtractedMiniurl(value);
		}	
		else if (this.in_previewurl)
		{
			myParsedExampleDataSet.setExtractedPreviewurl(value);
		}	
		else if (this.in_originalurl)
		{
			myParsedExampleDataSet.setExtractedOriginalurl(value);
		}	
		else if (this.in_longitude)
		{
			myParsedExampleDataSet.setExtractedLongitude(value);
		}	
		else if (this.in_latitude)
		{
			myParsedExampleDataSet.setExtractedLatitude(value);
		}	
		else if (this.in_address)
		{
			myParsedExampleDataSet.setExtractedAddress(value);
		}	
		else if (this.in_totaldownload)
		{
			myParsedExampleDataSet.setExtractedTotaldownload(value);
		}	
		else if (this.in_attention)
		{
			myParsedExampleDataSet.setExtractedAttention(value);
		}	
		else if (this.in_gallery)
		{
			myParsedExampleDataSet.setExtractedGallery(value);
		}	
		else if (this.in_note)
		{
			myParsedExampleDataSet.setExtractedNote(value);
		}	
		else if (this.in_author)
		{
			myParsedExampleDataSet.setExtractedAuthor(value);
		}	
		else if (this.in_takedate)
		{
			myParsedExampleDataSet.setExtractedTakedate(value);
		}
	}

}
