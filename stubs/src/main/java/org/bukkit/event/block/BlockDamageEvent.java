// Stand-in for Paper's BlockDamageEvent: a player hitting a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockDamageEvent extends BlockEvent {
  private final Player player;

  public BlockDamageEvent(Block block, Player player) { super(block); this.player = player; }

  public Player getPlayer() { return player; }
}
