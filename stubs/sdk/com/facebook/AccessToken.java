// Stand-in for Facebook SDK 3.x AccessToken.
package com.facebook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AccessToken implements Serializable {

	private static final long serialVersionUID = 1L;

	final String token;
	final Date expires;
	final List<String> permissions;

	AccessToken(String token, Date expires, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.permissions = Collections.unmodifiableList(permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions));
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime, Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		// Refresh time and source are dropped; only token, expiry and permissions are kept.
		return new AccessToken(accessToken, expirationTime, permissions);
	}
}
