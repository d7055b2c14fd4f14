package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a linked database object.
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DBLinkedObject {

	/**
	 * Join fields.
	 *
	 * @return joinFields
	 */
	String joinFields();

	/**
	 * Key fields.
	 *
	 * @return keyFields
	 */
	 String keyFields();

	/**
	 * Query.
	 *
	 * @return query
	 */
	 String query() default "";

	/**
	 * Order.
	 *
	 * @return order
	 */
	 int order() default 0;

	/**
	 * Read only.
	 *
	 * @return the boolean
	 */
	boolean readonly() default false;
}
