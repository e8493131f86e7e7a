// Stand-in for the Bukkit API: an effect that a World plays at a Location.
package org.bukkit;

public enum Effect {
	MOBSPAWNER_FLAMES
}
