// Stand-in for the server's EnumChatFormat, not the server itself: only what the senders use.
package net.minecraft.server.v1_13_R2;

public enum EnumChatFormat {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED,
    LIGHT_PURPLE, YELLOW, WHITE
}
