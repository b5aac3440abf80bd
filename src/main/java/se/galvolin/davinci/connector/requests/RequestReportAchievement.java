/*
 * Sends one AchievementDomain to game/common/reportAchievement. The same class also types the
 * answer, so the reply is read back into an AchievementDomain.
 */
package se.galvolin.davinci.connector.requests;

import se.galvolin.davinci.connector.DomainRequest;
import se.galvolin.davinci.connector.domains.AchievementDomain;

/**
 * Reports a level completed locally, with its user progress.
 */
public class RequestReportAchievement extends DomainRequest<AchievementDomain> {

	private AchievementDomain achievement;

	public RequestReportAchievement(AchievementDomain achievement) {
		super(AchievementDomain.class, "game/common/reportAchievement");
		this.achievement = achievement;
	}

	public AchievementDomain getAchievement() {
		return achievement;
	}
}
