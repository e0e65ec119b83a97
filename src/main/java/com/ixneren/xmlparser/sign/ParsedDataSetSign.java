/*
 * A plain mutable holder with a getter and setter for each field; HandlerSign creates one per
 * document.
 */
package com.ixneren.xmlparser.sign;

/**
 * Holder for the flat reply of login, reg, newPic, uploadPic and addComment, filled by
 * HandlerSign. The error code stays 100 when the reply held none, which callers read as "nothing
 * parsed"; the other fields stay null when their element never carried text.
 */
public class ParsedDataSetSign
{
	/**
	 * A real error code overwrites 100, so a reply whose code is itself 100 cannot be told apart
	 * from one that carried no code.
	 */
	private int extract_errorcode = 100;
	private String extract_sessionid = null;
	private String extract_username = null;
	private String extract_picid = null;

	public int getExtractedErrorcode()
	{
		return this.extract_errorcode;
	}
	public void setExtractedErrorcode(int code)
	{
		this.extract_errorcode = code;
	}

	public String getExtractedSessionid()
	{
		return this.extract_sessionid;
	}
	public void setExtractedSessionid(String sessionid)
	{
		this.extract_sessionid = sessionid;
	}

	public String getExtractedUsername()
	{
		return this.extract_username;
	}
	public void setExtractedUsername(String username)
	{
		this.extract_username = username;
	}

	public String getExtractedPicid()
	{
		return this.extract_picid;
	}
	public void setExtractedPicid(String picid)
	{
		this.extract_picid = picid;
	}

	/**
	 * Puts each field on its own line; unset fields print as null.
	 */
	public String toString()
	{
		return "extract_errorcode = " + extract_errorcode + "\n extract_sessionid = " + extract_sessionid
				+ "\n extract_username = " + extract_username + "\n extract_picid = " + extract_picid;
	}
}
