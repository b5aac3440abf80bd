/*
 * Holds a replaceable list of QuizEntryCandidate objects as a CachedDomain. The list starts empty,
 * and getCandidates returns the stored list itself, so edits made through it change this object.
 */
package se.galvolin.davinci.connector.domains.quizcross;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.connector.CachedDomain;

public class QuizEntryCandidateList extends CachedDomain {
	private List<QuizEntryCandidate> candidates = new ArrayList<QuizEntryCandidate>();
	
	public Object getUniversalId() {
		return null;
	}

	public List<QuizEntryCandidate> getCandidates() {
		return candidates;
	}

	public void setCandidates(List<QuizEntryCandidate> candidates) {
		this.candidates = candidates;
	}

}
