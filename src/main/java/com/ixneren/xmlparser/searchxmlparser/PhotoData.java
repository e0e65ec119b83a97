/*
 * Carries one record built by XMLContentHandler: a new instance is made at each pics or comments
 * start tag, its String fields are set from child element text, and it is added to the handler's
 * list at the matching end tag.
 */
package com.ixneren.xmlparser.searchxmlparser;

public class PhotoData {
	private String id = null;
	private String picName = null;
	private String thumbUrl = null;
	private String miniUrl = null;
	private String previewUrl = null;
	private String originalUrl = null;
	/**
	 * Coordinates default to 0.0 and are overwritten only when a longitude or latitude element has
	 * non-empty text, which the handler parses with Double.parseDouble. A record with no
	 * coordinates therefore reads as 0.0, 0.0.
	 */
	private Double lon = 0.0;
	private Double lat = 0.0;
	private String comment = null;
	private String commentAuthor = null;
	private String commentDate = null;
	private String author = null;

	public PhotoData() {

	}

	public PhotoData(Double lon, Double lat) {
		this.lon = lon;
		this.lat = lat;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPicName() {
		return picName;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String url) {
		this.thumbUrl = url;
	}

	public String getMiniUrl() {
		return miniUrl;
	}

	public void setMiniUrl(String url) {
		this.miniUrl = url;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String url) {
		this.previewUrl = url;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String url) {
		this.originalUrl = url;
	}

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		this.lon = lon;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCommentAuthor() {
		return commentAuthor;
	}

	public void setCommentAuthor(String aut) {
		this.commentAuthor = aut;
	}

	public String getCommentDate() {
		return commentDate;
	}

	public void setCommentDate(String date) {
		this.commentDate = date;
	}

	/**
	 * Ends with a newline, so records printed one after another each take their own line.
	 */
	public String toString() {
		return "id = " + id + ", picname = " + picName + ", thumburl = "
				+ thumbUrl + ", previewUrl = " + previewUrl + ", originalUrl = "
				+ originalUrl + comment + commentAuthor + commentDate 
				+ ",lon = " + lon + ",lat = " + lat + "\n";

	}
}
