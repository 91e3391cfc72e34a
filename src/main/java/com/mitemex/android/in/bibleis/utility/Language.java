/*
 * Describes one available volume: its names, language, DAM id, NT and OT text and audio flags, and
 * whether it is downloaded or right-to-left. toJSONString and the string constructor together
 * carry every field through a JSON string. getAdjustedDamId asks LB_DBStore for the DAM id a given
 * book uses, and getDisplayName builds a label from the volume name and media type.
 */
package com.mitemex.android.in.bibleis.utility;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Language
{
	public String volumeName;
    public String damId;
    public String languageName;
    public String languageISO;
    public boolean hasNTScripture = false;
    public boolean hasOTScripture = false;
    public String versionCode;
    public String versionName;
    public String mediaType;
    public boolean hasNTAudio = false;
    public boolean hasOTAudio = false;
    public boolean isDownloaded = false;
    public boolean isRightToLeft = false;
    
    public Language()
    {
    	
    }
    
    /**
     * A missing text key (toJSONString drops null fields) reads as null. On malformed JSON or a
     * missing flag, fields read earlier keep their values and the rest keep their defaults.
     */
    public Language(String obj_str)
    {
    	if (obj_str != null)
    	{
	    	try 
	    	{
				JSONObject obj = new JSONObject(obj_str);
				
				versionCode = obj.optString("versionCode", null);
				volumeName = obj.optString("volumeName", null);
				versionName = obj.optString("versionName", null);
				damId = obj.optString("damId", null);
				languageName = obj.optString("languageName", null);
				languageISO = obj.optString("languageISO", null);
				mediaType = obj.optString("mediaType", null);
				hasNTScripture = obj.getBoolean("hasNTScripture");
				hasOTScripture = obj.getBoolean("hasOTScripture");
				hasNTAudio = obj.getBoolean("hasNTAudio");
				hasOTAudio = obj.getBoolean("hasOTAudio");
				isDownloaded = obj.getBoolean("isDownloaded");
				isRightToLeft = obj.getBoolean("isRightToLeft");
	    		
			}
	    	catch (JSONException e) 
			{
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * With no book_id returns damId itself. Otherwise a lookup result shorter than damId is padded
     * with damId's tail from the same index: a seven-character result against a ten-character
     * damId gains damId's last three characters. Needs damId and the lookup result to be non-null.
     */
    public String getAdjustedDamId(Context context, String book_id)
	{
		String adjusted_dam_id = damId;
		if (book_id != null)
		{
			adjusted_dam_id = LB_DBStore.getDamIdFromBookId(context, damId, book_id);
			if (adjusted_dam_id.length() < damId.length())
				adjusted_dam_id += damId.substring(adjusted_dam_id.length());
		}
		
		return adjusted_dam_id;
	}
    
	/**
	 * Appends a space and mediaType only when either audio flag is set; a text-only volume shows
	 * volumeName alone.
	 */
	public String getDisplayName(Context context)
	{
		String displayName = "";

		displayName = volumeName;
		
		if (hasOTAudio || hasNTAudio)
			displayName += " " + mediaType;
		return displayName;
	}
	
	/**
	 * The six flags are always written, so the string constructor finds each of them when reading
	 * this output back.
	 */
	public String toJSONString()
	{
		JSONObject obj = new JSONObject();
		
		try 
		{
			obj.put("versionCode", versionCode);
			obj.put("volumeName", volumeName);
			obj.put("versionName", versionName);
			obj.put("damId", damId);
			obj.put("languageName", languageName);
			obj.put("languageISO", languageISO);
			obj.put("mediaType", mediaType);
			obj.put("hasNTScripture", hasNTScripture);
			obj.put("hasOTScripture", hasOTScripture);
			obj.put("hasNTAudio", hasNTAudio);
			obj.put("hasOTAudio", hasOTAudio);
			obj.put("isDownloaded", isDownloaded);
			obj.put("isRightToLeft", isRightToLeft);
			
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return obj.toString();
	}
	
	/**
	 * Debug text only; volumeName, isDownloaded and isRightToLeft are not included.
	 */
	public String toString()
	{
		return "DAM ID: " + damId + ", VC: " + versionCode + ", VN: " + versionName + ", OTS: " + hasOTScripture + ", OTA: " + hasOTAudio + ", Media Type: " + mediaType + ", NTS: " + hasNTScripture + ", NTA: " + hasNTAudio + ", LN: " + languageName + ", ISO: " + languageISO;
	}
}
