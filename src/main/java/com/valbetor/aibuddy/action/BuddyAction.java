/*
 * Lists every action the companion can carry out, and maps free text back to a constant by
 * normalizing it and comparing it against each constant's name.
 */
package com.valbetor.aibuddy.action;

public enum BuddyAction {
    FOLLOW_PLAYER,
    FREE_ROAM,
    STAY,
    GUARD_PLAYER,
    COME,
    SIT,
    STAND,
    GO_HOME,
    SET_HOME,
    SCAN_BLOCK,
    SCAN_ENTITY,
    SCAN_HOSTILE_MOBS,
    REPORT_INVENTORY,
    REPORT_STATUS,
    FIND_SAFE_POSITION,
    REMEMBER_LOCATION,
    LIST_LOCATIONS,
    NAVIGATE_LOCATION,
    STOP,
    LOOK_AT,
    WAG_TAIL,
    BARK,
    JUMP,
    ROLL_OVER,
    DIG,
    FIND_RESOURCE,
    GUIDE_TO_RESOURCE,
    GUIDE,
    REPORT_LAST_DEATH,
    BUILD_PLAN,
    SET_BUILD_GOAL,
    REPORT_GOAL,
    PLACE_MARKERS,
    TRANSFORM_DOG,
    TRANSFORM_HORSE,
    TRANSFORM_BIRD,
    TAKE_OFF,
    LAND,
    FLY_TO,
    CIRCLE,
    GLIDE;

    public static BuddyAction parseOrNull(String raw) {
        if (raw == null) {
            return null;
        }
        // Case and separators are normalized, so " take-off " becomes TAKE_OFF; toUpperCase uses
        // the default locale.
        String cleaned = raw.trim().toUpperCase().replace(' ', '_').replace('-', '_');
        for (BuddyAction action : values()) {
            if (action.name().equals(cleaned)) {
                return action;
            }
        }
        // Unknown input gives null instead of throwing, unlike valueOf.
        return null;
    }
}
