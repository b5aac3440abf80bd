/*
 * Base for requests typed on User: each subclass passes its path, then fills in the User object
 * that this class creates.
 */
package se.galvolin.davinci.connector.requests.user;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.User;

public abstract class RequestUser extends DomainRequest<User> {
	public RequestUser(String path)
	{
		super(User.class, path);
	}
	
	/**
	 * The initializer runs after super(...) but before a subclass constructor body, so getUser()
	 * there is never null.
	 */
	private User user = new User();
	
	public User getUser()
	{
		return user;
	}
	
	public void setUser(User set){
		user = set;
	}
}
