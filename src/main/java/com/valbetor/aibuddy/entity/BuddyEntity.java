/*
 * A class that cannot be instantiated; its private constructor blocks creation.
 */
package com.valbetor.aibuddy.entity;

final class BuddyEntity {
    private BuddyEntity() {
    }
}
