// Stand-in for the server's ChatComponentText, not the server itself: only what the senders use.
package net.minecraft.server.v1_9_R2;

public class ChatComponentText {

    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
