/*
 * Sends particle, sound, scoreboard, team and boss-bar packets to players of a CraftBukkit server
 * built on the v1_11_R1 classes. Most packets start from their no-argument constructor.
 * setPacketField then writes their private fields by name through reflection, and sendPacket hands
 * them to one player's connection. Boss bars live in a per-player map: showBossBar fills it and
 * hideBossBar empties it, so updateBossBar needs an earlier showBossBar for that player. Of the
 * team methods, all except createTeam also change the shared TeamRegistry and broadcast to every
 * online player.
 */
package app.core.packet;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.minecraft.server.v1_11_R1.BossBattle;
import net.minecraft.server.v1_11_R1.BossBattleServer;
import net.minecraft.server.v1_11_R1.ChatComponentText;
import net.minecraft.server.v1_11_R1.EnumParticle;
import net.minecraft.server.v1_11_R1.IScoreboardCriteria;
import net.minecraft.server.v1_11_R1.MinecraftKey;
import net.minecraft.server.v1_11_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_11_R1.PacketPlayOutBoss;
import net.minecraft.server.v1_11_R1.PacketPlayOutNamedSoundEffect;
import net.minecraft.server.v1_11_R1.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.server.v1_11_R1.PacketPlayOutScoreboardObjective;
import net.minecraft.server.v1_11_R1.PacketPlayOutScoreboardScore;
import net.minecraft.server.v1_11_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_11_R1.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_11_R1.SoundCategory;
import net.minecraft.server.v1_11_R1.SoundEffect;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_11_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

/**
 * Every public method casts its Player to CraftPlayer to reach the connection, so each Player
 * passed in must be a CraftPlayer or a ClassCastException is thrown.
 */
public final class PacketSenderV1_11 implements PacketSender
{
    /**
     * Holds the bar last shown to each player. Only showBossBar adds an entry and only hideBossBar
     * drops one, so an entry stays until hideBossBar runs for that player.
     */
    private HashMap<Player, BossBattleServer> bossBars;
    /**
     * Taken once from TeamRegistry.getInstance() in the constructor and never replaced. addToTeam,
     * removeFromTeam and switchTeam change its team lists alongside the packets they send.
     */
    private TeamRegistry teamRegistry;

    public PacketSenderV1_11()
    {
        this.bossBars = new HashMap<>();
        this.teamRegistry = TeamRegistry.getInstance();
    }

    /**
     * Builds a PERFORM_RESPAWN client command and passes it to the connection's a method instead
     * of sendPacket. Nothing else happens here.
     */
    @Override
    public final void respawnPlayer(final Player player)
    {
        ((CraftPlayer) player).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
    }

