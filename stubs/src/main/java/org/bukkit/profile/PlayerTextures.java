// Stand-in for Paper's PlayerTextures: the skin URL, or null.
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
  private final URL skin;

  public PlayerTextures(URL skin) { this.skin = skin; }

  public URL getSkin() { return skin; }
}
