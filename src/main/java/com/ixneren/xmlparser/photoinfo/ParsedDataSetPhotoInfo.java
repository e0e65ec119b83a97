/*
 * Holds the text values pulled from one photo-info XML response, one String per recognized
 * element, all null until set. HandlerPhotoInfo creates a fresh instance in startDocument. From
 * characters() it calls the matching setter with the element's text so far. Because the parser can
 * split text, a setter may run several times for one element, and the last call, carrying the full
 * text, is what remains. Values are stored as received, untrimmed and unconverted, so numbers and
 * coordinates need parsing by the caller.
 */
package com.ixneren.xmlparser.photoinfo;

public class ParsedDataSetPhotoInfo
{
	private static String TAG = "ParsedExampleDataSet1";

	// Information to extract for a location
	private String extract_errorcode = null;
	private String extract_id = null;
	private String extract_picname = null;
	
	/**
	 * Filled from the piccategory element, not from an element named category.
	 */
	private String extract_category = null;
	private String extract_thumbnail = null;
	private String extract_miniurl = null;
	private String extract_previewurl = null;
	private String extract_originalurl = null;
	
	private String extract_longitude = null;
	private String extract_latitude = null;
	private String extract_address = null;
	
	/**
	 * Filled from totalDownload, which the handler matches case-sensitively.
	 */
	private String extract_totaldownload = null;
	private String extract_attention = null;
	private String extract_gallery = null;
	
	private String extract_note = null;
	/**
	 * author is filled from the aliasname element and takedate from picdate.
	 */
	private String extract_author = null;
	private String extract_takedate = null;

	public String getExtractedErrorcode()
	{
		return this.extract_errorcode;
	}
	/**
	 * Replaces rather than appends: the handler passes the whole accumulated text each time, so a
	 * later call for the same element supersedes the partial value.
	 */
	public void setExtractedErrorcode(String code)
	{
		this.extract_errorcode = code;
	}

	public String getExtractedId()
	{
		return this.extract_id;
	}
	public void setExtractedId(String ID)
	{
		this.extract_id = ID;
	}
	
	public String getExtractedPicname()
	{
		return this.extract_picname;
	}
	public void setExtractedPicname(String name)
	{
		this.extract_picname = name;
	}
	
	public String getExtractedCategory()
	{
		return this.extract_category;
	}
	public void setExtractedCategory(String name)
	{
		this.extract_category = name;
	}
	
	public String getExtractedThumbnail()
	{
		return this.extract_thumbnail;
	}
	public void setExtractedThumbnail(String thumb)
	{
		this.extract_thumbnail = thumb;
	}
	
	public String getExtractedMiniurl()
	{
		return this.extract_miniurl;
	}
	public void setExtractedMiniurl(String mini)
	{
		this.extract_miniurl = mini;
	}
	
	public String getExtractedPreviewurl()
	{
		return this.extract_previewurl;
	}
	public void setExtractedPreviewurl(String preview)
	{
		this.extract_previewurl = preview;
	}
	
	public String getExtractedOriginalurl()
	{
		return this.extract_originalurl;
	}
	public void setExtractedOriginalurl(String original)
	{
		this.extract_originalurl = original;
	}
	
	public String getExtractedLongitude()
	{
		return this.extract_longitude;
	}
	public void setExtractedLongitude(String lon)
	{
		this.extract_longitude = lon;
	}
	
	public String getExtractedLatitude()
	{
		return this.extract_latitude;
	}
	public void setExtractedLatitude(String lat)
	{
		this.extract_latitude = lat;
	}
	
	public String getExtractedAddress()
	{
		return this.extract_address;
	}
	public void setExtractedAddress(String add)
	{
		this.extract_address = add;
	}
	
	public String getExtractedTotaldownload()
	{
		return this.extract_totaldownload;
	}
	public void setExtractedTotaldownload(String total)
	{
		this.extract_totaldownload = total;
	}
	
	
	public String getExtractedAttention()
	{
		return this.extract_attention;
	}
	public void setExtractedAttention(String attention)
	{
		this.extract_attention = attention;
	}
	
	
	public String getExtractedGallery()
	{
		return this.extract_gallery;
	}
	public void setExtractedGallery(String gallery)
	{
		this.extract_gallery = gallery;
	}
	
	
	public String getExtractedNote()
	{
		return this.extract_note;
	}
	public void setExtractedNote(String note)
	{
		this.extract_note = note;
	}
	
	public String getExtractedAuthor()
	{
		return this.extract_author;
	}
	public void setExtractedAuthor(String author)
	{
		this.extract_author = author;
	}
	
	public String getExtractedTakedate()
	{
		return this.extract_takedate;
	}
	public void setExtractedTakedate(String takedate)
	{
		this.extract_takedate = takedate;
	}
	
	/**
	 * Reports only the thumbnail and mini URLs; for example, an unset thumbnail prints as
	 * extract_thumbnail = null.
	 */
	public String toString(){
		
		return "extract_thumbnail = "+extract_thumbnail+"\n extract_miniurl = "+extract_miniurl;
	}
}
