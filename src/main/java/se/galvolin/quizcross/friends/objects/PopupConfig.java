/*
 * Parcelable holder for a popup's look and behaviour: a background drawable resource, title,
 * content, button text and a button action code. The code is ONCLICK_NONE or ONCLICK_PREMIUM.
 * Instances can be put into an Intent or Bundle. writeToParcel and readFromParcel must handle the
 * fields in the same order: the three strings first, then the two ints. CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package se.galvolin.quizcross.friends.objects;

import android.os.Parcel;
import android.os.Parcelable;

import se.galvolin.quizcross.R;

public class PopupConfig implements Parcelable {
	/**
	 * Action codes stored in buttonAction. setButtonType accepts any int without checking it
	 * against these.
	 */
	public static final int ONCLICK_NONE = 0;
	public static final int ONCLICK_PREMIUM = 1;
	
	private int backgroundResource = 0;
	private int buttonAction = ONCLICK_NONE;
	private String title = "";
	private String content = "";
	private String button = "";
	
	/**
	 * Default popup: the hint_frame background, empty strings and no button action.
	 */
	public PopupConfig() {
		this.backgroundResource = R.drawable.hint_frame;
	}
	
	/**
	 * Arguments run background, title, content, button text, then the action code.
	 */
	public PopupConfig(int bgres, String header, String text, String btntext, int buttonClick) {
		this.backgroundResource = bgres;
		this.title = header;
		this.content = text;
		this.button = btntext;
		this.buttonAction = buttonClick;
	}
	
	/**
	 * Fills every field from the parcel, so the field initialisers are overwritten.
	 */
	public PopupConfig(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * @return the backgroundResource
	 */
	public int getBackgroundResource() {
		return backgroundResource;
	}

	/**
	 * @param backgroundResource the backgroundResource to set
	 */
	public void setBackgroundResource(int backgroundResource) {
		this.backgroundResource = backgroundResource;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * @return the button
	 */
	public String getButton() {
		return button;
	}

	/**
	 * @param button the button to set
	 */
	public void setButton(String button) {
		this.button = button;
	}

	/**
	 * Reads and writes the buttonAction field under the name "button type".
	 */
	public int getButtonType() {
		return buttonAction;
	}
	
	public void setButtonType(int buttonType) {
		this.buttonAction = buttonType;
	}
	
    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    public int describeContents() {
    	return 0;
    }
    
    /**
     * The write order here is the contract that readFromParcel reads back.
     */
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(title);
    	dest.writeString(content);
    	dest.writeString(button);
    	dest.writeInt(backgroundResource);
    	dest.writeInt(buttonAction);
    }
            
    /**
     * Reads must match the write order exactly. Swapping two reads would, for example, put the
     * content text into title.
     */
    public void readFromParcel(Parcel in) {
    	title = in.readString();
    	content = in.readString();
    	button = in.readString();
    	backgroundResource = in.readInt();
    	buttonAction = in.readInt();
    }

    // Creator for created Parcelable class instances
    public static final Parcelable.Creator<PopupConfig> CREATOR = new Parcelable.Creator<PopupConfig> () {
    	public PopupConfig createFromParcel (Parcel in) {
    		return new PopupConfig(in);
    	}

    	// Used by the framework to create typed arrays when unparcelling lists of these objects.
    	public PopupConfig[] newArray(int size) {
    		return new PopupConfig[size];
    	}
    };
}
