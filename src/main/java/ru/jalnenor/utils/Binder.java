package ru.jalnenor.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import melvavik.configurations.TransformFactory;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Позволяет для заданного класса создать объект 
 * для связывания полей класса с элементами отображения
 */
public class Binder {
	/**
	 * Аннотации для поля показывают какой идентификатор вьюшки связать с этим полем
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface BindTo {
		/**
		 * Регистрирует слушателей результатов активности
		 */
		public interface ActivityResultHandler {
			/**
			 * Implementations keep the listener for a request key so a later activity result can
			 * be passed back with that key.
			 */
			public void registerResultListener(int requestKey,
					ActivityResultListener listener);
		}

		public interface ActivityResultListener {
			public void onResut(int requestKey, Intent result);
		}

		/**
		 * Тип связанных данных
		 */
		public enum DataType {
			/**
			 * Отображать значение поля как есть
			 */
			asis,
			/**
			 * Отображать строку из ресурса по значению поля как id
			 */
			string,
			/**
			 * Отображать рисунок из ресурса по значению поля как id
			 */
			drawable
		};

		/**
		 * Массив идентификатор виев к которым нужно привязать поле
		 */
		public int[] viewId();

		/**
		 * тип данных поля
		 */
		public DataType dataType() default DataType.asis;

		/**
		 * Позволяет использовать методы для значения. В этом поле указывается
		 * имя метода который получит id вьюшки и вернет объект вывода
		 */
		public String get() default "";

		/**
		 * Имя метода, принимающего строку, который вызывается для установки
		 * значения вместо прямой записи в поле
		 */
		public String set() default "";

		/**
		 * Если true, поле только отображается и слушатели изменений не подключаются
		 */
		public boolean readOnly() default false;

