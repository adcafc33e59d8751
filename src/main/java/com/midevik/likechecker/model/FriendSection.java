/*
 * A titled header row in the friend list; isSection always returns true.
 */
package com.midevik.likechecker.model;

public class FriendSection implements FriendListItem {
    public String name;

    public FriendSection(String name){
        this.name = name;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
