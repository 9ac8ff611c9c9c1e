/*
 * Empty class with a private constructor, so it has no members and no instances.
 */
package com.valbetor.aibuddy.client.entity;

final class BuddyEntityModel {
	private BuddyEntityModel() {
	}
}
