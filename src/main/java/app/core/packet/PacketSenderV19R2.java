/*
 * Builds game packets for the v1_9_R2 server internals and delivers them through each player's
 * PlayerConnection. It covers particles, sounds, scoreboard objectives and scores, team
 * membership, boss bars and a forced respawn. Most packets are made with a no-argument constructor
 * and then filled field by field through setPacketField, which writes private fields by their
 * one-letter names using reflection. Each name and value type must therefore match the packet
 * class of this server build. The team methods also change the shared TeamRegistry, and all of
 * them except createTeam send to every online player. Boss bars are kept per player in a map, so
 * showBossBar must come before updateBossBar, and hideBossBar drops the entry.
 */
package app.core.packet;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.minecraft.server.v1_9_R2.BossBattle;
import net.minecraft.server.v1_9_R2.BossBattleServer;
import net.minecraft.server.v1_9_R2.ChatComponentText;
import net.minecraft.server.v1_9_R2.EnumParticle;
import net.minecraft.server.v1_9_R2.IScoreboardCriteria;
import net.minecraft.server.v1_9_R2.MinecraftKey;
import net.minecraft.server.v1_9_R2.PacketPlayInClientCommand;
import net.minecraft.server.v1_9_R2.PacketPlayOutBoss;
import net.minecraft.server.v1_9_R2.PacketPlayOutNamedSoundEffect;
import net.minecraft.server.v1_9_R2.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.server.v1_9_R2.PacketPlayOutScoreboardObjective;
import net.minecraft.server.v1_9_R2.PacketPlayOutScoreboardScore;
import net.minecraft.server.v1_9_R2.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_9_R2.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_9_R2.PlayerConnection;
import net.minecraft.server.v1_9_R2.SoundCategory;
import net.minecraft.server.v1_9_R2.SoundEffect;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_9_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

/**
 * Each instance has its own boss-bar map, so a bar shown through one instance can be updated or
 * hidden only through that instance.
 */
@SuppressWarnings({ "rawtypes", "deprecation" })
public final class PacketSenderV19R2 implements PacketSender {
	// One bar per player. showBossBar puts an entry, hideBossBar is the only remover, and
	// updateBossBar needs an entry to exist.
	private HashMap<Player, BossBattleServer> bossBars = new HashMap<>();
	// Registry taken once at construction. The team methods call get(teamName) on it and change
	// the result; a null result makes the next call throw, which each method's catch block
	// swallows.
	private TeamRegistry teams = TeamRegistry.getInstance();

