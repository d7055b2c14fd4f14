/*
 * Builds an Android view tree by reflection from a nested ValueMap description and later reads the
 * user's input back out. buildViewFromXML instantiates the @Type class, gives it a sequential id
 * and records it in the caller's NAMED map under its @Name. It then applies plain keys as method
 * calls through setValue and findSetMethod, applies @Layout keys to LayoutParams from getLP, fills
 * AdapterViews from @AdapterData and recurses into @Content. getValues walks the same NAMED map to
 * collect each recognised widget's state.
 */
package ru.jalnenor.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;

import ru.jalnenor.ACodeLogger;

public class ViewUtil {

	// ids are handed out sequentially and restart for every top-level build
	private static int nextID = 100;
	public static final String VIEW_TYPE="@Type";
	public static final String VIEW_NAME="@Name";
	public static final String ADAPTER_DATA="@AdapterData";
	public static final String VIEW_CONTENT="@Content";
	public static final String VIEW_LAYOUT="@Layout";
	
	private ViewUtil() {

	}

	public static View buildViewFromXML(Context context,ValueMap xml, ViewGroup parent,Map<String, View> NAMED) {

		if (parent == null)
			nextID = 100;

		View result = null;
		String className = xml.getString(VIEW_TYPE);
		if (className != null)
			try {
				// "Button" becomes "android.widget.Button"; a dotted name is loaded as written.
				String cName = className.contains(".") ? className : "android.widget." + className;
				@SuppressWarnings("unchecked")
				Class<View> vClass = (Class<View>) Class.forName(cName);
				if (!View.class.isAssignableFrom(vClass))
					return null;
				Constructor<?> ctor = vClass.getConstructor(Context.class);
				result = (View) ctor.newInstance(context);
			} catch (Exception e) {
				ACodeLogger.getInstance().log("Ошибка создания " + className + ":" + e.getMessage(), "E", false);
				return null;
			}

		// The id and the NAMED entry are set before setValue, so a view's own properties may
		// already refer to it by "@name".
		result.setId(nextID++);
		String name=xml.getString(VIEW_NAME);
		if(name!=null) NAMED.put(name, result);
		
		setValue(result, xml,NAMED);
		// True for any non-null parent; e.g. a LinearLayout parent yields
		// LinearLayout.LayoutParams, whose fields the @Layout keys then set.
		if(parent instanceof ViewGroup){
			ViewGroup.LayoutParams lp=getLP((parent.getClass())); 
			setProps(lp, xml.getValueMap(VIEW_LAYOUT),NAMED);
			parent.addView(result,lp);
		}
		
		if(result instanceof AdapterView<?>){
			ValueArray<String> data= xml.getArray(ADAPTER_DATA, null);
			setAdapter(context, (AdapterView<Adapter>)result, data);
		}
			
		
		// Children follow in list order, so a "@name" reference reaches ancestors and earlier
		// siblings but not later ones.
		if(result instanceof ViewGroup){
			ValueArray<ValueMap>content=xml.getArray(VIEW_CONTENT, null);
			if (content!=null){
				for(ValueMap child:content) buildViewFromXML(context, child, (ViewGroup)result,NAMED);
			 return result;}
		}
		
		
		return result;

	}

