package melvavik.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DBTable {
	
	// Table name that the annotated type maps to.
	String name();
	
	// Both flags default to off when not given.
	boolean lazyWrite() default false;
	
	boolean safe() default false;
}