    @Override
    public final void spawnParticles(final Player player, final ParticleType2 particleType, final boolean longRange, final double x, final double y, final double z, final float motionX, final float motionY, final float motionZ, final float particleSpeed, final int particleCount)
    {
        // If a field cannot be set, setPacketField only prints a stack trace. The packet is still
        // sent, with that field left at its default.
        final PacketPlayOutWorldParticles packetPlayOutWorldParticles = new PacketPlayOutWorldParticles();
        // EnumParticle.valueOf throws IllegalArgumentException when the name matches no constant.
        // The argument is evaluated before any field is written, so the exception leaves the
        // method and nothing is sent.
        setPacketField(packetPlayOutWorldParticles, "a", EnumParticle.valueOf(particleType.getName()));
        // The double coordinates are narrowed to float, which loses precision. For example,
        // 1.23456789 is stored as about 1.2345679.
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
        // getSoundEffect throws IllegalStateException for an unknown name. It is not caught here,
        // so it reaches the caller and no packet goes out.
        setPacketField(packetPlayOutNamedSoundEffect, "a", getSoundEffect(soundType.getName()));
        // The category is fixed to VOICE whatever sound is played.
        setPacketField(packetPlayOutNamedSoundEffect, "b", SoundCategory.VOICE);
        // Each coordinate is multiplied by 8 and then truncated toward zero by the int cast. x =
        // 10.3 gives 82.4 and so 82; x = -0.3 gives -2.4 and so -2.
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
        // The objective packet is sent first. displayObjective then sends a second packet that
        // names the same objectiveName, so both packets refer to one string.
        final PacketPlayOutScoreboardObjective packetPlayOutScoreboardObjective = new PacketPlayOutScoreboardObjective();
        setPacketField(packetPlayOutScoreboardObjective, "a", objectiveName);
        setPacketField(packetPlayOutScoreboardObjective, "b", displayName);
        setPacketField(packetPlayOutScoreboardObjective, "c", IScoreboardCriteria.EnumScoreboardHealthDisplay.INTEGER);
        // Primitive values reach setPacketField boxed, and Field.set unboxes them for primitive
        // fields. A boxed type that cannot widen to the field's type raises
        // IllegalArgumentException, which is printed and skipped.
        setPacketField(packetPlayOutScoreboardObjective, "d", 0);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardObjective);
        this.displayObjective(player, objectiveName);
    }

    /**
     * Private and reached only from createObjective. It writes 1 into field a and the objective's
     * name into field b, then sends to the same single player.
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
        // The REMOVE action is the only difference from setScore. The score is still written into
        // field c.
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
        // The CHANGE action is the only difference from removeScore. The packet reaches only the
        // given player, so other players' scoreboards stay as they were.
        setPacketField(packetPlayOutScoreboardScore, "d", PacketPlayOutScoreboardScore.EnumScoreboardAction.CHANGE);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutScoreboardScore);
    }

    @Override
    public final void createTeam(final Player player, final List<Player> players, final String teamName, final String prefix)
    {
        // The packet goes only to the given player, and the registry is not touched. Any exception
        // inside the try is dropped by the empty catch, so a failure leaves the caller with no
        // sign of it.
        try
        {
            final PacketPlayOutScoreboardTeam packetPlayOutScoreboardTeam = new PacketPlayOutScoreboardTeam();
            setPacketField(packetPlayOutScoreboardTeam, "a", teamName);
            setPacketField(packetPlayOutScoreboardTeam, "b", teamName);
            setPacketField(packetPlayOutScoreboardTeam, "c", prefix);
            // Player names are copied into a new list. An empty players list gives an empty name
            // collection, and the packet is still sent.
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
        // The registry is updated before the packet is built. If anything after that throws, the
        // player stays in the registry's team while no packet goes out, and the empty catch hides
        // the exception.
        try
        {
            final PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
            this.teamRegistry.getTeams().get(teamName).add(player);
            setPacketField(packet, "a", teamName);
            // The packet's existing collection in field h is read and appended to, not replaced.
            // If getPacketField returns null, calling get on it throws NullPointerException, which
            // the empty catch drops.
            final Collection names = (Collection) getPacketField(packet, "h").get(packet);
            names.add(player.getName());
            setPacketField(packet, "i", 3);
            setPacketField(packet, "j", 149);
            // The same packet object is sent to every online player, so all clients get the
            // change, not only the joining player.
            for (final Player p : Bukkit.getOnlinePlayers()) {
                ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public final void removeFromTeam(final Player player, final String teamName)
    {
        // The registry is changed only after field h has been read and filled, just before the
        // broadcast. A failure reading field h therefore leaves the registry untouched.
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
        // Runs in two halves that share one catch-all: first the player is removed from
        // oldTeamName and that is broadcast, then the player is added to newTeamName and that is
        // broadcast. An exception in the second half leaves the player out of the old team in the
        // registry and on clients, but not yet in the new one.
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
            // A second packet is built because the first already carries the old team name, its
            // name list and mode 4.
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
     * Calling this again for the same player hides the stored bar and overwrites its entry.
     */
    @Override
    public final void showBossBar(final Player player, final String name, final float percentage)
    {
        // If a bar is already stored for this player, its remove packet goes out first, so the
        // client does not keep the old bar beside the new one.
        this.hideBossBar(player);
        // The colour PINK and the style PROGRESS are fixed; only the title and progress come from
        // the caller.
        final BossBattleServer bossBattleServer = new BossBattleServer(new ChatComponentText(name), BossBattle.BarColor.PINK, BossBattle.BarStyle.PROGRESS);
        bossBattleServer.setProgress(percentage);
        // The bar is stored before the add packet is sent, so later updateBossBar and hideBossBar
        // calls find it.
        this.bossBars.put(player, bossBattleServer);
        final PacketPlayOutBoss packetPlayOutBoss = new PacketPlayOutBoss(PacketPlayOutBoss.Action.ADD, bossBattleServer);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutBoss);
    }

    @Override
    public final void updateBossBar(final Player player, final String name, final float percentage)
    {
        // showBossBar must have run for this player, with no hideBossBar since. Otherwise get
        // returns null and the next line throws an uncaught NullPointerException.
        final BossBattleServer bossBattleServer = this.bossBars.get(player);
        // The stored bar is changed in place, so the map entry keeps the new title and progress
        // for later calls.
        bossBattleServer.a(new ChatComponentText(name));
        bossBattleServer.setProgress(percentage);
        // Two packets go out, the name first and then the progress, both built from the same
        // updated bar.
        final PacketPlayOutBoss packetPlayOutBossName = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_NAME, bossBattleServer);
        final PacketPlayOutBoss packetPlayOutBossPct = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_PCT, bossBattleServer);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutBossName);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutBossPct);
    }

    @Override
    public final void hideBossBar(final Player player)
    {
        // With no stored bar this sends nothing and changes nothing.
        if (this.bossBars.containsKey(player))
        {
            // The remove packet is built from the stored bar before the entry is dropped, because
            // get after remove would return null.
            final PacketPlayOutBoss packetPlayOutBossRemove = new PacketPlayOutBoss(PacketPlayOutBoss.Action.REMOVE, this.bossBars.get(player));
            this.bossBars.remove(player);
            ((CraftPlayer) player).getHandle().playerConnection.sendPacket(packetPlayOutBossRemove);
        }
    }

    private static SoundEffect getSoundEffect(final String soundName)
    {
        // Looks up a MinecraftKey built from the name through SoundEffect.a.get. A null result
        // becomes an IllegalStateException naming the sound.
        final SoundEffect localSoundEffect = SoundEffect.a.get(new MinecraftKey(soundName));
        if (localSoundEffect == null) {
            throw new IllegalStateException("Invalid Sound requested: " + soundName);
        }
        return localSoundEffect;
    }

    /**
     * Looks the field up with getDeclaredField, which searches only the packet's own class and not
     * its superclasses, and makes it accessible before writing. Any failure, such as an unknown
     * name or a value of the wrong type, is printed and swallowed, so the caller carries on and
     * the field keeps its previous value.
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
     * Uses the same lookup as setPacketField but returns the accessible Field for the caller to
     * read. On any failure it returns null without printing, so a caller that calls get on the
     * result throws NullPointerException.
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
