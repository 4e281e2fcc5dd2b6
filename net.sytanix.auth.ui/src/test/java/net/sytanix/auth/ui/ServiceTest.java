/*
 * Checks the order of service events on a failed attempt, and the dotted-path lookup of
 * JsonHandler.
 */
package net.sytanix.auth.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lablicate.dongle.marx.ui.provider.MarxDongleAuthenticationProvider;

import java.util.ArrayList;
import java.util.List;

import net.sytanix.auth.Activator;
import net.sytanix.auth.net.JsonHandler;

import org.junit.jupiter.api.Test;

public class ServiceTest extends Equinox {

	@Test
	public void failedAttemptFiresExecutingThenNoUser() {

		List<String> events = new ArrayList<>();
		Activator.getAuthenticationService().addChangeListener(event -> events.add(event.getPropertyName() + " " + event.getNewValue()));
		// The attempt signs nobody in, so the events are "executing true" and then "currentUser
		// null".
		Activator.getAuthenticationService().performAuthentication(new MarxDongleAuthenticationProvider());
		assertEquals(List.of("executing true", "currentUser null"), events);
		assertNull(Activator.getAuthenticationService().getCurrentUser());
	}

	@Test
	public void jsonHandlerFollowsTheDottedPath() {

		assertEquals("https://x", JsonHandler.getByKey("{\"data\":{\"url\":\"https://x\"}}", "data.url").getAsString());
		// A missing key gives null, and so does a non-object on the path: "text" has no url.
		assertNull(JsonHandler.getByKey("{\"data\":{}}", "data.url"));
		assertNull(JsonHandler.getByKey("{\"data\":\"text\"}", "data.url"));
	}
}
