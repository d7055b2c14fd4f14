/*
 * Describes one callable endpoint and how to reach its handler. The handler is either a
 * ServiceHelper called directly, or any other object that declares invokeEx(Context, String),
 * found by reflection; parameters and results then pass as XML strings through XmlSerializer. WAIT
 * and ALLOW_FROM_WEB are coupled: turning waiting on forces web access off, and setAllowFromWeb
 * cannot turn it back on while WAIT is set.
 */
package ru.jalnenor;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

public class ServiceDescriptor
	{
	
	public static enum MethodParamType
		{
		decimal, string, bool, map, array, bytearray
		}
	
	public static class MethodParam
		{
		public final String NAME;
		public final MethodParamType TYPE;
		public final boolean OPTIONAL;
		
		public MethodParam(String name, MethodParamType type, boolean isOptional)
			{
			NAME = name;
			TYPE = type;
			OPTIONAL = isOptional;
			}
		}
	
	public String ENDPOINT;
	public boolean ALLOW_FROM_WEB = true;
	public boolean WAIT;
	
	private Object _invoker;
	private Method _invokeEx;
	
	private List<MethodParam> _params = new ArrayList<MethodParam>();
	
	
	public ServiceDescriptor(XmlPullParser xml, Object invoker)
		{
		this(
			invoker
			);
		ENDPOINT = xml.getAttributeValue(null, "name");
		}
	
	
	/**
	 * The wait flag is applied after construction, so true also turns ALLOW_FROM_WEB off.
	 */
	public ServiceDescriptor(String end, String title, String className, boolean wait)
		{
		this(end, title, className);
		setWaitForUserFinish(wait);
		}

	
	public ServiceDescriptor(Object invoker)
		{
		_invoker = invoker;
		// Foreign invokers are called through their invokeEx(Context, String) method
		if (!(_invoker instanceof ServiceHelper))
			{
			// Walks the class chain up to Object and keeps the first declared match; setAccessible
			// allows a private invokeEx. With no match, _invokeEx stays null and invoke uses the
			// ServiceHelper cast.
			for (Class<?> c = _invoker.getClass(); c != Object.class; c = c.getSuperclass())
				try
					{
					_invokeEx = c.getDeclaredMethod("invokeEx", Context.class, String.class);
					_invokeEx.setAccessible(true);
					break;
					}
				catch (NoSuchMethodException e)
					{
					}
			}
		}

	
	public ServiceDescriptor(String end, String title, ServiceHelper invoker)
		{
		this(
			invoker
			);
		ENDPOINT = end;
		}
	
	
	/** Creates the service from the helper class name */
	public ServiceDescriptor(String end, String title, String className)
		{
		// Create instance of helper
		ENDPOINT = end;
		try
			{
			_invoker = (ServiceHelper) Class.forName(className).newInstance();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}
	
	public Collection<MethodParam> params()
		{
		return _params;
		}
	
	
	public void setWaitForUserFinish(boolean val)
		{
		WAIT = val;
		if (WAIT)
			ALLOW_FROM_WEB = false;
		}
	
	
	public void setAllowFromWeb(boolean value)
		{
		if (WAIT)
			ALLOW_FROM_WEB = false;
		else
			ALLOW_FROM_WEB = value;
		}

	
	public ValueMap invoke(Context ctx, ValueMap params)
		{
		if (_invokeEx != null)
			{
			ValueMap result = new ValueMap();
			try
				{
				// Any exception from the reflective call or the XML parsing is printed, and an
				// empty or partly filled map is returned.
				String r = (String) _invokeEx.invoke(_invoker, ctx, XmlSerializer.store(params));
				XmlSerializer.load(result, r);
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			return result;
			}
		else
			return ((ServiceHelper)_invoker).invoke(ctx, params);
		}


	public boolean hasInvoker()
		{
		return _invoker != null;
		}


	public void setName(String name)
		{
		ENDPOINT = name;
		}
	
	}
