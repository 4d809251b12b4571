/*
 * Builds particle, sound, scoreboard, team and boss-bar packets against the v1_12_R1 server
 * classes and sends them to players. Each packet is made empty, its private fields are filled by
 * name through setPacketField, and the result goes to a player's connection via sendPacket. Boss
 * bars are tracked per player in a map: showBossBar adds, hideBossBar removes, and updateBossBar
 * expects an entry to exist already. addToTeam, removeFromTeam and switchTeam keep the shared
 * TeamRegistry in step and broadcast to all online players, while createTeam informs one player
 * and leaves the registry alone.
 */
package app.core.packet;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.minecraft.server.v1_12_R1.BossBattle;
import net.minecraft.server.v1_12_R1.BossBattleServer;
import net.minecraft.server.v1_12_R1.ChatComponentText;
import net.minecraft.server.v1_12_R1.EnumParticle;
import net.minecraft.server.v1_12_R1.IScoreboardCriteria;
import net.minecraft.server.v1_12_R1.MinecraftKey;
import net.minecraft.server.v1_12_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_12_R1.PacketPlayOutBoss;
import net.minecraft.server.v1_12_R1.PacketPlayOutNamedSoundEffect;
import net.minecraft.server.v1_12_R1.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.server.v1_12_R1.PacketPlayOutScoreboardObjective;
import net.minecraft.server.v1_12_R1.PacketPlayOutScoreboardScore;
import net.minecraft.server.v1_12_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_12_R1.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_12_R1.SoundCategory;
import net.minecraft.server.v1_12_R1.SoundEffect;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

/**
 * Each public method casts its Player argument to CraftPlayer to get the connection, so only
 * CraftPlayer-backed players work; any other type throws ClassCastException.
 */
public final class PacketSenderV1_12 implements PacketSender
{
    /**
     * One bar per player. showBossBar is the only place that puts an entry and hideBossBar the
     * only place that removes one, so entries live until hideBossBar is called for that player.
     */
    private HashMap<Player, BossBattleServer> bossBars;
    /**
     * Set once from TeamRegistry.getInstance() when the object is built. The three team-changing
     * methods update its lists next to the packets they broadcast.
     */
    private TeamRegistry teamRegistry;

    /**
     * Starts with no bars stored; the registry reference taken here is kept for the object's
     * lifetime.
     */
    public PacketSenderV1_12()
    {
        this.bossBars = new HashMap<>();
        this.teamRegistry = TeamRegistry.getInstance();
    }

    /**
     * Hands a PERFORM_RESPAWN client command to the connection's a method rather than sendPacket,
     * and does nothing more.
     */
    @Override
    public final void respawnPlayer(final Player player)
    {
        ((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
    }

    @Override
    public final void spawnParticles(final Player player, final ParticleType2 particleType, final boolean longRange, final double x, final double y, final double z, final float motionX, final float motionY, final float motionZ, final float particleSpeed, final int particleCount)
    {
        // Field writes that fail are printed by setPacketField and skipped. The packet is sent
        // regardless, carrying the default for any field that was not set.
        final PacketPlayOutWorldParticles packetPlayOutWorldParticles = new PacketPlayOutWorldParticles();
        // valueOf runs before the first field write and throws IllegalArgumentException for a name
        // with no matching constant, so the method exits without sending.
        setPacketField(packetPlayOutWorldParticles, "a", EnumParticle.valueOf(particleType.getName()));
        // Casting the double coordinates to float drops precision. For example, 1.23456789 becomes
        // about 1.2345679.
        setPacketField(packetPlayOutWorldParticles, "b", (float) x);
        setPacketField(packetPlayOutWorldParticles, "c", (float) y);
        setPacketField(packetPlayOutWorldParticles, "d", (float) z);
        setPacketField(packetPlayOutWorldParticles, "e", motionX);
        setPacketField(packetPlayOutWorldParticles, "f", motionY);
        setPacketField(packetPlayOutWorldParticles, "g", motionZ);
        setPacketField(packetPlayOutWorldParticles, "h", particleSpeed);
        setPacketField(packetPlayOutWorldParticles, "i", particleCount);
        setPacketField(packetPlayOutWorldParticles, "j", longRange);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutWorldParticles);
    }

    @Override
    public final void playSound(final Player player, final SoundType soundType, final double xCoordinate, final double yCoordinate, final double zCoordinate, final float volume, final float pitch)
    {
        final PacketPlayOutNamedSoundEffect packetPlayOutNamedSoundEffect = new PacketPlayOutNamedSoundEffect();
        // An unknown sound name makes getSoundEffect throw IllegalStateException. Nothing here
        // catches it, so the caller receives it and no packet is sent.
        setPacketField(packetPlayOutNamedSoundEffect, "a", getSoundEffect(soundType.getName()));
        // Every sound is sent in the VOICE category regardless of its type.
        setPacketField(packetPlayOutNamedSoundEffect, "b", SoundCategory.VOICE);
        // Coordinates are scaled by 8 and the int cast truncates toward zero. For example, y =
        // 64.7 gives 517.6 and so 517; y = -1.1 gives -8.8 and so -8.
        setPacketField(packetPlayOutNamedSoundEffect, "c", (int)(xCoordinate * 8.0));
        setPacketField(packetPlayOutNamedSoundEffect, "d", (int)(yCoordinate * 8.0));
        setPacketField(packetPlayOutNamedSoundEffect, "e", (int)(zCoordinate * 8.0));
        setPacketField(packetPlayOutNamedSoundEffect, "f", volume);
        setPacketField(packetPlayOutNamedSoundEffect, "g", pitch);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutNamedSoundEffect);
    }

