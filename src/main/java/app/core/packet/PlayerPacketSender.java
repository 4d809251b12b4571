/*
 * Builds raw server packets for particles, sounds, scoreboard objectives and scores, teams and
 * boss bars, and writes them to players' connections. Most packets are made with their no-argument
 * constructor and filled by writing private fields by name through setPacketField, with
 * getPacketField used to reach the member collection of team packets. addToTeam, removeFromTeam
 * and switchTeam also update the shared TeamRegistry and broadcast to every online player, while
 * the other methods act only on the given player's connection. Boss bars are kept per player in
 * bossBars, so showBossBar must run for a player before updateBossBar, and hideBossBar drops the
 * entry.
 */
package app.core.packet;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.minecraft.server.v1_13_R2.BossBattle;
import net.minecraft.server.v1_13_R2.BossBattleServer;
import net.minecraft.server.v1_13_R2.ChatComponentText;
import net.minecraft.server.v1_13_R2.EnumChatFormat;
import net.minecraft.server.v1_13_R2.IScoreboardCriteria;
import net.minecraft.server.v1_13_R2.MinecraftKey;
import net.minecraft.server.v1_13_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_13_R2.PacketPlayOutBoss;
import net.minecraft.server.v1_13_R2.PacketPlayOutNamedSoundEffect;
import net.minecraft.server.v1_13_R2.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.server.v1_13_R2.PacketPlayOutScoreboardObjective;
import net.minecraft.server.v1_13_R2.PacketPlayOutScoreboardScore;
import net.minecraft.server.v1_13_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_13_R2.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_13_R2.ParticleType;
import net.minecraft.server.v1_13_R2.ScoreboardServer;
import net.minecraft.server.v1_13_R2.SoundCategory;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_13_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

/**
 * Holds per-player boss bar state, so one instance must serve all calls for a player's bar.
 */
public final class PlayerPacketSender implements PacketSender {

    /**
     * At most one bar per player: showBossBar puts, hideBossBar removes, and updateBossBar reads
     * the stored bar to send changes. Entries stay until hideBossBar runs for that player.
     */
    private HashMap<Player, BossBattleServer> bossBars = new HashMap<>();
    /**
     * Taken from the singleton when this object is built, so team membership changes here are seen
     * by other users of the same registry.
     */
    private TeamRegistry teamRegistry = TeamRegistry.getInstance();

