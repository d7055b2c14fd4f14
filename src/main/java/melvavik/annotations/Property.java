package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation field to load it as a string.<br>
 * The field annotated is set to a PropertyTransformer value of his type, or use a set method to interpret the value.
 */
@Target(value={ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Property {

	// Key read from the properties file; when it is absent, defaultValue is used instead.
	String key();

	boolean optional() default false;

	String defaultValue() default "";

	// Name of a method taking one String that receives the raw value instead of the field being
	// set directly.
	String set() default "";
}
