/*
 * Describes a service and its scanners, read from JSON and written back to JSON by toString. The
 * JSON constructor reads Name, HWKeys and a Scanners array, builds each scanner through the
 * overridable createScannerInfo, then removes null entries and renumbers INDEX by position. A
 * JSONException at the top level is swallowed, leaving fields as far as parsing got. Subclasses
 * can override createScannerInfo to build scanners differently.
 */
package ru.jalnenor;

import melvavik.annotations.JSONField;
import melvavik.json.JSONArray;
import melvavik.json.JSONException;
import melvavik.json.JSONObject;

public abstract class ServiceConfig
	{
	
	public static class ScannerInfo
		{
		
		@JSONField(name = "Name")
		public String NAME;
		
		@JSONField(name = "Autoscan")
		public boolean ALLOW_AUTOSCAN;

		@JSONField(name = "Description")
		public String DESCRIPTION;

		@JSONField(name = "Index")
		public int INDEX;

		@JSONField(name = "AllowPower")
		public boolean ALLOW_POWER;

		@JSONField(name = "OwnKey")
		public boolean ALLOW_OWN_KEY;

		@JSONField(name = "Power")
		public boolean POWER;
		
		@JSONField(name="SendSMS")
		public boolean SEND_SMS = false;
		
		@JSONField(name="SendGCM")
		public boolean SEND_GCM = false;
		
		
		@Override
		public String toString()
			{
			// May be null when the scanner's JSON had no Name.
			return NAME;
			}
		}
	
	private static final String SCANNERS_NAME = "Scanners";

	public boolean HAS_HW_KEYS;
	public String SERVICE_NAME;

	/**
	 * Starts empty so toString works, and stays empty if parsing fails before the compacted array
	 * is assigned.
	 */
	public ScannerInfo[] SCANNERS = new ScannerInfo[0];
	
	
	public ServiceConfig()
		{
		}

	
	public ServiceConfig(String json)
		{
		try
			{
			JSONObject o = new JSONObject(json);
			if (o.has("Name"))
				SERVICE_NAME = o.getString("Name");
			if (o.has("HWKeys"))
				HAS_HW_KEYS = o.getBoolean("HWKeys");
			if (o.has(SCANNERS_NAME))
				{
				JSONArray array = o.getJSONArray(SCANNERS_NAME);
				ScannerInfo[] temp = new ScannerInfo[array.length()];
				for (int i = 0; i < array.length(); i += 1)
					{
					// A non-object element throws and aborts the whole parse through the outer
					// catch, leaving SCANNERS empty.
					ScannerInfo info = createScannerInfo(array.getJSONObject(i));
					temp[i] = info;
					}
				// Drop scanners that failed to parse
				int c = 0;
				for (ScannerInfo s: temp)
					if (s != null)
						c += 1;
				SCANNERS = new ScannerInfo[c];
				c = 0;
				for (int i = 0; i < temp.length; i += 1)
					if (temp[i] != null)
						{
						SCANNERS[c] = temp[i];
						SCANNERS[c].INDEX = c++;
						}
				}
			}
		catch (JSONException e)
			{
			}
		}
	

	protected ScannerInfo createScannerInfo(JSONObject o)
		{
		ScannerInfo i = new ScannerInfo();
		try
			{
			if (o.has("Name"))
				i.NAME = o.getString("Name");
			if (o.has("Description"))
				i.DESCRIPTION = o.getString("Description");
			if (o.has("AllowPower"))
				i.ALLOW_POWER = o.getBoolean("AllowPower");
			if (o.has("Autoscan"))
				i.ALLOW_AUTOSCAN = o.getBoolean("Autoscan");
			if (o.has("OwnKey"))
				i.ALLOW_OWN_KEY = o.getBoolean("OwnKey");
			if (o.has("Power"))
				i.POWER = o.getBoolean("Power");
			if (o.has("SendSMS"))
				i.SEND_SMS = o.getBoolean("SendSMS");
			if (o.has("SendGCM"))
				i.SEND_GCM = o.getBoolean("SendGCM");
			}
		catch (JSONException e)
			{
			// A key with a value of the wrong type makes the whole scanner null, and the
			// constructor then drops it.
			i = null;
			}
		return i;
		}

	@Override
	public String toString()
		{
		JSONObject o = new JSONObject();
		try
			{
			o.put("Name", SERVICE_NAME);
			o.put("HWKeys", HAS_HW_KEYS);
			JSONArray array = new JSONArray();
			// INDEX is not written, so a reload renumbers scanners by their order in the array.
			for (ScannerInfo info : SCANNERS)
				{
				JSONObject infoO = new JSONObject();
				infoO.put("Name", info.NAME);
				infoO.put("Description", info.DESCRIPTION);
				infoO.put("AllowPower", info.ALLOW_POWER);
				infoO.put("Autoscan", info.ALLOW_AUTOSCAN);
				infoO.put("OwnKey", info.ALLOW_OWN_KEY);
				infoO.put("Power", info.POWER);
				infoO.put("SendGCM", info.SEND_GCM);
				infoO.put("SendSMS", info.SEND_SMS);
				array.put(infoO);
				}
			o.put(SCANNERS_NAME, array);
			}
		catch (JSONException e)
			{
			}
		// If a put throws, whatever was added before the failure is returned.
		return o.toString();
		}

	}
