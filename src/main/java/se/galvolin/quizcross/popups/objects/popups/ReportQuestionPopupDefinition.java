/*
 * Builds a type-4 popup definition with a title, a body and four button resource ids. The first
 * two buttons go into the OK and cancel fields, and the other two are set through setBtn3ResId and
 * setBtn4ResId. It always shows.
 */
package se.galvolin.quizcross.popups.objects.popups;

public class ReportQuestionPopupDefinition extends PopupDefinition
{
	public ReportQuestionPopupDefinition(int popupId, int bodyResId, int titleResId, int btn1ResId, int btn2ResId, int btn3ResId, int btn4ResId)
	{
	    this.popupId = popupId;
	    this.preferencesKey = "NO_PREF_KEY_SUPPLIED";
	    this.titleResId = new int[1];
	    this.bodyResId = new int[1];
	    this.titleResId[0] = titleResId;
	    this.bodyResId[0] = bodyResId;
	    this.okButtonResId = btn1ResId;
	    this.cancelButtonResId = btn2ResId;
	    this.setBtn3ResId(btn3ResId);
	    this.setBtn4ResId(btn4ResId);
	
	    this.hasBeenRead = false;
	
	    this.shouldShow = true;
	    this.alwaysShow = true;

	    this.popupType = 4;
	}
}
