/*
 * A Ruzzle game that adds nothing to the shared Game fields.
 */
package se.galvolin.davinci.connector.domains.ruzzle;

import se.galvolin.davinci.connector.domains.Game;

public class RuzzleGame extends Game {
}
