package se.galvolin.davinci.connector.domains;

/**
 * A server notification of the settings; the client reads none of its fields.
 */
public class Notification {
}
