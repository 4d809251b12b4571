// Stand-in for the server's PacketPlayOutScoreboardTeam, not the server itself: only what the senders use.
package net.minecraft.server.v1_10_R1;

import java.util.ArrayList;
import java.util.Collection;

public class PacketPlayOutScoreboardTeam {

    private String a;
    private String b;
    private String c;
    private Collection<String> h = new ArrayList<>();
    private int i;
    private int j;
}
