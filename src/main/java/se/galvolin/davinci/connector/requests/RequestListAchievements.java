/*
 * Asks game/common/listAchievements for the achievement list and reads the answer into an
 * AchievementList.
 */
package se.galvolin.davinci.connector.requests;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.AchievementList;

public class RequestListAchievements extends DomainRequest<AchievementList> {

	public RequestListAchievements() {
		super(AchievementList.class, "game/common/listAchievements");
	}
}
