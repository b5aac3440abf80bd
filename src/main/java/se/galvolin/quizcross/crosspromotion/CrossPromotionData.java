/*
 * Mutable pair of an Application and a count of pending invites from it; the adapter shows a badge
 * and invite wording only when the count is above zero.
 */
package se.galvolin.quizcross.crosspromotion;

import se.galvolin.davinci.Application;

public class CrossPromotionData {

	private Application application;
	private int numInvites;
	
	public CrossPromotionData(Application application, int numInvites) {
		this.application = application;
		this.numInvites = numInvites;
	}
	
	public Application getApplication() {
		return application;
	}
	
	public void setApplication(Application application) {
		this.application = application;
	}
	
	public int getNumInvites() {
		return numInvites;
	}
	
	public void setNumInvites(int numInvites) {
		this.numInvites = numInvites;
	}
	
}
