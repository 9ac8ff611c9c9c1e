/*
 * A class that cannot be instantiated and has no members besides its private constructor.
 */
package com.valbetor.aibuddy.entity;

final class BuddyFirstMeetingSpawner {

    private BuddyFirstMeetingSpawner() {}

}
