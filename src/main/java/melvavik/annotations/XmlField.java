package melvavik.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation field to load it as a Xml field.
 */
@Target(value={ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlField {
	
	// Empty defaults mean no property or node name is given.
	String propertyName() default "";
	
	String nodeName() default "";

	String set() default "";
	
	// Flag asking for the field to be loaded before the others.
	public boolean loadFirst() default false;
}
