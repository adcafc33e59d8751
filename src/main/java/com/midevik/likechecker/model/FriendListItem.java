/*
 * Lets one list hold both friends and section headers and tell them apart.
 */
package com.midevik.likechecker.model;

public interface FriendListItem {
    boolean isSection();
}
