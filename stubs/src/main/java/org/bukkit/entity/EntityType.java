// Stand-in for Paper's server API: kinds of entity.
package org.bukkit.entity;

public enum EntityType { ZOMBIE, SKELETON, CREEPER, COW, PIG, SHEEP, CHICKEN, ITEM, VILLAGER }
