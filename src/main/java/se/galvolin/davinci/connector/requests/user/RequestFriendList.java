/*
 * Fetches the user's friend list from user/listFriends as a cacheable request.
 */
package se.galvolin.davinci.connector.requests.user;

import se.galvolin.davinci.connector.CacheableDomainRequest;
import se.galvolin.davinci.connector.domains.FriendList;

public class RequestFriendList extends CacheableDomainRequest<FriendList> {

	public RequestFriendList() {
		super(FriendList.class, "user/listFriends");
	}

	/**
	 * Takes no parameters, so there is no distinguishing id.
	 */
	@Override
	public Object getCacheId() {
		return null;
	}
}
