// Stand-in for the server's PacketPlayOutScoreboardObjective, not the server itself: only what the senders use.
package net.minecraft.server.v1_10_R1;

public class PacketPlayOutScoreboardObjective {

    private String a;
    private String b;
    private IScoreboardCriteria.EnumScoreboardHealthDisplay c;
    private int d;
}
