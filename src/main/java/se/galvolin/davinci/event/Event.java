package se.galvolin.davinci.event;

/**
 * Base of everything handed to EventHandler.callEvent. Requests are events too and are written
 * by Jackson, so this class has no bean properties.
 */
public abstract class Event {
}
