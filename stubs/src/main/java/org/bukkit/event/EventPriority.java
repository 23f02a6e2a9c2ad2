// Stand-in for Paper's EventPriority. The stand-in server cancels no event, so the order does not matter.
package org.bukkit.event;

/**
 * Bukkit also has LOWEST, LOW, HIGH and HIGHEST.
 */
public enum EventPriority { NORMAL, MONITOR }
