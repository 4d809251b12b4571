// Stand-in for the server's EntityPlayer, not the server itself: only what the senders use.
package net.minecraft.server.v1_12_R1;

public class EntityPlayer {

    public final PlayerConnection playerConnection = new PlayerConnection();
}
