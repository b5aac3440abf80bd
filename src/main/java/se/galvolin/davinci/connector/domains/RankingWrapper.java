/*
 * Carries a list of ranked users as lightweight records. Each RankUser combines profile fields
 * (avatar, names, Facebook data and friend flags) with a nested Ranking that holds the numeric
 * ranking values. As a ShallowUser, a RankUser reads its user id from that Ranking. userToRankUser
 * turns a full User into such a record, copying a subset of its fields.
 */
package se.galvolin.davinci.connector.domains;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.galvolin.davinci.connector.Domain;
import se.galvolin.davinci.util.ShallowUser;

public class RankingWrapper extends Domain {

    /**
     * Starts empty, and the getter returns the list itself, so callers that add to it change this
     * wrapper.
     */
    private List<RankUser> rankingWrapper = new ArrayList<RankUser>();
    
    public List<RankUser> getRankingWrapper() {
        return rankingWrapper;
    }
    
    public void setRankingWrapper(List<RankUser> rankingWrapper) {
        this.rankingWrapper = rankingWrapper;
    }
    
    /**
     * Profile fields plus one Ranking. The Ranking must be set before getUserId is called, because
     * the id is stored only there.
     */
    public static class RankUser implements ShallowUser {
        // regular user values
        private int avatarId;
        /**
         * Read through getFacebookId, which implements the ShallowUser method.
         */
        private String facebookId;
        /**
         * Serialised as "userName" through the annotated accessors, whose Java names getUsername
         * and setUsername differ in case from the field.
         */
        private String userName;
        /**
         * The annotations bind this to JSON "useFacebookImage"; otherwise the accessor names
         * isUsingFacebookImage and setUsingFacebookImage would give a different property name.
         */
        private boolean useFacebookImage;
        /**
         * Stored separately from avatarId, and nothing here keeps the two in step.
         */
        private String avatarIdAsString;
        
        /**
         * userToRankUser does not fill facebookName or the two friend flags, so they stay null or
         * false in records it builds.
         */
        private String facebookName;
        private boolean isFriend;
        private boolean isFacebookFriend;
        
        // ranking
        private Ranking ranking;
        
        
        /**
         * Copies the avatar, Facebook image flag, Facebook id and username from the User. It wraps
         * the user's ranking and id in a new Ranking, whose application id, friend and
         * random-opponent rankings, language and type stay 0.
         */
        public static RankUser userToRankUser(User user) {
            RankUser ruser = new RankUser();
            ruser.setAvatarId(user.getAvatarId());
            ruser.setUsingFacebookImage(user.isUsingFacebookImage());
            ruser.setFacebookId(user.getFacebookId());
            ruser.setUsername(user.getUsername());
            
            Ranking ranking = new Ranking();
            ranking.setRanking(user.getRanking());
            ranking.setUserId(user.getUserId());
            ruser.setRanking(ranking);
            
            return ruser;
        }
        

        /**
         * @return the avatarId
         */
        @Override
        public int getAvatarId() {
            return avatarId;
        }
        /**
         * @param avatarId the avatarId to set
         */
        public void setAvatarId(int avatarId) {
            this.avatarId = avatarId;
        }
        
        /**
         * @return the avatarIdAsString
         */
        public String getAvatarIdAsString() {
            return avatarIdAsString;
        }
        
        
        /**
         * @param avatarIdAsString the avatarIdAsString to set
         */
        public void setAvatarIdAsString(String avatarIdAsString) {
            this.avatarIdAsString = avatarIdAsString;
        }
        
        
        /**
         * @return the userName
         */
        @JsonProperty("userName")
        @Override
        public String getUsername() {
            return userName;
        }
        /**
         * @param userName the userName to set
         */
        @JsonProperty("userName")
        public void setUsername(String userName) {
            this.userName = userName;
        }

