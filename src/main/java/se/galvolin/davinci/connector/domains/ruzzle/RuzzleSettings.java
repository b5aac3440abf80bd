/*
 * Ruzzle settings; adds nothing to the shared Settings class.
 */
package se.galvolin.davinci.connector.domains.ruzzle;

import se.galvolin.davinci.connector.domains.Settings;

public class RuzzleSettings extends Settings {
}
