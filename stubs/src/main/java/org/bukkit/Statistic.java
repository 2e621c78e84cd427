// Stand-in for Paper's server API: player statistics.
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE }
