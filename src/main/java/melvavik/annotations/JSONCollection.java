package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation field to load it as JSON List or Map.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONCollection {

	 /**
	  * The class of values of the list or Map.
	  *
	  * @return the class<?>
	  */
	 Class<?> elementClass();

	 /**
	  * Map key field.
	  *
	  * @return the string
	  */
	 String mapKeyField() default "";

	 /**
	  * Try load exists.
	  *
	  * @return the boolean
	  */
	 boolean tryLoadExists() default false;
}
