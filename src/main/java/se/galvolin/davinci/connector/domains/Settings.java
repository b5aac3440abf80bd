/*
 * Holds client settings: refresh intervals, limits, anti-cheat flags, banner campaigns,
 * notifications and ad configuration, each with a default that applies until its setter overwrites
 * it. Its two derived methods read the current user from DaVinci and report which of the two
 * promoted applications, QUIZCROSS and RUZZLE, the user lacks. One method follows the first usable
 * "moregames" campaign; the other checks both applications regardless of campaigns.
 */
package se.galvolin.davinci.connector.domains;

import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.DaVinci;
import se.galvolin.davinci.connector.Domain;

public abstract class Settings extends Domain {

    private String message;
    /**
     * Refresh times keep these defaults (60 main, 30 waiting for random, 60 background, 20 chat,
     * 30 game) until a setter replaces them.
     */
    private int mainRefreshTime = 60;
    private int mainWaitingForRandomRefreshTime = 30;
    private int backgroundRefreshTime = 60;
    private boolean backgroundAllowed = true;
    private int chatRefreshTime = 20;
    /**
     * Kept as one raw string; nothing in this class parses it.
     */
    private String appBlacklist;
    private boolean anticheatWarning;
    private boolean anticheatSubmit;
    private int gameRefreshTime = 30;
    /**
     * Limits default to 5 free active games and 3 games with the same user, and the ad splash wait
     * defaults to 5.
     */
    private int numberFreeActiveGames = 5;
    private int numberGamesWithSameUser = 3;
    private int adSplashWaitTime = 5;

    /**
     * Both lists start empty, but their setters accept null, which the more-games methods check
     * for campaigns.
     */
    private List<BannerCampaign> bannerCampaigns = new ArrayList<BannerCampaign>();

    private List<Notification> notifications = new ArrayList<Notification>();
    
    private String adConfig;

    public int getMainWaitingForRandomRefreshTime() {
        return mainWaitingForRandomRefreshTime;
    }

    public void setMainWaitingForRandomRefreshTime(final int mainWaitingForRandomRefreshTime) {
        this.mainWaitingForRandomRefreshTime = mainWaitingForRandomRefreshTime;
    }

    public int getBackgroundRefreshTime() {
        return backgroundRefreshTime;
    }

    public void setBackgroundRefreshTime(final int backgroundRefreshTime) {
        this.backgroundRefreshTime = backgroundRefreshTime;
    }

    public boolean isBackgroundAllowed() {
        return backgroundAllowed;
    }

    public void setBackgroundAllowed(final boolean backgroundAllowed) {
        this.backgroundAllowed = backgroundAllowed;
    }

    public int getGameRefreshTime() {
        return gameRefreshTime;
    }

    public void setGameRefreshTime(final int gameRefreshTime) {
        this.gameRefreshTime = gameRefreshTime;
    }

    public int getNumberFreeActiveGames() {
        return numberFreeActiveGames;
    }

    public void setNumberFreeActiveGames(final int numberFreeActiveGames) {
        this.numberFreeActiveGames = numberFreeActiveGames;
    }

    public int getNumberGamesWithSameUser() {
        return numberGamesWithSameUser;
    }

    public void setNumberGamesWithSameUser(final int numberGamesWithSameUser) {
        this.numberGamesWithSameUser = numberGamesWithSameUser;
    }

    public int getAdSplashWaitTime() {
        return adSplashWaitTime;
    }

