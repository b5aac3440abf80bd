package se.galvolin.davinci.connector.domains;

import se.galvolin.davinci.connector.Domain;

/**
 * The answer of RequestReadUsers; the client reads none of its fields.
 */
public class Users extends Domain {
}
