package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONField {

	// Key used for this field or method in the JSON data.
	String name();

	  // Optional setter and getter method names; empty means none is named.
	  String set() default "";

	  String get() default "";
}
