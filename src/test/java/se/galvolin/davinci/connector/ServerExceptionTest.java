/*
 * Checks how server error messages map to ServerResponse values, and how an error body is read
 * into a ServerException through the connector's mapper.
 */
package se.galvolin.davinci.connector;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.Platform;
import se.galvolin.davinci.connector.ServerException.ServerResponse;
import se.galvolin.davinci.connector.requests.RequestReadSettings;

public class ServerExceptionTest {

	@Test
	public void serverMessagesMatchExactly() {
		// Only the exact text matches: a different case, or a space instead of an underscore,
		// gives UNKOWN, as does null.
		assertEquals(ServerResponse.WRONG_PASSWORD, ServerResponse.getFromMessage("wrong password"));
		assertEquals(ServerResponse.USER_NOT_FOUND, ServerResponse.getFromMessage("user_not_found"));
		assertEquals(ServerResponse.UNKOWN, ServerResponse.getFromMessage("Wrong password"));
		assertEquals(ServerResponse.UNKOWN, ServerResponse.getFromMessage("user not found"));
		assertEquals(ServerResponse.UNKOWN, ServerResponse.getFromMessage(null));
	}

	@Test
	public void errorBodyIsReadIntoTheException() throws Exception {
		Session session = new Session(0, Application.QUIZCROSS, null, Platform.TEST, "1", "en", false);
		APIConnector connector = new APIConnector("http://localhost/api/", Application.QUIZCROSS, session, "test", null);
		ServerException e = connector.getMapper().readValue("{\"message\":\"force upgrade\",\"exception\":\"E\",\"description\":\"d\"}", ServerException.class);
		e.setRequest(new RequestReadSettings("key"));
		assertEquals(ServerResponse.FORCE_UPGRADE, e.getServerMessage());
		// The message joins the server text, the request class name and the request URI.
		assertEquals("force upgrade -> " + RequestReadSettings.class.getName() + " URI: game/common/readSettings", e.getMessage());
		assertEquals("E", e.getException());
	}
}
