/*
 * Reads several users at once from "user/readUsers". The Long ids are turned into decimal strings,
 * so 42 becomes "42". A fallback is attached that yields an empty Users.
 */
package se.galvolin.davinci.connector.requests.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.NullFallback;
import se.galvolin.davinci.connector.domains.Users;

public class RequestReadUsers extends DomainRequest<Users>
{
	/**
	 * One static instance is shared by every request; it ignores the request and returns a new,
	 * empty Users.
	 */
	private static NullFallback<Users> nullFallback = new NullFallback<Users>() {
		@Override
		public Users nullFallback(DomainRequest<Users> request) {
			return new Users();
		}
	};

	private List<String> userIds = new ArrayList<String>();

	public RequestReadUsers(List<Long> ids)
	{
		super(Users.class, "user/readUsers");
		// Each Long is unboxed here, so a null element throws a NullPointerException.
		for (long id : ids)
		{
			userIds.add(Long.toString(id));
		}
		this.setNullFallback(nullFallback);
	}


	public RequestReadUsers(Long... ids)
	{
		// Arrays.asList wraps the varargs array, and the list constructor then copies each id into
		// userIds.
		this(Arrays.asList(ids));
	}

	public List<String> getUserIds()
	{
		return userIds;
	}

	public void setUserIds(List<String> userIds)
	{
		this.userIds = userIds;
	}
}
