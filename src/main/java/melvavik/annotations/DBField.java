package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Interface DBField.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DBField {
	
	/**
	 * Name.
	 *
	 * @return the string
	 */
	String name();
	
	/**
	 * Set.
	 *
	 * @return the string
	 */
	String set() default "";
	
	/**
	 * Get.
	 *
	 * @return the string
	 */
	String get() default "";
	
	/**
	 * Write only.
	 *
	 * @return the boolean
	 */
	boolean writeOnly() default false;
	
	/**
	 * Read only.
	 *
	 * @return the boolean
	 */
	boolean readOnly() default false;
	
	/**
	 * Order.
	 *
	 * @return the int
	 */
	int order() default 0;
	
}