    @Override
    public final void createObjective(final Player player, final String objectiveName, final String displayName)
    {
        // This packet must reach the player before displayObjective's packet. Both use
        // objectiveName, so the display refers to the objective just created.
        final PacketPlayOutScoreboardObjective packetPlayOutScoreboardObjective = new PacketPlayOutScoreboardObjective();
        setPacketField(packetPlayOutScoreboardObjective, "a", objectiveName);
        setPacketField(packetPlayOutScoreboardObjective, "b", displayName);
        setPacketField(packetPlayOutScoreboardObjective, "c", IScoreboardCriteria.EnumScoreboardHealthDisplay.INTEGER);
        // The 0 is boxed as an Integer and unboxed by Field.set when the target is a primitive
        // field. A type that cannot widen raises IllegalArgumentException, which setPacketField
        // prints and ignores.
        setPacketField(packetPlayOutScoreboardObjective, "d", 0);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardObjective);
        this.displayObjective(player, objectiveName);
    }

    /**
     * Only createObjective calls this. It sends one packet, with 1 in field a and the objective
     * name in field b, to the same player.
     */
    private void displayObjective(final Player player, final String objectiveName)
    {
        final PacketPlayOutScoreboardDisplayObjective packetPlayOutScoreboardDisplayObjective = new PacketPlayOutScoreboardDisplayObjective();
        setPacketField(packetPlayOutScoreboardDisplayObjective, "a", 1);
        setPacketField(packetPlayOutScoreboardDisplayObjective, "b", objectiveName);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardDisplayObjective);
    }

    @Override
    public final void removeScore(final Player player, final String playerName, final String objectiveName, final int score)
    {
        final PacketPlayOutScoreboardScore packetPlayOutScoreboardScore = new PacketPlayOutScoreboardScore();
        setPacketField(packetPlayOutScoreboardScore, "a", playerName);
        setPacketField(packetPlayOutScoreboardScore, "b", objectiveName);
        setPacketField(packetPlayOutScoreboardScore, "c", score);
        // This differs from setScore only in the REMOVE action; field c still receives the score.
        setPacketField(packetPlayOutScoreboardScore, "d", PacketPlayOutScoreboardScore.EnumScoreboardAction.REMOVE);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardScore);
    }

    @Override
    public final void setScore(final Player player, final String playerName, final String objectiveName, final int score)
    {
        final PacketPlayOutScoreboardScore packetPlayOutScoreboardScore = new PacketPlayOutScoreboardScore();
        setPacketField(packetPlayOutScoreboardScore, "a", playerName);
        setPacketField(packetPlayOutScoreboardScore, "b", objectiveName);
        setPacketField(packetPlayOutScoreboardScore, "c", score);
        // This differs from removeScore only in the CHANGE action. It is sent to a single player,
        // so no one else's scoreboard changes.
        setPacketField(packetPlayOutScoreboardScore, "d", PacketPlayOutScoreboardScore.EnumScoreboardAction.CHANGE);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardScore);
    }

    @Override
    public final void createTeam(final Player player, final List<Player> players, final String teamName, final String prefix)
    {
        // The packet is sent to one player only, and the registry is left unchanged. The empty
        // catch discards every exception, so callers cannot tell whether the team packet was sent.
        try
        {
            final PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam = new PacketPlayOutScoreboardTeam();
            setPacketField(packetPlayOutScoreboardTeam, "a", teamName);
            setPacketField(packetPlayOutScoreboardTeam, "b", teamName);
            setPacketField(packetPlayOutScoreboardTeam, "c", prefix);
            // Names are copied from the given players. With an empty list the collection is empty
            // and the packet still goes out.
            final Collection<String> col = Lists.newArrayList();
            for (final Player player2 : players) {
                col.add(player2.getName());
            }
            setPacketField(packetPlayOutScoreboardTeam, "h", col);
            setPacketField(packetPlayOutScoreboardTeam, "i", 0);
            setPacketField(packetPlayOutScoreboardTeam, "j", 149);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardTeam);
        }
        catch (Exception ex) {}
    }

    @Override
    public final void addToTeam(final Player player, final String teamName)
    {
        // The registry change comes first. A later exception, silently dropped, leaves the player
        // listed in the registry's team with no packet sent to anyone.
        try
        {
            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
            this.teamRegistry.getTeams().get(teamName).add(player);
            setPacketField(packet, "a", teamName);
            // The collection already in field h is read and added to rather than replaced. A null
            // from getPacketField makes get throw NullPointerException, which the empty catch
            // swallows.
            final Collection names = (Collection) getPacketField(packet, "h").get(packet);
            names.add(player.getName());
            setPacketField(packet, "i", 3);
            setPacketField(packet, "j", 149);
            // One packet instance is broadcast to all online players, so every client updates, not
            // just the player being added.
            for (final Player p : Bukkit.getOnlinePlayers()) {
                ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public final void removeFromTeam(final Player player, final String teamName)
    {
        // The registry removal sits after field h is filled and before the broadcast. If reading
        // field h fails, the registry is left as it was.
        try
        {
            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
            setPacketField(packet, "a", teamName);
            setPacketField(packet, "b", teamName);
            final Collection names = (Collection) getPacketField(packet, "h").get(packet);
            names.add(player.getName());
            setPacketField(packet, "i", 4);
            setPacketField(packet, "j", 149);
            this.teamRegistry.getTeams().get(teamName).remove(player);
            for (final Player p : Bukkit.getOnlinePlayers()) {
                ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public final void switchTeam(final Player player, final String oldTeamName, final String newTeamName)
    {
        // Two broadcast steps under one catch-all: removal from oldTeamName, then addition to
        // newTeamName. If the second step throws, the player has already left the old team in the
        // registry and on clients but has not joined the new one.
        try
        {
            final PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam = new PacketPlayOutScoreboardTeam();
            setPacketField(packetPlayOutScoreboardTeam, "a", oldTeamName);
            setPacketField(packetPlayOutScoreboardTeam, "b", oldTeamName);
            final Collection names = (Collection) getPacketField(packetPlayOutScoreboardTeam, "h").get(packetPlayOutScoreboardTeam);
            names.add(player.getName());
            this.teamRegistry.getTeams().get(oldTeamName).remove(player);
            setPacketField(packetPlayOutScoreboardTeam, "i", 4);
            setPacketField(packetPlayOutScoreboardTeam, "j", 149);
            for (Player p : Bukkit.getOnlinePlayers()) {
                ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardTeam);
            }
            // A new packet is built for the second step because the first still holds the old
            // team's name, its name list and mode 4.
            final PacketPlayOutScoreboardTeam newPacketPlayOutScoreboardTeam = new PacketPlayOutScoreboardTeam();
            this.teamRegistry.getTeams().get(newTeamName).add(player);
            setPacketField(newPacketPlayOutScoreboardTeam, "a", newTeamName);
            final Collection newNames = (Collection) getPacketField(newPacketPlayOutScoreboardTeam, "h").get(newPacketPlayOutScoreboardTeam);
            newNames.add(player.getName());
            setPacketField(newPacketPlayOutScoreboardTeam, "i", 3);
            setPacketField(newPacketPlayOutScoreboardTeam, "j", 149);
            for (Player p : Bukkit.getOnlinePlayers()) {
                ((CraftPlayer) p).getHandle().playerConnection.sendPacket(newPacketPlayOutScoreboardTeam);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * A later call for the same player hides the stored bar and overwrites its entry.
     */
    @Override
    public final void showBossBar(final Player player, final String name, final float percentage)
    {
        // An existing bar for this player is removed on the client first, so the old bar does not
        // stay alongside the new one.
        this.hideBossBar(player);
        // The colour PINK and the style PROGRESS are constant; callers choose only the title and
        // the progress.
        final BossBattleServer bossBattleServer = new BossBattleServer(new ChatComponentText(name), BossBattle.BarColor.PINK, BossBattle.BarStyle.PROGRESS);
        bossBattleServer.setProgress(percentage);
        // The map entry exists before the add packet leaves, so updateBossBar and hideBossBar can
        // find this bar afterwards.
        this.bossBars.put(player, bossBattleServer);
        final PacketPlayOutBoss packetPlayOutBoss = new PacketPlayOutBoss(PacketPlayOutBoss.Action.ADD, bossBattleServer);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutBoss);
    }

    @Override
    public final void updateBossBar(final Player player, final String name, final float percentage)
    {
        // Requires a bar stored by showBossBar and not yet removed by hideBossBar. Without one,
        // get yields null and the following call throws an uncaught NullPointerException.
        final BossBattleServer bossBattleServer = this.bossBars.get(player);
        // The bar in the map is changed in place, so later updates start from this title and
        // progress.
        bossBattleServer.a(new ChatComponentText(name));
        bossBattleServer.setProgress(percentage);
        // The name packet is sent before the progress packet; both read the same updated bar.
        final PacketPlayOutBoss packetPlayOutBossName = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_NAME, bossBattleServer);
        final PacketPlayOutBoss packetPlayOutBossPct = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_PCT, bossBattleServer);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutBossName);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutBossPct);
    }

    @Override
    public final void hideBossBar(final Player player)
    {
        // When no bar is stored, this method neither sends a packet nor changes the map.
        if (this.bossBars.containsKey(player))
        {
            // The stored bar is read into the remove packet before the map entry is deleted, since
            // get afterwards would return null.
            final PacketPlayOutBoss packetPlayOutBossRemove = new PacketPlayOutBoss(PacketPlayOutBoss.Action.REMOVE, this.bossBars.get(player));
            this.bossBars.remove(player);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutBossRemove);
        }
    }

    private static SoundEffect getSoundEffect(final String soundName)
    {
        // Looks up a MinecraftKey made from the name through SoundEffect.a.get. A null result is
        // turned into an IllegalStateException that includes the name.
        final SoundEffect localSoundEffect = SoundEffect.a.get(new MinecraftKey(soundName));
        if (localSoundEffect == null) {
            throw new IllegalStateException("Invalid Sound requested: " + soundName);
        }
        return localSoundEffect;
    }

    /**
     * getDeclaredField only sees fields declared on the packet's own class, not inherited ones.
     * The field is made accessible and then written. Every failure, such as a missing name or a
     * mismatched type, is printed and swallowed, so the caller continues with the field unchanged.
     */
    private static void setPacketField(final Object packet, final String fieldName, final Object value)
    {
        try
        {
            final Field f = packet.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            f.set(packet, value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same accessible lookup as setPacketField but returns the Field for reading.
     * Failures return null silently, and callers that invoke get on that null then throw
     * NullPointerException.
     */
    private static Field getPacketField(final Object packet, final String fieldName)
    {
        try
        {
            final Field f = packet.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