    public void setAdSplashWaitTime(final int adSplashWaitTime) {
        this.adSplashWaitTime = adSplashWaitTime;
    }

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the value as given; only getTimestamp reads it here.
     */
    public void setTimestamp(final long serverTimestamp) {
        this.timestamp = serverTimestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getAppBlacklist() {
        return appBlacklist;
    }

    public void setAppBlacklist(final String appBlacklist) {
        this.appBlacklist = appBlacklist;
    }

    public boolean isAnticheatWarning() {
        return anticheatWarning;
    }

    public void setAnticheatWarning(final boolean anticheatWarning) {
        this.anticheatWarning = anticheatWarning;
    }

    public boolean isAnticheatSubmit() {
        return anticheatSubmit;
    }

    public void setAnticheatSubmit(final boolean anticheatSubmit) {
        this.anticheatSubmit = anticheatSubmit;
    }

    public int getMainRefreshTime() {
        return mainRefreshTime;
    }

    public void setMainRefreshTime(final int mainRefreshTime) {
        this.mainRefreshTime = mainRefreshTime;
    }

    public int getChatRefreshTime() {
        return chatRefreshTime;
    }

    public void setChatRefreshTime(final int chatRefreshTime) {
        this.chatRefreshTime = chatRefreshTime;
    }

    public List<BannerCampaign> getBannerCampaigns() {
        return bannerCampaigns;
    }

    public void setBannerCampaigns(final List<BannerCampaign> bannerCampaigns) {
        this.bannerCampaigns = bannerCampaigns;
    }
    
    /**
     * Identifiers of the applications named by the first "moregames" campaign
     * with a foreign key that the user doesn't have yet.
     */
    public List<Integer> getAvailableMoreGames() {
        List<Integer> result = new ArrayList<Integer>();
        List<BannerCampaign> campaigns = getBannerCampaigns();
        // If any of these is missing, the method returns an empty list instead of throwing.
        if (campaigns == null || DaVinci.getUser() == null || DaVinci.getUser().getApplications() == null) {
            return result;
        }
        for (BannerCampaign b : campaigns) {
            // Each campaign's name must be non-null, because equals is called on it; null
            // campaigns are skipped.
            if (b != null && b.getName().equals("moregames")) {
                String ids = b.getForeignKey();
                if (ids != null) {
                    // Tokens are compared exactly, with no trimming. "quizcross,ruzzle" yields
                    // both ids if the user has neither, but "quizcross, ruzzle" yields at most
                    // QUIZCROSS, because " ruzzle" matches nothing. Unknown tokens are ignored,
                    // and a repeated token adds its id twice.
                    String[] split = ids.split(",");
                    for(String s : split) {
                        if (s != null) {
                            if (s.equals("quizcross")) {
                                boolean hasQuizcross = false;
                                // Scans all of the user's applications; a single match keeps the
                                // id out of the result.
                                for (Integer i : DaVinci.getUser().getApplications()) {
                                    if (i == Application.QUIZCROSS.getIdentifier()) {
                                        hasQuizcross = true;
                                    }
                                }
                                if (!hasQuizcross) {
                                    result.add(Application.QUIZCROSS.getIdentifier());
                                }
                            } else
                            if (s.equals("ruzzle")) {
                                boolean hasRuzzle = false;
                                for (Integer i : DaVinci.getUser().getApplications()) {
                                    if (i == Application.RUZZLE.getIdentifier()) {
                                        hasRuzzle = true;
                                    }
                                }
                                if (!hasRuzzle) {
                                    result.add(Application.RUZZLE.getIdentifier());
                                }
                            }
                        }
                    }
                    // Stops after the first "moregames" campaign whose key is not null, even if
                    // that campaign added nothing. A campaign with a null key is passed over, so a
                    // later "moregames" campaign is used instead.
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Identifiers of the promoted applications the user doesn't have yet,
     * regardless of the campaign contents.
     */
    public List<Integer> getAvailableMoreGamesIgnoreCampaigns() {
        List<Integer> result = new ArrayList<Integer>();
        // bannerCampaigns serves only as a guard here: with no campaign list the result is empty,
        // and otherwise the campaigns' contents are never read.
        if (bannerCampaigns == null || DaVinci.getUser() == null || DaVinci.getUser().getApplications() == null) {
            return result;
        }
        
        // The result order is fixed, QUIZCROSS before RUZZLE, and each is added only if it is
        // missing from the user's applications.
        boolean hasQuizcross = false;
        for (Integer i : DaVinci.getUser().getApplications()) {
            if (i == Application.QUIZCROSS.getIdentifier()) {
                hasQuizcross = true;
            }
        }
        if (!hasQuizcross) {
            result.add(Application.QUIZCROSS.getIdentifier());
        }
        boolean hasRuzzle = false;
        for (Integer i : DaVinci.getUser().getApplications()) {
            if (i == Application.RUZZLE.getIdentifier()) {
                hasRuzzle = true;
            }
        }
        if (!hasRuzzle) {
            result.add(Application.RUZZLE.getIdentifier());
        }
                    
                   
        return result;
    }
    
    

    /**
     * Accepts null, which replaces the empty default list.
     */
    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public String getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(String adConfig) {
        this.adConfig = adConfig;
    }

}
