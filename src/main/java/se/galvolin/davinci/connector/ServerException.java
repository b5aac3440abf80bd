/*
 * Exception for an error reported by the server, holding its raw message, an exception string, a
 * description and the request that failed. getServerMessage maps the raw message to a
 * ServerResponse constant on first use and keeps it, and RequestExecutor checks that value against
 * a callback's response filter to decide who handles the error.
 */
package se.galvolin.davinci.connector;

public class ServerException extends Exception
{
	private static final long serialVersionUID = 1L;
	private String message;
	private String exception;
	private String description;
	private DomainRequest<?> request;
	private ServerResponse serverMessageDecoded;
	
	@Override
	public String getMessage()
	{
		// Adds the request class name and URI, giving text like "wrong user -> <request class>
		// URI: <uri>".
		return message + " -> " + request.getClass().getName() + " URI: " + request.getUri();
	}

	public String getException()
	{
		return exception;
	}

	public void setRequest(DomainRequest<?> request)
	{
		this.request = request;
	}

	public DomainRequest<?> getRequest()
	{
		return request;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public ServerResponse getServerMessage()
	{
		// Decoded on first call and cached for later calls.
		if(this.serverMessageDecoded == null)
			this.serverMessageDecoded = ServerResponse.getFromMessage(message);
		return serverMessageDecoded;
	}
	
	/**
	 * This enum defines server known exceptions.
	 *
	 */
	public enum ServerResponse
	{
		//General responses
		WRONG_PASSWORD("wrong password"),
		UNKOWN_USERNAME("unknown username"),
		USER_ALREADY_EXIST("user already exists"),
		FORCE_UPGRADE("force upgrade"),
		INTERNAL_ERROR("internal error"),
		/**
		 * Matching is on exact text, so this one needs the underscores exactly as written.
		 */
		USER_NOT_FOUND("user_not_found"),
		WRONG_USER("wrong user"),
		ENTITY_NOT_FOUND("entity not found"),
		//Unknown or unset
		UNKOWN("");
		
		private String							serverMessage;

		private ServerResponse(String message)
		{
			this.serverMessage = message;
		}

		public String getServerMessage()
		{
			return serverMessage;
		}
		
		/**
		 * Exact, case-sensitive match over all constants in declaration order; a null or unmatched
		 * message gives UNKOWN.
		 */
		public static ServerResponse getFromMessage(String message)
		{
			ServerResponse[] values = values();
			
			for(ServerResponse value : values) {
				if(value.getServerMessage().equals(message))
					return value;
			}
			
			return ServerResponse.UNKOWN;
		}
	}
}
