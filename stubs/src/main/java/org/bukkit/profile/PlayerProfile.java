// Stand-in for Paper's PlayerProfile: holds the player's textures.
package org.bukkit.profile;

import java.net.URL;

public class PlayerProfile {
  private final PlayerTextures textures;

  public PlayerProfile(URL skin) { textures = new PlayerTextures(skin); }

  public PlayerTextures getTextures() { return textures; }
}
