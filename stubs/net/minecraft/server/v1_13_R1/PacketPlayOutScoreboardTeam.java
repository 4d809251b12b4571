// Stand-in for the server's PacketPlayOutScoreboardTeam, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R1;

import java.util.ArrayList;
import java.util.Collection;

public class PacketPlayOutScoreboardTeam {

    private String a;
    private ChatComponentText b;
    private ChatComponentText c;
    private EnumChatFormat g;
    private Collection<String> h = new ArrayList<>();
    private int i;
    private int j;
}