    /**
     * Gives the player's connection a PERFORM_RESPAWN client command directly, so the server
     * handles it without the client sending anything.
     */
    @Override
    public final void respawnPlayer(Player player) {
        ((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
    }

    @Override
    public final void spawnParticles(Player player, ParticleType2 type, boolean longDistance, double x, double y, double z, float offsetX, float offsetY, float offsetZ, float speed, int particleCount) {
        // The fields are set one by one after construction. setPacketField only prints a failure,
        // so a missing field leaves that value at its default and the packet is still sent.
        PacketPlayOutWorldParticles packetPlayOutWorldParticles = new PacketPlayOutWorldParticles();
        // The particle is looked up by type.getKey(), so that key must be a registered particle
        // key.
        ParticleType particleType = (ParticleType) PlayerPacketSender.lookupParticle(type.getKey());
        // lookupParticle throws IllegalStateException for an unknown key, and nothing here catches
        // it, so no packet is sent in that case.
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "j", particleType);
        // Coordinates arrive as doubles but are stored as floats, so precision is lost:
        // 100.123456789 becomes about 100.12346.
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "a", Float.valueOf((float) x));
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "b", Float.valueOf((float) y));
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "c", Float.valueOf((float) z));
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "d", Float.valueOf(offsetX));
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "e", Float.valueOf(offsetY));
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "f", Float.valueOf(offsetZ));
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "g", Float.valueOf(speed));
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "h", particleCount);
        PlayerPacketSender.setPacketField(packetPlayOutWorldParticles, "i", longDistance);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutWorldParticles);
    }

    /**
     * The sound is looked up by name first; an unknown name throws IllegalStateException out of
     * this method before any packet is sent.
     */
    @Override
    public final void playSound(Player player, SoundType soundType, double x, double y, double z, float volume, float pitch) {
        PacketPlayOutNamedSoundEffect packetPlayOutNamedSoundEffect = new PacketPlayOutNamedSoundEffect();
        PlayerPacketSender.setPacketField(packetPlayOutNamedSoundEffect, "a", PlayerPacketSender.lookupSound(soundType.getName()));
        // The category is always VOICE, whatever the sound type.
        PlayerPacketSender.setPacketField(packetPlayOutNamedSoundEffect, "b", SoundCategory.VOICE);
        // Positions are stored as whole numbers at eight times the block coordinate, truncated
        // toward zero. For example, x = 10.56 gives (int) 84.48 = 84, and x = -0.1 gives 0.
        PlayerPacketSender.setPacketField(packetPlayOutNamedSoundEffect, "c", (int) (x * 8.0));
        PlayerPacketSender.setPacketField(packetPlayOutNamedSoundEffect, "d", (int) (y * 8.0));
        PlayerPacketSender.setPacketField(packetPlayOutNamedSoundEffect, "e", (int) (z * 8.0));
        PlayerPacketSender.setPacketField(packetPlayOutNamedSoundEffect, "f", Float.valueOf(volume));
        PlayerPacketSender.setPacketField(packetPlayOutNamedSoundEffect, "g", Float.valueOf(pitch));
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutNamedSoundEffect);
    }

    /**
     * Two packets are sent in order: the objective is created first, then showObjectiveDisplay
     * names it. The display packet refers to the objective by name, so it must follow the
     * creation.
     */
    @Override
    public final void createObjective(Player player, String name, String displayName) {
        PacketPlayOutScoreboardObjective objectivePacket = new PacketPlayOutScoreboardObjective();
        PlayerPacketSender.setPacketField(objectivePacket, "a", name);
        PlayerPacketSender.setPacketField(objectivePacket, "b", new ChatComponentText(displayName));
        PlayerPacketSender.setPacketField(objectivePacket, "c", IScoreboardCriteria.EnumScoreboardHealthDisplay.INTEGER);
        // The "d" field is 0 here; setPacketField writes the boxed value as given.
        PlayerPacketSender.setPacketField(objectivePacket, "d", 0);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(objectivePacket);

        this.showObjectiveDisplay(player, name);
    }

    /**
     * Sends a display packet with slot value 1 for the named objective; it only reaches the given
     * player.
     */
    private void showObjectiveDisplay(Player player, String name) {
        PacketPlayOutScoreboardDisplayObjective displayPacket = new PacketPlayOutScoreboardDisplayObjective();
        PlayerPacketSender.setPacketField(displayPacket, "a", 1);
        PlayerPacketSender.setPacketField(displayPacket, "b", name);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(displayPacket);
    }

    /**
     * Same packet as setScore except for the REMOVE action; the score number is still written.
     */
    @Override
    public final void removeScore(Player player, String playerName, String objectiveName, int number) {
        PacketPlayOutScoreboardScore scoreRemovePacket = new PacketPlayOutScoreboardScore();
        PlayerPacketSender.setPacketField(scoreRemovePacket, "a", playerName);
        PlayerPacketSender.setPacketField(scoreRemovePacket, "b", objectiveName);
        PlayerPacketSender.setPacketField(scoreRemovePacket, "c", number);
        PlayerPacketSender.setPacketField(scoreRemovePacket, "d", ScoreboardServer.Action.REMOVE);

        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(scoreRemovePacket);
    }

    /**
     * Differs from removeScore only in using the CHANGE action.
     */
    @Override
    public final void setScore(Player player, String playerName, String objectiveName, int number) {
        PacketPlayOutScoreboardScore scoreSetPacket = new PacketPlayOutScoreboardScore();
        PlayerPacketSender.setPacketField(scoreSetPacket, "a", playerName);
        PlayerPacketSender.setPacketField(scoreSetPacket, "b", objectiveName);
        PlayerPacketSender.setPacketField(scoreSetPacket, "c", number);
        PlayerPacketSender.setPacketField(scoreSetPacket, "d", ScoreboardServer.Action.CHANGE);

        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(scoreSetPacket);
    }

    /**
     * Sends the team packet only to the given player and does not touch TeamRegistry, unlike the
     * three methods below.
     */
    @Override
    public final void createTeam(Player player, List<Player> players, String teamName, String teamPrefix) {
        // Any exception, including a bad colour name, is caught and discarded, so the method
        // returns normally having sent nothing.
        try {
            PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam = new PacketPlayOutScoreboardTeam();
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "a", teamName);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "b", new ChatComponentText(teamName));
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "c", new ChatComponentText(teamPrefix));
            // teamName must be an EnumChatFormat constant name, with "NONE" turned into "WHITE":
            // "RED" gives RED and "NONE" gives WHITE. Any other name makes valueOf throw
            // IllegalArgumentException before the send.
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "g", EnumChatFormat.valueOf(teamName.replace("NONE", "WHITE")));
            // Member names are copied from the players list in its order; an empty list sends a
            // team with no members.
            Collection<String> col = Lists.newArrayList();
            players.forEach((member) -> {
                col.add(member.getName());
            });
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "h", col);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "i", 0);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "j", 149);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardTeam);
        } catch (Exception exception) {
        }
    }

    /**
     * Adds the player to the registry entry first, then broadcasts a packet naming only this
     * player, with "i" set to 3.
     */
    @Override
    public final void addToTeam(Player player, String teamName) {
        try {
            PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam = new PacketPlayOutScoreboardTeam();
            // If the registry has no entry for teamName, get returns null and this line throws.
            // The catch below swallows it, so nothing is broadcast and the registry is unchanged.
            this.teamRegistry.getTeams().get(teamName).add(player);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "a", teamName);
            // The name is added to the collection already held in the new packet's "h" field
            // rather than to a new list. If the field cannot be found, getPacketField returns null
            // and the get call throws into the catch.
            Collection<String> col = (Collection) PlayerPacketSender.getPacketField(packetPlayOutScoreboardTeam, "h").get(packetPlayOutScoreboardTeam);
            col.add(player.getName());
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "i", 3);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "j", 149);
            // Every online player receives the same packet object, including the player being
            // added.
            Bukkit.getOnlinePlayers().forEach((recipient) -> {
                ((CraftPlayer) recipient).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardTeam);
            });
        } catch (Exception exception) {
        }
    }

    /**
     * Builds and broadcasts a packet with "i" set to 4 that names only this player, after removing
     * them from the registry entry.
     */
    @Override
    public final void removeFromTeam(Player player, String teamName) {
        try {
            PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam = new PacketPlayOutScoreboardTeam();
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "a", teamName);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "b", new ChatComponentText(teamName));
            Collection<String> col = (Collection) PlayerPacketSender.getPacketField(packetPlayOutScoreboardTeam, "h").get(packetPlayOutScoreboardTeam);
            col.add(player.getName());
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "i", 4);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "j", 149);
            // The registry removal comes after the packet fields are set but before the broadcast.
            // A missing entry throws here, so the registry is untouched and no packet is sent.
            this.teamRegistry.getTeams().get(teamName).remove(player);
            Bukkit.getOnlinePlayers().forEach((recipient) -> {
                ((CraftPlayer) recipient).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardTeam);
            });
        } catch (Exception exception) {
        }
    }

    /**
     * Runs the removeFromTeam steps for oldTeamName, then the addToTeam steps for newTeamName, all
     * inside one try block.
     */
    @Override
    public final void switchTeam(Player player, String oldTeamName, String newTeamName) {
        try {
            PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam = new PacketPlayOutScoreboardTeam();
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "a", oldTeamName);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "b", new ChatComponentText(oldTeamName));
            Collection<String> col = (Collection) PlayerPacketSender.getPacketField(packetPlayOutScoreboardTeam, "h").get(packetPlayOutScoreboardTeam);
            col.add(player.getName());
            // Removal from the old registry entry happens before the first broadcast. A missing
            // old entry therefore stops the method with nothing sent.
            this.teamRegistry.getTeams().get(oldTeamName).remove(player);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "i", 4);
            PlayerPacketSender.setPacketField(packetPlayOutScoreboardTeam, "j", 149);
            Bukkit.getOnlinePlayers().forEach((recipient) -> {
                ((CraftPlayer) recipient).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardTeam);
            });
            // If newTeamName has no registry entry, the line after this throws once the removal
            // has already been applied and broadcast. The catch then returns, leaving the player
            // in neither team.
            PacketPlayOutScoreboardTeam addPacket = new PacketPlayOutScoreboardTeam();
            this.teamRegistry.getTeams().get(newTeamName).add(player);
            PlayerPacketSender.setPacketField(addPacket, "a", newTeamName);
            // A fresh packet is used so its own "h" collection holds only this player's name.
            col = (Collection) PlayerPacketSender.getPacketField(addPacket, "h").get(addPacket);
            col.add(player.getName());
            PlayerPacketSender.setPacketField(addPacket, "i", 3);
            PlayerPacketSender.setPacketField(addPacket, "j", 149);
            Bukkit.getOnlinePlayers().forEach((recipient) -> {
                ((CraftPlayer) recipient).getHandle().playerConnection.sendPacket(addPacket);
            });
        } catch (Exception exception) {
        }
    }

    /**
     * Calling this again for the same player first sends REMOVE for the old bar, so the client
     * never holds two bars from this class.
     */
    @Override
    public final void showBossBar(Player player, String text, float percentage) {
        this.hideBossBar(player);
        // Colour and style are fixed; only the text and progress come from the caller.
        BossBattleServer bossBar = new BossBattleServer(new ChatComponentText(text), BossBattle.BarColor.PINK, BossBattle.BarStyle.PROGRESS);
        bossBar.setProgress(percentage);
        // A second call for the same player has hidden the stored bar above, and this one
        // replaces it.
        this.bossBars.put(player, bossBar);
        // ADD carries the bar's current title and progress, so those are set before the packet is
        // built.
        PacketPlayOutBoss addPacket = new PacketPlayOutBoss(PacketPlayOutBoss.Action.ADD, bossBar);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(addPacket);
    }

    /**
     * Requires an earlier showBossBar for this player. Otherwise get returns null and the next
     * line throws NullPointerException out of this method.
     */
    @Override
    public final void updateBossBar(Player player, String text, float percentage) {
        BossBattleServer bossBar = this.bossBars.get(player);
        // The stored bar is changed in place, then two packets send the new name and progress
        // separately.
        bossBar.a(new ChatComponentText(text));
        bossBar.setProgress(percentage);
        PacketPlayOutBoss updateName = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_NAME, bossBar);
        PacketPlayOutBoss updatePercentage = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_PCT, bossBar);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(updateName);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(updatePercentage);
    }

    /**
     * A player without a stored bar gets no packet and nothing changes.
     */
    @Override
    public final void hideBossBar(Player player) {
        if (this.bossBars.containsKey(player)) {
            // The packet is built from the stored bar before the entry is removed, because the
            // REMOVE packet needs the bar's identity.
            PacketPlayOutBoss removeBossBar = new PacketPlayOutBoss(PacketPlayOutBoss.Action.REMOVE, this.bossBars.get(player));
            this.bossBars.remove(player);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(removeBossBar);
        }
    }

    /**
     * Looks up the key in the particle registry and returns the result, cast to whatever type the
     * caller asks for.
     */
    private static <T extends net.minecraft.server.v1_13_R2.Particle<?>> T lookupParticle(String name) {
        T particle = (T) net.minecraft.server.v1_13_R2.IRegistry.PARTICLE_TYPE.get(new MinecraftKey(name));
        if (particle == null) {
            throw new IllegalStateException("Invalid or unknown particle type: " + name);
        }
        return particle;
    }

    /**
     * Looks up the name as a key in the sound event registry, as lookupParticle does for
     * particles.
     */
    private static net.minecraft.server.v1_13_R2.SoundEffect lookupSound(String name) {
        net.minecraft.server.v1_13_R2.SoundEffect se = net.minecraft.server.v1_13_R2.IRegistry.SOUND_EVENT.get(new MinecraftKey(name));
        if (se == null) {
            throw new IllegalStateException("Invalid Sound requested: " + name);
        }
        return se;
    }

    /**
     * getDeclaredField only sees fields declared on the packet's own class, not inherited ones. A
     * wrong name or type prints a stack trace and returns, leaving the field unchanged.
     */
    private static void setPacketField(Object packet, String fieldName, Object arg) {
        try {
            Field field = packet.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(packet, arg);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns the accessible field, or null if it is not declared on the packet's class. Callers
     * then call get on the result inside their own try blocks.
     */
    private static Field getPacketField(Object packet, String fieldName) {
        try {
            Field field = packet.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (Exception exception) {
            return null;
        }
    }
}
