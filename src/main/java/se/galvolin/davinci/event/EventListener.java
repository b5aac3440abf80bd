package se.galvolin.davinci.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public one-parameter method as a listener of that parameter's event class, for
 * EventHandler.registerListeners.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventListener {
	/** 0 is the handler's default executor; other ids must be registered first. */
	int executorId() default 0;
}
