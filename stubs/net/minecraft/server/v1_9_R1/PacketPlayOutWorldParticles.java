// Stand-in for the server's PacketPlayOutWorldParticles, not the server itself: only what the senders use.
package net.minecraft.server.v1_9_R1;

public class PacketPlayOutWorldParticles {

    private EnumParticle a;
    private float b;
    private float c;
    private float d;
    private float e;
    private float f;
    private float g;
    private float h;
    private int i;
    private boolean j;
}
