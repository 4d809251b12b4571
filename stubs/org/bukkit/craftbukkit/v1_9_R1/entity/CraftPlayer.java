// Stand-in for the server's CraftPlayer, not the server itself: only what the senders use; a player known by name, with its own connection.
package org.bukkit.craftbukkit.v1_9_R1.entity;

import net.minecraft.server.v1_9_R1.EntityPlayer;

import org.bukkit.entity.Player;

public class CraftPlayer implements Player {

    private final String name;
    private final EntityPlayer handle = new EntityPlayer();

    public CraftPlayer(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public EntityPlayer getHandle() {
        return this.handle;
    }
}
