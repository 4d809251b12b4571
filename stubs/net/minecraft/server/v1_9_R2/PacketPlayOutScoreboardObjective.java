// Stand-in for the server's PacketPlayOutScoreboardObjective, not the server itself: only what the senders use.
package net.minecraft.server.v1_9_R2;

public class PacketPlayOutScoreboardObjective {

    private String a;
    private String b;
    private IScoreboardCriteria.EnumScoreboardHealthDisplay c;
    private int d;
}
