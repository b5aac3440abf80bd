package se.galvolin.davinci.connector.domains.ruzzle;

import java.io.Serializable;

import se.galvolin.davinci.connector.Domain;

/**
 * The board of a Ruzzle round; the client reads none of its fields.
 */
public class BoardDomain extends Domain implements Serializable {

	private static final long serialVersionUID = 1L;
}