	/**
	 * Writes fields directly, finding each key as a field name from the runtime class upward; a
	 * key matching no field is skipped without notice.
	 */
	private static void setProps(Object v, ValueMap xml, Map<String, View> NAMED) {
		if (xml == null)return;
		for (String key : xml.keySet()) {
			Class<?> c = v.getClass();
			while (c != Object.class) {
				try {

					Field f = c.getDeclaredField(key);
					f.setAccessible(true);
					try {
						f.set(v, TransformFactory.getTransformer(f).transform(xml.toString(key), f, null));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
				}

			}

		}
	}

	private static void setValue(Object v, ValueMap xml, Map<String, View> NAMED) {
		if (xml == null)
			return;
		for (String key : xml.keySet()) {
			if (key.startsWith("@"))
				continue;

			Method m = findSetMethod(v, key, xml);
			if (m != null) {
				try {
					String value = xml.toString(key);
					Class<?> paramType = m.getParameterTypes()[0];
					if(CharSequence.class.isAssignableFrom(paramType)) m.invoke(v, value);
					else {
						// "@name" refers to another view built earlier
						if (value.startsWith("@")){
							
							View view=NAMED.get(value.substring(1));
							if(view!=null){
								if (paramType==int.class) m.invoke(v, view.getId());
								else if (View.class.isAssignableFrom(paramType)) m.invoke(v, view);
							}
						}else{
							
							PropertyTransformer<?> transformer = TransformFactory.getTransformer(paramType);
							if (transformer == null)
								throw new Exception("No transformer for " + paramType.getName());
							m.invoke(v, transformer.transform(value, null, null));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					ACodeLogger.getInstance().log("Ошибка обработки View: " + e.getMessage());
				}
			}
		}

	}

	private static Method findSetMethod(Object o, String name, ValueMap xml) {
		Class<?> c = o.getClass();
		while (c != Object.class) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name))
					continue;
				if (m.getParameterTypes().length != 1)
					continue;

				Class<?> p = m.getParameterTypes()[0];
				if ((xml.isString(name) && CharSequence.class.isAssignableFrom(p))
						|| (p==int.class || View.class.isAssignableFrom(p))&&xml.isString(name)&&xml.getString(name).startsWith("@")
						|| (xml.isDecimal(name) && (p == int.class || p == long.class || p == float.class))
						|| (p == xml.getType(name)))
					return m;
			}
			c = c.getSuperclass();
		}
		return null;
	}


	/**
	 * Tries the nested "$LayoutParams" class of the group and then of each superclass, so a
	 * subclass without its own uses its parent's; plain ViewGroup.LayoutParams is the last resort,
	 * and both sizes start as WRAP_CONTENT.
	 */
	private static ViewGroup.LayoutParams getLP(Class<?> group) {
		Class<?> c=group;
		while(c!=ViewGroup.class){
			try {
				Class<?> lpClass=Class.forName(c.getName()+"$LayoutParams");
				return (ViewGroup.LayoutParams)lpClass.getConstructor(int.class,int.class).newInstance(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			} catch (Exception e) {
				e.printStackTrace();
				c=c.getSuperclass();
			}
		}
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Keeps one entry per named view by its first matching type, so a SeekBar reports progress and
	 * a CheckBox its checked state; layouts and other types are left out.
	 */
	public static ValueMap getValues(Map<String, View> NAMED) {

		ValueMap result=new ValueMap();
		for (Map.Entry<String, View>e:NAMED.entrySet()){
			View v=e.getValue();
			if(v instanceof ProgressBar) result.put(e.getKey(), ((ProgressBar)v).getProgress());
			else if(v instanceof CompoundButton) result.put(e.getKey(), ((CompoundButton)v).isChecked());
			else if(v instanceof AdapterView<?>) result.put(e.getKey(), ((AdapterView<?>)v).getSelectedItemPosition());
			else if(v instanceof EditText) result.put(e.getKey(), ((EditText)v).getText().toString());
			else if(v instanceof TimePicker){
				TimePicker t=(TimePicker) v;
				// Starts from the current moment, so only hour and minute come from the picker;
				// the date and seconds stay as now.
				Calendar c=Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY,t.getCurrentHour());
				c.set(Calendar.MINUTE, t.getCurrentMinute());
				result.put(e.getKey(), c);
			}
			else if(v instanceof DatePicker){
				DatePicker t=(DatePicker) v;
				Calendar c=Calendar.getInstance();
				c.set(Calendar.YEAR,t.getYear());
				// DatePicker and Calendar both count months from zero, so no shift is needed.
				c.set(Calendar.MONTH, t.getMonth());
				c.set(Calendar.DATE, t.getDayOfMonth());
				result.put(e.getKey(), c);
			}
		}
		
		return result;
	}

	private static void setAdapter(Context context, AdapterView<Adapter> view, ValueArray<String> data) {
		if (data != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, data);
			view.setAdapter(adapter);
		}
	}
}