		/**
		 * Имя метода который будет вызван после нажатия на виджет
		 */
		public String onClick() default "";
	}

	/**
	 * Класс является внутренним, и нужен для хранения служебной информации для
	 * связки с отдельным полем. Содержит ссылку на поле, информация
	 * аннотированная BindTo, ссылки на виджеты и методы
	 */
	private class FieldWrapper {
		/**
		 * Getter and setter are looked up on the declaring class and its superclasses; a getter
		 * must take an int, a setter a String, otherwise the name is ignored and the field is used
		 * directly.
		 */
		public FieldWrapper(Field f, Class<?> clazz) {
			_field = f;
			// Needed so private fields of the model can be read and written by reflection.
			_field.setAccessible(true);
			_bindInfo = f.getAnnotation(BindTo.class);
			if (!_bindInfo.get().isEmpty()) {
				_get = findMethod(clazz, _bindInfo.get(), false);
				if (_get != null)
					_get.setAccessible(true);
			}
			if (!_bindInfo.set().isEmpty()) {
				_set = findMethod(clazz, _bindInfo.set(), true);
				if (_set != null)
					_set.setAccessible(true);
			}
		}

		/** виджеты  */
		private Collection<View> _views = new HashSet<View>();
		/** поле */
		private final Field _field;
		/** Методы */
		private Method _get;
		private Method _set;
		/** Информация о связи  */
		private BindTo _bindInfo;

		/**
		 * Получает данные для виджета во вьюшке идентифицированной id
		 */
		public Object getValue(Object object, View v) {
			Object g;
			try {
				if (_get == null) {
					g = _field.get(object);
				} else {
					// A custom getter receives the view id, or 0 when no view is given, so one
					// method can serve several views.
					g = _get.invoke(object, v != null ? v.getId() : 0);
				}
			} catch (IllegalAccessException e) {
				// Reflection failures turn into a null value, which the view branches show as
				// empty text, no image or zero progress.
				g = null;
			} catch (InvocationTargetException e) {
				g = null;
			}
			return g;
		}

		/**
		 * Вызывается по событию изменения, обязана вызвать по
		 * возможности соответствующий метод при его наличии
		 */
		public void setValue(Object object, Object value) {
			try {
				// A null value always bypasses the setter and goes straight into the field; for a
				// primitive field that write fails and is ignored.
				if (value != null && _set != null) {
					if (_set != null) {
						// Only the string form of the value reaches the setter, so a boolean or
						// progress arrives as text.
						_set.invoke(object, value.toString());
					}
				} else {
					_field.set(object, value);
				}
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}

		/**
		 * Устанавливает содержимое для вью
		 */
		public void setViewValue(Object object, View v) {
			Object value = getValue(object, v);
			if (v instanceof CompoundButton) {
				CompoundButton cb = ((CompoundButton) v);
				if (value instanceof Boolean)
					cb.setChecked(((Boolean) value));
				else 
					if (!setTextValue(cb, value, _bindInfo.dataType()))
						if (value instanceof CharSequence)
							cb.setText(((CharSequence) value));
						else if (value != null)
							cb.setText(value.toString());
						else
							cb.setText(null);
			} else if (v instanceof TextView) {
				TextView tv = ((TextView) v);
				/*** Если есть тэг, то он обязательно типа ТекстВотчер */
				TextWatcher watcher = (TextWatcher) v.getTag();
				if (watcher != null)
					tv.removeTextChangedListener(watcher);
				if (!setTextValue(tv, value, _bindInfo.dataType()))
					if (value instanceof CharSequence)
						tv.setText(((CharSequence) value));
					else if (value != null)
						tv.setText(value.toString());
					else
						tv.setText(null);
			} else if (v instanceof ImageView) {
				ImageView iv = ((ImageView) v);
				if (value instanceof Bitmap) {
					iv.setImageBitmap(((Bitmap) value));
				} else if (value instanceof Drawable) {
					iv.setImageDrawable(((Drawable) value));
				} else if (value instanceof Number) {
					// A number is treated as a drawable resource id.
					iv.setImageResource(((Number) value).intValue());
				} else {
					iv.setImageBitmap(null);
				}
			} else if (v instanceof ProgressBar) {
				ProgressBar progressBar = (ProgressBar) v;
				if (value != null) {
					// A non-null value that is not a Number makes this cast throw.
					progressBar.setProgress(((Number) value).intValue());
				} else {
					progressBar.setProgress(0);
				}
			}
		}

		/**
		 * Вью добавлено в биндер и его свойства требуется "актуализировать"
		 * подключаем слушателей событий
		 */
		public void bind(final Object object, View v) {
			// The same view is bound at most once per binding pass, which keeps listeners from
			// stacking up.
			if (_views.contains(v))
				return;
			_views.add(v);
			setViewValue(object, v);
			if (!_bindInfo.readOnly()) {
				// A click method takes priority: when it is set, no change listener is attached to
				// the view.
				if (!_bindInfo.onClick().isEmpty()) {
					final Method m = findMethod(object.getClass(), _bindInfo
							.onClick(), View.class);
					if (m != null) {
						m.setAccessible(true);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									m.invoke(object, v);
								} catch (Exception e) {
								}
							}
						});
					}
				} else if (v instanceof CompoundButton) {
					// Check state is written back only into Boolean or boolean fields.
					if (_field.getType() == Boolean.class
							|| _field.getType() == boolean.class)
						((CompoundButton) v)
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										setValue(object, isChecked);
									}
								});
				} else if (v instanceof SeekBar) {
					((SeekBar) v)
							.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(SeekBar seekBar,
										int progress, boolean fromUser) {
									// Every progress change, including programmatic ones, is
									// written to the field.
									setValue(object, progress);
								}
							});
				} else if (v instanceof EditText) {
					TextWatcher w = new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							// Text fields get the raw string; other field types are converted from
							// the text first.
							if (CharSequence.class.isAssignableFrom(_field
									.getType()))
								setValue(object, s.toString());
							else {
								setValue(object, TransformFactory
										.getTransformer(_field.getType())
										.transform(s.toString(), _field, null));
							}
						}
					};
					// The tag holds the watcher so setViewValue can detach it during later
					// updates.
					v.setTag(w);
					((EditText) v).addTextChangedListener(w);
				}
			}
		}

		private boolean setTextValue(TextView tv, Object value, BindTo.DataType type) {
			boolean handled = false;
			// Only numbers are handled here; for string and drawable types the number is a
			// resource id, and anything else falls back to the caller.
			if (value != null && value instanceof Number) {
				switch (type) {
				case asis:
					tv.setText(value.toString());
					handled = true;
					break;
				case string:
					tv.setText(((Number) value).intValue());
					handled = true;
					break;
				case drawable:
					// The drawable is placed on the left of the text.
					tv.setCompoundDrawablesWithIntrinsicBounds(((Number) value)
							.intValue(), 0, 0, 0);
					handled = true;
					break;
				default:
				}
			}
			return handled;
		}
	}

	/**
	 * Кэш биндеров для классов
	 */
	private static Map<Class<?>, Binder> _binders = new HashMap<Class<?>, Binder>();

	/**
	 * Находит метод молчаливо
	 */
	private static Method findMethod(Class<?> clazz, String name,
			boolean isSetter) {
		Method method = null;
		// Walks up to, but not including, Object; returns null if no class in the chain declares
		// the method.
		while ((clazz != Object.class)) {
			try {
				if (isSetter) {
					method = clazz.getDeclaredMethod(name, String.class);
				} else {
					method = clazz.getDeclaredMethod(name, int.class);
				}
				break; // победили
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}
		return method;
	}

	/**
	 * Находит метод молчаливо
	 */
	private static Method findMethod(Class<?> clazz, String name,
			Class<?>... params) {
		Method method = null;
		while ((clazz != Object.class)) {
			try {
				method = clazz.getDeclaredMethod(name, params);
				break; // победили
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}
		return method;
	}

	/**
	 * Возвращает биндер для класса
	 */
	public static Binder getBinder(Class<?> clazz) {
		// The cache is a plain HashMap with no locking, so it is meant to be used from one thread.
		Binder b = _binders.get(clazz);
		if (b == null) {
			b = new Binder(clazz);
			_binders.put(clazz, b);
		}
		return b;
	}

	/** список полей для связи */
	private List<FieldWrapper> _wrappers = new ArrayList<FieldWrapper>();

	/** список объектов с которыми была произведена связка, защита от повторного
	 * использования *
	 */
	private Set<Object> _binded = new HashSet<Object>();

	/**
	 * Fields of the class come first, then those of each superclass, so their views are bound in
	 * that order.
	 */
	private Binder(Class<?> model) {
		while (model != Object.class) {
			buildWrappers(model);
			model = model.getSuperclass();
		}
	}

	/**
	 * Строит обвязку по указанному классу
	 */
	private void buildWrappers(Class<?> clazz) {
		for (Field f : clazz.getDeclaredFields()) {
			if (f.isAnnotationPresent(BindTo.class)) {
				FieldWrapper fw = new FieldWrapper(f, clazz);
				_wrappers.add(fw);
			}
		}
	}

	private void internalBind(Object object, View v) {
		// Если мы уже связали или такой является пустым, то не делаем связку
		if (object == null || _binded.contains(object))
			return;
		_binded.add(object);
		for (FieldWrapper w : _wrappers) {
			// Views linked in an earlier pass are forgotten so the new view tree can be bound
			// again.
			w._views.clear(); // Удаляем список вьюх слинкованых для обвязки
			// При связке выполняем поиск по списку переданному нам вьюх
			for (int id : w._bindInfo.viewId()) {
				View view = v.findViewById(id);
				if (view != null) {
					w.bind(object, view);
				}
			}
		}
	}

	/**
	 * Выполняет связывание объекта и вьюшки
	 */
	public void bindTo(Object object, View v) {
		if (object == null || v == null)
			return;
		// Clearing lets the same object be bound again on every call; within one call it is bound
		// only once.
		_binded.clear(); // сбрасываем список связанных объектов
		internalBind(object, v);
	}
}
