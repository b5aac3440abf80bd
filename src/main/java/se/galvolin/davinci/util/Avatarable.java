package se.galvolin.davinci.util;

/**
 * Something drawn with an avatar: a bundled picture by id (0 = default picture) or, when
 * isUsingFacebookImage, the social network picture of getFacebookId.
 */
public interface Avatarable {
	int getAvatarId();

	boolean isUsingFacebookImage();

	String getFacebookId();
}
