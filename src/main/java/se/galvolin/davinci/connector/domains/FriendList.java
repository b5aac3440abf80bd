/*
 * Keeps a user's friends both as an ordered list and as a map keyed by user id, so that membership
 * tests and lookups by id don't scan the list. init builds the map from the list once the list is
 * filled. addToList and removeFromList then change both structures together to keep them in step.
 */
package se.galvolin.davinci.connector.domains;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.galvolin.davinci.Application;
import se.galvolin.davinci.connector.APIConnector;
import se.galvolin.davinci.connector.CachedDomain;
import se.galvolin.davinci.connector.DomainRequest;

public class FriendList extends CachedDomain {

    private List<User> user = new ArrayList<User>();
    /**
     * Only init and addToList fill this map. contains and getUser read only the map, so they
     * return false or null until one of those has run.
     */
    private Map<Long, User> userMap = new HashMap<Long, User>();

    @Override
    public void init(final DomainRequest<?> request, final APIConnector connector) {
        if (user != null) {
            for (User u : user) {
                userMap.put(u.getUserId(), u);    
            }
        }
    }
    
    public List<User> getUsers() {
        return user;
    }

    public boolean contains(final long userId) {
        return userMap.containsKey(userId);
    }

    public User getUser(final Long userId) {
        return userMap.get(userId);
    }

    /**
     * Returns null as the universal id, unlike GameList and PlayerStats, which return a key value.
     */
    @Override
    public Object getUniversalId() {
        return null;
    }
    
    /**
     * Builds a new list on each call, and a null user list gives an empty result.
     * getWithoutApplication returns exactly the other users.
     */
    public List<User> getWithApplication(Application app) {
        List<User> result = new ArrayList<User>();
        if (this.user != null) {
            for (User u : this.user) {
                if (u.haveApplication(app)) {
                    result.add(u);
                }
            }
        }
        return result;
    }
    
    public List<User> getWithoutApplication(Application app) {
        List<User> result = new ArrayList<User>();
        if (this.user != null) {
            for (User u : this.user) {
                if (!u.haveApplication(app)) {
                    result.add(u);
                }
            }
        }
        return result;
    }
    
    public void addToList(User user) {
        this.user.add(user);
        this.userMap.put(user.getUserId(), user);
    }
    
    public void removeFromList(long userId) {
        this.userMap.remove(userId);
        // The map entry is removed first. The loop then removes only the first list element with
        // that id, so if ids repeat, later copies stay in the list while the map no longer has the
        // id.
        for (int i = 0; i < getUsers().size(); i++) {
            User u = getUsers().get(i);
            if (u.getUserId() == userId) {
                getUsers().remove(i);
                break;
            }
        }
    }

    public void removeFromList(User user) {
        removeFromList(user.getUserId());
    }
    
}
