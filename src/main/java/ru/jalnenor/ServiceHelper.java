/*
 * Base for service handlers: subclasses implement invoke over ValueMaps, and invokeEx wraps it as
 * XML string in and XML string out for callers that use reflection, as ServiceDescriptor does for
 * non-ServiceHelper invokers. The int constants are result codes stored under the Result key, and
 * the string constants are key names in request and result maps. checkParams validates one
 * parameter's presence and type.
 */
package ru.jalnenor;

import android.content.Context;

import ru.jalnenor.ServiceDescriptor.MethodParamType;
import ru.jalnenor.utils.ValueMap;
import ru.jalnenor.utils.XmlSerializer;

public abstract class ServiceHelper
	{
	public static final int E_OK = 0;
	
	public static final int E_INVALID_SERVICE = 1;
	public static final String INVOKE_SERVICE = "Service";
	
	public static final int E_INVALID_PARAMS = 2;
	public static final String INVOKE_DATA = "Data";
	public static final String INVOKE_RESULT = "Result";
	
	public static final int E_INVALID_PARAM_VALUE = 3;
	
	public static final int E_FILE_ERROR = 4;
	
	public static final int E_NETWORK_ERROR = 5;
	
	public static final int E_HARDWARE_NOT_SUPPORTED = 6; 
	
	public static final int E_BUSY = 7;

	public static final int E_AUTH_REQUIRED = 8;

	public static final int E_INTERNAL_ERROR = 9;
	
	public static final int E_INVALID_CALL = 10;
	
	public static final String WEB_KEY = "Key";
	
	public abstract ValueMap invoke(Context ctx, ValueMap params);
	
	
	/**
	 * Starts every result as success, with Service set to the simple class name of h.
	 */
	public static ValueMap prepareResult(Object h)
		{
		ValueMap result = new ValueMap();
		result.put(INVOKE_RESULT, E_OK);
		result.put(INVOKE_SERVICE, h.getClass().getSimpleName());
		return result;
		}

	public ServiceDescriptor getDescriptor()
		{
		// Returns null unless a subclass supplies its own descriptor.
		return null;
		}
	
	public String invokeEx(Context ctx, String invokeParams)
		{
		ValueMap vInvoke = new ValueMap();
		XmlSerializer.load(vInvoke, invokeParams);
		vInvoke = invoke(ctx, vInvoke);
		return XmlSerializer.store(vInvoke);
		}


	public static boolean checkParams(ValueMap params, String paramName, MethodParamType methodParamType, boolean optional)
		{
		// A missing optional parameter is accepted
		if (params.containsKey(paramName) || !optional)
			switch (methodParamType)
				{
				case string:
					return params.isString(paramName);
				case decimal:
					return params.isDecimal(paramName);
				case bool:
					return params.isBoolean(paramName);
				case map:
					return params.isValueMap(paramName);
				case array:
					return params.isArray(paramName);
				case bytearray:
					return params.isByteArray(paramName);
				default:
					return false;
				}
		else
			return true;
		}
	}
