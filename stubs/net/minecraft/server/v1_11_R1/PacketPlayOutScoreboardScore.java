// Stand-in for the server's PacketPlayOutScoreboardScore, not the server itself: only what the senders use.
package net.minecraft.server.v1_11_R1;

public class PacketPlayOutScoreboardScore {

    private String a;
    private String b;
    private int c;
    private EnumScoreboardAction d;

    public enum EnumScoreboardAction {
        CHANGE, REMOVE
    }
}
