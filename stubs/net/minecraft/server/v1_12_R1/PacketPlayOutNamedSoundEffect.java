// Stand-in for the server's PacketPlayOutNamedSoundEffect, not the server itself: only what the senders use.
package net.minecraft.server.v1_12_R1;

public class PacketPlayOutNamedSoundEffect {

    private SoundEffect a;
    private SoundCategory b;
    private int c;
    private int d;
    private int e;
    private float f;
    private float g;
}
