package io.toro.coder.integrate.ui.usermanager;

import io.toro.integrate.core.access.User;

/**
 * Table element for a user. The user it holds is replaced when the user is saved.
 */
public class UserWrapper {
    private User user;

    public UserWrapper(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