        /**
         * @return the ranking
         */
        public Ranking getRanking() {
            return ranking;
        }
        /**
         * @param ranking the ranking to set
         */
        public void setRanking(Ranking ranking) {
            this.ranking = ranking;
        }
        /**
         * @return the useFacebookImage
         */
        @JsonProperty("useFacebookImage")
        @Override
        public boolean isUsingFacebookImage() {
            return useFacebookImage;
        }
        /**
         * @param useFacebookImage the useFacebookImage to set
         */
        @JsonProperty("useFacebookImage")
        public void setUsingFacebookImage(boolean useFacebookImage) {
            this.useFacebookImage = useFacebookImage;
        }

        @Override
        public String getFacebookId() {
            return facebookId;
        }
        /**
         * @param facebookId the facebookId to set
         */
        public void setFacebookId(String facebookId) {
            this.facebookId = facebookId;
        }
        
        /**
         * Delegates to the nested Ranking, so a RankUser built without one throws
         * NullPointerException here. Records made by userToRankUser always have one.
         */
        @Override
        public long getUserId() {
            return ranking.getUserId();
        }
        
        /**
         * @return the facebookName
         */
        public String getFacebookName() {
            return facebookName;
        }
        
        
        /**
         * @param facebookName the facebookName to set
         */
        public void setFacebookName(String facebookName) {
            this.facebookName = facebookName;
        }
        
        
        /**
         * Plain flag, false unless set.
         */
        public boolean isFriend() {
            return isFriend;
        }
        
        
        public void setFriend(boolean isFriend) {
            this.isFriend = isFriend;
        }
        
        
        /**
         * @return the isFacebookFriend
         */
        public boolean isFacebookFriend() {
            return isFacebookFriend;
        }
        
        
        /**
         * @param isFacebookFriend the isFacebookFriend to set
         */
        public void setFacebookFriend(boolean isFacebookFriend) {
            this.isFacebookFriend = isFacebookFriend;
        }
        
        /**
         * Serializable holder of one user's ranking values; every field is 0 until set.
         */
        public static class Ranking implements Serializable {
            
            private int applicationId;
            private int friendRanking;
            private int language;
            private int randomOpponentRanking;
            /**
             * The overall ranking, which is the value userToRankUser copies from User.getRanking.
             */
            private int ranking;
            private int type;
            /**
             * The id that RankUser.getUserId returns for the enclosing record.
             */
            private long userId;
        
            /**
             * @return the applicationId
             */
            public int getApplicationId() {
                return applicationId;
            }
            /**
             * @param applicationId the applicationId to set
             */
            public void setApplicationId(int applicationId) {
                this.applicationId = applicationId;
            }
            /**
             * @return the friendRanking
             */
            public int getFriendRanking() {
                return friendRanking;
            }
            /**
             * @param friendRanking the friendRanking to set
             */
            public void setFriendRanking(int friendRanking) {
                this.friendRanking = friendRanking;
            }
            /**
             * @return the language
             */
            public int getLanguage() {
                return language;
            }
            /**
             * @param language the language to set
             */
            public void setLanguage(int language) {
                this.language = language;
            }
            /**
             * @return the randomOpponentRanking
             */
            public int getRandomOpponentRanking() {
                return randomOpponentRanking;
            }
            /**
             * @param randomOpponentRanking the randomOpponentRanking to set
             */
            public void setRandomOpponentRanking(int randomOpponentRanking) {
                this.randomOpponentRanking = randomOpponentRanking;
            }
            /**
             * @return the ranking
             */
            public int getRanking() {
                return ranking;
            }
            /**
             * @param ranking the ranking to set
             */
            public void setRanking(int ranking) {
                this.ranking = ranking;
            }
            /**
             * @return the type
             */
            public int getType() {
                return type;
            }
            /**
             * @param type the type to set
             */
            public void setType(int type) {
                this.type = type;
            }
            /**
             * @return the userId
             */
            public long getUserId() {
                return userId;
            }
            /**
             * @param userId the userId to set
             */
            public void setUserId(long userId) {
                this.userId = userId;
            }
            
            
            
        }
        
    }
    
    
}
