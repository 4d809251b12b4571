// Stand-in for the server's PacketPlayOutScoreboardDisplayObjective, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R1;

public class PacketPlayOutScoreboardDisplayObjective {

    private int a;
    private String b;
}
