/*
 * Carries a list of users that the annotated accessors bind to the JSON property "user". The list
 * starts empty, so a fresh instance returns null only if null is set.
 */
package se.galvolin.davinci.connector.domains;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import se.galvolin.davinci.connector.Domain;

public class FacebookFriendList extends Domain {

    private ArrayList<User> user = new ArrayList<User>();
    
    @JsonProperty("user")
    public ArrayList<User> getUsers() {
        return user;
    }
    
    @JsonProperty("user")
    public void setUsers(ArrayList<User> users) {
        this.user = users;
    }
    

}
