package io.toro.coder.integrate.ui.usermanager;

import io.toro.integrate.core.access.Group;

/**
 * Wraps one Group as a table element; viewers and the details page cast back to reach it.
 */
public class GroupWrapper {
    private Group group;

    public GroupWrapper(Group group) {
        this.group = group;
    }
    
    public Group getGroup() {
        return group;
    }
}
