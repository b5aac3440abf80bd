package se.galvolin.davinci.connector.domains;

/**
 * A plain game used as request payload.
 */
public class WeakGame extends Game {
}
