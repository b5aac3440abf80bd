package se.galvolin.davinci.connector;

/**
 * Gives the answer to use when the server answers null.
 */
public interface NullFallback<T extends Domain> {
	T nullFallback(DomainRequest<T> request);
}