	@Override
	public final void respawnPlayer(Player p) {
		// The packet is an incoming-side type (PacketPlayIn) carrying PERFORM_RESPAWN and is
		// passed to the connection's a method rather than to sendPacket.
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		PacketPlayInClientCommand respawnPacket = new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN);
		connection.a(respawnPacket);
	}

	@Override
	public final void spawnParticles(Player p, ParticleType2 particleType, boolean longDistance, double x, double y,
			double z, float offsetX, float offsetY, float offsetZ, float speed, int count) {
		// The double coordinates are cast to float, so precision drops at large values; for
		// example 30000000.7 is stored as 30000000.0.
		PacketPlayOutWorldParticles particles = new PacketPlayOutWorldParticles();
		// valueOf must match an enum constant name exactly; otherwise it throws
		// IllegalArgumentException before anything is sent.
		setPacketField(particles, "a", EnumParticle.valueOf(particleType.getName()));
		setPacketField(particles, "b", (float) x);
		setPacketField(particles, "c", (float) y);
		setPacketField(particles, "d", (float) z);
		setPacketField(particles, "e", offsetX);
		setPacketField(particles, "f", offsetY);
		setPacketField(particles, "g", offsetZ);
		setPacketField(particles, "h", speed);
		setPacketField(particles, "i", (int) count);
		setPacketField(particles, "j", (boolean) longDistance);
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		connection.sendPacket(particles);
	}

	@Override
	public final void playSound(Player p, SoundType sound, double x, double y, double z, float volume,
			float pitch) {
		// Coordinates are sent as integers equal to eight times the value, truncated toward zero,
		// so y = 64.9 gives 519 and y = -0.2 gives -1.
		PacketPlayOutNamedSoundEffect packet = new PacketPlayOutNamedSoundEffect();
		// An unknown sound name throws here, so no packet is sent in that case.
		setPacketField(packet, "a", lookupSound(sound.getName()));
		// VOICE is used for every sound regardless of its type.
		setPacketField(packet, "b", SoundCategory.VOICE);
		setPacketField(packet, "c", (int) (x * 8.0));
		setPacketField(packet, "d", (int) (y * 8.0));
		setPacketField(packet, "e", (int) (z * 8.0));
		setPacketField(packet, "f", (float) volume);
		// Pitch is multiplied by 63 and truncated, so 1.0 gives 63, 2.0 gives 126 and 0.5 gives
		// 31.
		setPacketField(packet, "g", (int) (pitch * 63.0f));
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		connection.sendPacket(packet);
	}

	@Override
	@SuppressWarnings("unused")
	public final void createObjective(Player p, String objectiveName, String displayName) {
		// The objective is sent before the display packet that names it, both on one connection,
		// so the client has the objective when told to show it. The slot is always 1.
		PacketPlayOutScoreboardObjective objective = new PacketPlayOutScoreboardObjective();
		setPacketField(objective, "a", objectiveName);
		setPacketField(objective, "b", displayName);
		setPacketField(objective, "c", IScoreboardCriteria.EnumScoreboardHealthDisplay.INTEGER);
		setPacketField(objective, "d", (int) 0);
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		connection.sendPacket(objective);
		PacketPlayOutScoreboardDisplayObjective display = new PacketPlayOutScoreboardDisplayObjective();
		setPacketField(display, "a", (int) 1);
		setPacketField(display, "b", objectiveName);
		connection.sendPacket(display);
	}

	// Sends just the display packet from createObjective, with slot 1, to a single player.
	private void displayObjective(Player p, String objectiveName) {
		PacketPlayOutScoreboardDisplayObjective display = new PacketPlayOutScoreboardDisplayObjective();
		setPacketField(display, "a", (int) 1);
		setPacketField(display, "b", objectiveName);
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		connection.sendPacket(display);
	}

	@Override
	public final void removeScore(Player p, String name, String objectiveName, int score) {
		// Identical to setScore apart from the REMOVE action written to d.
		PacketPlayOutScoreboardScore packet = new PacketPlayOutScoreboardScore();
		setPacketField(packet, "a", name);
		setPacketField(packet, "b", objectiveName);
		setPacketField(packet, "c", (int) score);
		setPacketField(packet, "d", PacketPlayOutScoreboardScore.EnumScoreboardAction.REMOVE);
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		connection.sendPacket(packet);
	}

	@Override
	public final void setScore(Player p, String name, String objectiveName, int score) {
		// Goes only to p, so every player's scoreboard needs its own call.
		PacketPlayOutScoreboardScore packet = new PacketPlayOutScoreboardScore();
		setPacketField(packet, "a", name);
		setPacketField(packet, "b", objectiveName);
		setPacketField(packet, "c", (int) score);
		setPacketField(packet, "d", PacketPlayOutScoreboardScore.EnumScoreboardAction.CHANGE);
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		connection.sendPacket(packet);
	}

	@Override
	public final void createTeam(Player sender, List<Player> players, String teamName, String prefix) {
		// Sent only to sender, with the names of all given players as members. An exception
		// reaching the catch, such as a failed cast or a null list, is ignored and nothing is
		// sent.
		try {
			PacketPlayOutScoreboardTeam setTeam = new PacketPlayOutScoreboardTeam();
			setPacketField(setTeam, "a", (String) teamName);
			setPacketField(setTeam, "b", (String) teamName);
			setPacketField(setTeam, "c", (String) prefix);
			// A fresh list is used here, whereas the membership methods append to the collection
			// already held in h.
			Collection<String> list = Lists.newArrayList();
			for (Player p : players)
				list.add(p.getName());
			setPacketField(setTeam, "h", list);
			setPacketField(setTeam, "i", (int) 0);
			setPacketField(setTeam, "j", (int) 149);
			CraftPlayer craftPlayer = (CraftPlayer) sender;
			PlayerConnection connection = craftPlayer.getHandle().playerConnection;
			connection.sendPacket(setTeam);
		} catch (Exception exception) {
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void addToTeam(Player p, String teamName) {
		try {
			// The registry is updated before the packet exists, so an exception later on leaves p
			// registered while no client is informed.
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			teams.getTeams().get(teamName).add(p);
			setPacketField(packet, "a", (String) teamName);
			// Reads the packet's own h collection and appends in place. If the field is not found,
			// getPacketField returns null and the chained get throws into the catch.
			Collection<String> list = (Collection<String>) getPacketField(packet, "h").get(packet);
			list.add(p.getName());
			setPacketField(packet, "i", (int) 3);
			setPacketField(packet, "j", (int) 149);
			// Sent to all online players, so every client learns of the new member, not only p.
			for (Player all : Bukkit.getOnlinePlayers()) {
				CraftPlayer craftPlayer = (CraftPlayer) all;
				PlayerConnection connection = craftPlayer.getHandle().playerConnection;
				connection.sendPacket(packet);
			}
		} catch (Exception exception) {
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void removeFromTeam(Player p, String teamName) {
		try {
			PacketPlayOutScoreboardTeam destroy = new PacketPlayOutScoreboardTeam();
			setPacketField(destroy, "a", (String) teamName);
			setPacketField(destroy, "b", (String) teamName);
			// The member list again holds only p's name; this packet also sets b to the team name.
			Collection<String> list = (Collection<String>) getPacketField(destroy, "h").get(destroy);
			list.add(p.getName());
			setPacketField(destroy, "i", (int) 4);
			setPacketField(destroy, "j", (int) 149);
			// The registry removal sits between setting the fields and the broadcast; if it
			// throws, nobody receives the packet.
			teams.getTeams().get(teamName).remove(p);
			for (Player all : Bukkit.getOnlinePlayers()) {
				CraftPlayer craftPlayer = (CraftPlayer) all;
				PlayerConnection connection = craftPlayer.getHandle().playerConnection;
				connection.sendPacket(destroy);
			}
		} catch (Exception exception) {
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void switchTeam(Player p, String oldTeamName, String newTeamName) {
		try {
			// Two ordered broadcasts: the removal from oldTeamName, then the addition to
			// newTeamName. An exception in the second part leaves the first part's packets and
			// registry change in effect.
			PacketPlayOutScoreboardTeam destroy = new PacketPlayOutScoreboardTeam();
			setPacketField(destroy, "a", (String) oldTeamName);
			setPacketField(destroy, "b", (String) oldTeamName);
			Collection<String> list = (Collection<String>) getPacketField(destroy, "h").get(destroy);
			list.add(p.getName());
			teams.getTeams().get(oldTeamName).remove(p);
			setPacketField(destroy, "i", (int) 4);
			setPacketField(destroy, "j", (int) 149);
			for (Player all : Bukkit.getOnlinePlayers()) {
				CraftPlayer craftPlayer = (CraftPlayer) all;
				PlayerConnection connection = craftPlayer.getHandle().playerConnection;
				connection.sendPacket(destroy);
			}
			// A second packet is created instead of reusing destroy, which still names the old
			// team and the removal.
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			teams.getTeams().get(newTeamName).add(p);
			setPacketField(packet, "a", (String) newTeamName);
			Collection<String> list2 = (Collection<String>) getPacketField(packet, "h").get(packet);
			list2.add(p.getName());
			setPacketField(packet, "i", (int) 3);
			setPacketField(packet, "j", (int) 149);
			for (Player all : Bukkit.getOnlinePlayers()) {
				CraftPlayer craftPlayer = (CraftPlayer) all;
				PlayerConnection connection = craftPlayer.getHandle().playerConnection;
				connection.sendPacket(packet);
			}
		} catch (Exception exception) {
		}
	}

	// Showing again for the same player first hides the bar shown before, so the player never
	// keeps a bar that is no longer tracked.
	@Override
	public final void showBossBar(Player p, String text, float percentage) {
		hideBossBar(p);
		// A new bar is created on every call, with a fixed pink colour and progress style; only
		// text and percentage come from the caller.
		BossBattleServer bossBar = new BossBattleServer(new ChatComponentText(text), BossBattle.BarColor.PINK,
				BossBattle.BarStyle.PROGRESS);
		bossBar.setProgress(percentage);
		// Put in the map before sending so that later updates and hides reach this same object.
		bossBars.put(p, bossBar);
		PacketPlayOutBoss packet = new PacketPlayOutBoss(PacketPlayOutBoss.Action.ADD, bossBar);
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		connection.sendPacket(packet);
	}

	@Override
	public final void updateBossBar(Player p, String text, float percentage) {
		// Nothing checks for a missing entry: without an earlier showBossBar, get returns null and
		// setting title throws NullPointerException.
		BossBattleServer bossBar = bossBars.get(p);
		bossBar.title = new ChatComponentText(text);
		bossBar.setProgress(percentage);
		// Both the title and progress changed, so one packet for the name and one for the
		// percentage are built from the same bar and sent in turn.
		PacketPlayOutBoss packet = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_NAME, bossBar);
		PacketPlayOutBoss packet2 = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_PCT, bossBar);
		CraftPlayer craftPlayer = (CraftPlayer) p;
		PlayerConnection connection = craftPlayer.getHandle().playerConnection;
		connection.sendPacket(packet);
		connection.sendPacket(packet2);
	}

	@Override
	public final void hideBossBar(Player p) {
		// A player with no entry gets nothing, so showBossBar may call this every time.
		if (bossBars.containsKey(p)) {
			// The packet is created from the stored bar before the entry leaves the map.
			PacketPlayOutBoss packet = new PacketPlayOutBoss(PacketPlayOutBoss.Action.REMOVE, bossBars.get(p));
			bossBars.remove(p);
			CraftPlayer craftPlayer = (CraftPlayer) p;
			PlayerConnection connection = craftPlayer.getHandle().playerConnection;
			connection.sendPacket(packet);
		}
	}

	// Looks the name up as a MinecraftKey; null turns into an IllegalStateException carrying the
	// requested name.
	private static SoundEffect lookupSound(String name) {
		SoundEffect soundEffect;
		if ((soundEffect = SoundEffect.a.get(new MinecraftKey(name))) == null)
			throw new IllegalStateException("Invalid Sound requested: " + name);
		return soundEffect;
	}

	// Only fields declared directly on the packet class are found, not inherited ones. Errors are
	// printed and then ignored, so a wrong name or type leaves the field at its default while the
	// caller still sends the packet.
	private static void setPacketField(Object packet, String field, Object argument) {
		try {
			Field f = packet.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(packet, argument);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Gives back the accessible Field, or null when the name is not declared. Callers call get on
	// it straight away, so null becomes a NullPointerException within their try blocks.
	private static Field getPacketField(Object packet, String field) {
		try {
			Field f = packet.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f;
		} catch (Exception exception) {
			return null;
		}
	}
}
