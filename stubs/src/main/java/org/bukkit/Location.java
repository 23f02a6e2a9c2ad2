// Stand-in for Paper's Location: a place in a world.
package org.bukkit;

public class Location {
  private final World world;
  private final double x, y, z;
  private final float yaw;

  /**
   * Bukkit has no yaw-only constructor, and no pitch is kept here.
   */
  public Location(World world, double x, double y, double z, float yaw) { this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; }

  public World getWorld() { return world; }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }
  public float getYaw() { return yaw; }
  public int getBlockX() { return (int) Math.floor(x); }
  public int getBlockZ() { return (int) Math.floor(z); }
}
