/*
 * Builds server-internal packets and sends them straight to player connections to drive
 * client-side visuals: particles, sounds, a scoreboard objective with scores, name-tag teams and
 * one boss bar per player. Most packets are created empty, and setField then writes their declared
 * fields by reflection before they go to the player's connection. The team methods also keep the
 * shared TeamRegistry in step with what is sent. Membership changes are sent to every online
 * player, while team creation goes only to the given sender. Boss bars are tracked in a per-player
 * map, so updateBossBar relies on an earlier showBossBar, and hideBossBar clears the entry.
 */
package app.core.packet;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.minecraft.server.v1_14_R1.BossBattle;
import net.minecraft.server.v1_14_R1.BossBattleServer;
import net.minecraft.server.v1_14_R1.ChatComponentText;
import net.minecraft.server.v1_14_R1.EnumChatFormat;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.IScoreboardCriteria;
import net.minecraft.server.v1_14_R1.MinecraftKey;
import net.minecraft.server.v1_14_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_14_R1.PacketPlayOutBoss;
import net.minecraft.server.v1_14_R1.PacketPlayOutNamedSoundEffect;
import net.minecraft.server.v1_14_R1.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.server.v1_14_R1.PacketPlayOutScoreboardObjective;
import net.minecraft.server.v1_14_R1.PacketPlayOutScoreboardScore;
import net.minecraft.server.v1_14_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_14_R1.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_14_R1.ScoreboardServer;
import net.minecraft.server.v1_14_R1.SoundCategory;
import net.minecraft.server.v1_14_R1.SoundEffect;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

public final class HudPacketSender implements PacketSender{

	/**
	 * Holds the one live boss bar per player: showBossBar replaces it, updateBossBar reads it and
	 * hideBossBar removes it; it is keyed by the Player object, so an entry stays until
	 * hideBossBar runs for that key.
	 */
	private HashMap<Player, BossBattleServer> bossBars;
	/**
	 * Registry mapping a team name to its member collection; the add, remove and switch methods
	 * change it alongside the packets they send.
	 */
	private TeamRegistry teamManager;
	
	public HudPacketSender() {
		bossBars = new HashMap<>();
		teamManager = TeamRegistry.getInstance();
	}
	
	@Override
	public final void respawnPlayer(Player p) {
		((CraftPlayer)p).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
	}

	@Override
	public final void spawnParticles(Player p, ParticleType2 particleType, boolean longDistance, double x, double y, double z, float offsetX, float offsetY, float offsetZ, float extra, int count) {
		// Coordinates are narrowed from double to float, so very large or very precise values lose
		// precision in the packet.
		PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles();
		// lookupParticle throws IllegalStateException for an unknown key before setField is
		// reached, so the exception leaves this method and no packet is sent.
		setField(packet, "j", HudPacketSender.lookupParticle(particleType.getKey()));
		setField(packet, "a", (float)x);
		setField(packet, "b", (float)y);
		setField(packet, "c", (float)z);
		setField(packet, "d", Float.valueOf(offsetX));
		setField(packet, "e", Float.valueOf(offsetY));
		setField(packet, "f", Float.valueOf(offsetZ));
		setField(packet, "g", Float.valueOf(extra));
		setField(packet, "h", Integer.valueOf(count));
		setField(packet, "i", Boolean.valueOf(longDistance));
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public final void playSound(Player p, SoundType sound, double x, double y, double z, float volume, float pitch) {
		PacketPlayOutNamedSoundEffect packet = new PacketPlayOutNamedSoundEffect();
		setField(packet, "a", HudPacketSender.lookupSound(sound.getKey()));
		// The category is always VOICE, whatever SoundType is passed.
		setField(packet, "b", SoundCategory.VOICE);
		// Each coordinate is multiplied by 8 and truncated toward zero: x = 10.3 gives 82, and x =
		// -1.3 gives -10.
		setField(packet, "c", Integer.valueOf((int)(x*8)));
		setField(packet, "d", Integer.valueOf((int)(y*8)));
		setField(packet, "e", Integer.valueOf((int)(z*8)));
		setField(packet, "f", Float.valueOf(volume));
		setField(packet, "g", Float.valueOf(pitch));
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
	}

	@Override
	public final void createObjective(Player p, String objectiveName, String title) {
		PacketPlayOutScoreboardObjective objPacket = new PacketPlayOutScoreboardObjective();
		setField(objPacket, "a", objectiveName);
		setField(objPacket, "b", new ChatComponentText(title));
		setField(objPacket, "c", IScoreboardCriteria.EnumScoreboardHealthDisplay.INTEGER);
		setField(objPacket, "d", 0);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(objPacket);
		// The display packet follows on the same connection, so it refers to the objective just
		// sent and callers need not show it separately.
		this.displayObjective(p,objectiveName);
	}

	@Override
	public final void removeScore(Player p, String entry, String objectiveName, int score) {
		PacketPlayOutScoreboardScore pack = new PacketPlayOutScoreboardScore();
		setField(pack, "a", entry);
		setField(pack, "b", objectiveName);
		setField(pack, "c", Integer.valueOf(score));
		// This matches setScore field for field; only the action differs, and the score value is
		// still sent.
		setField(pack, "d", ScoreboardServer.Action.REMOVE);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(pack);
	}
	
	@Override
	public final void setScore(Player p, String entry, String objectiveName, int score) {
		PacketPlayOutScoreboardScore pack = new PacketPlayOutScoreboardScore();
		setField(pack, "a", entry);
		setField(pack, "b", objectiveName);
		setField(pack, "c", Integer.valueOf(score));
		setField(pack, "d", ScoreboardServer.Action.CHANGE);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(pack);
	}
	
	@Override
	public final void createTeam(Player sender, List<Player> players, String teamName, String prefix) {
		try {
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			setField(packet, "a", teamName);
			setField(packet, "b", new ChatComponentText(teamName));
			setField(packet, "c", new ChatComponentText(prefix));
			// The team name doubles as a color constant name, with any NONE replaced by WHITE: RED
			// gives EnumChatFormat.RED, but a name matching no constant makes valueOf throw
			// IllegalArgumentException, which the catch absorbs, so nothing is sent.
			setField(packet, "g", EnumChatFormat.valueOf(teamName.replace("NONE", "WHITE")));
			// Only the players' names are copied into the packet, not the Player objects.
			Collection<String> col = Lists.newArrayList();
			for (Player p : players) col.add(p.getName());
			setField(packet, "h", col);
			setField(packet, "i", Integer.valueOf(0));
			// After this, the creation packet goes to the sender's connection alone, not to all
			// online players.
			setField(packet, "j", Integer.valueOf(149));
			((CraftPlayer)sender).getHandle().playerConnection.sendPacket(packet);
		}catch (Exception e) {}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void addToTeam(Player p, String teamName) {
		try {
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			// The registry changes first, so any exception here ends the method before a packet is
			// built further or sent.
			this.teamManager.getTeams().get(teamName).add(p);//May throw nullpointer here
			setField(packet, "a", teamName);
			// Reads the collection the fresh packet already holds in h and appends to it, rather
			// than setting a new one.
			Collection<String> col = (Collection<String>) getField(packet, "h").get(packet);
			col.add(p.getName());
			// mode 3: add members to the team
			setField(packet, "i", Integer.valueOf(3));
			setField(packet, "j", Integer.valueOf(149));
			// This is broadcast to every online player so that all clients see p join, not only p.
			for (Player player : Bukkit.getOnlinePlayers()) ((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
		}catch (Exception e) {}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void removeFromTeam(Player p, String teamName) {
		try {
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			setField(packet, "a", teamName);
			setField(packet, "b", new ChatComponentText(teamName));
			Collection<String> col = (Collection<String>) getField(packet, "h").get(packet);
			col.add(p.getName());
			// mode 4: remove members from the team
			setField(packet, "i", Integer.valueOf(4));
			setField(packet, "j", Integer.valueOf(149));
			// Here the registry is updated after the packet is built but before it is broadcast.
			this.teamManager.getTeams().get(teamName).remove(p);//May throw nullpointer here
			for (Player player : Bukkit.getOnlinePlayers()) ((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
		}catch (Exception e) {}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void switchTeam(Player p, String oldTeam, String newTeam) {
		try {
			// The steps run in order: a mode-4 removal from oldTeam is recorded and broadcast,
			// then a mode-3 addition to newTeam follows. If anything in the second half throws,
			// the removal has already been recorded and sent.
			PacketPlayOutScoreboardTeam delPack = new PacketPlayOutScoreboardTeam();
			setField(delPack, "a", oldTeam);
			setField(delPack, "b", new ChatComponentText(oldTeam));
			Collection<String> col = (Collection<String>) getField(delPack, "h").get(delPack);
			col.add(p.getName());
			this.teamManager.getTeams().get(oldTeam).remove(p);//May throw nullpointer here
			setField(delPack, "i", Integer.valueOf(4));
			setField(delPack, "j", Integer.valueOf(149));
			for (Player player : Bukkit.getOnlinePlayers()) ((CraftPlayer)player).getHandle().playerConnection.sendPacket(delPack);
			PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
			this.teamManager.getTeams().get(newTeam).add(p);//May throw nullpointer here
			setField(packet, "a", newTeam);
			Collection<String> col2 = (Collection<String>) getField(packet, "h").get(packet);
			col2.add(p.getName());
			setField(packet, "i", Integer.valueOf(3));
			setField(packet, "j", Integer.valueOf(149));
			for (Player player : Bukkit.getOnlinePlayers()) ((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
		}catch (Exception e) {}
	}

	@Override
	public final void showBossBar(Player p, String text, float health) {
		// This sends a REMOVE for any existing bar first, so the client never holds two bars from
		// this map for p.
		this.hideBossBar(p);
		BossBattleServer bossBar = new BossBattleServer(
				new ChatComponentText(text),
				BossBattle.BarColor.PINK,
				BossBattle.BarStyle.PROGRESS);
		bossBar.setProgress(health);
		// The new bar replaces any map entry for p; updateBossBar will modify this same object.
		this.bossBars.put(p, bossBar);
		PacketPlayOutBoss bossBarAddPacket = new PacketPlayOutBoss(
				PacketPlayOutBoss.Action.ADD, bossBar);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(bossBarAddPacket);
	}

	@Override
	public final void updateBossBar(Player p, String text, float health) {
		// Precondition: showBossBar must have run for p, because the bar is taken only from the
		// map.
		BossBattleServer bossBar = this.bossBars.get(p);
		bossBar.a(new ChatComponentText(text));
		bossBar.setProgress(health);
		// The name and progress changes go out as two separate packets built from the same
		// modified bar.
		PacketPlayOutBoss bossBarUpdatePacket = new PacketPlayOutBoss(
				PacketPlayOutBoss.Action.UPDATE_NAME, bossBar);
		PacketPlayOutBoss bossBarHealthUpdatePacket = new PacketPlayOutBoss(
				PacketPlayOutBoss.Action.UPDATE_PCT, bossBar);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(bossBarUpdatePacket);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(bossBarHealthUpdatePacket);
	}

	@Override
	public final void hideBossBar(Player p) {
		// This does nothing when p has no bar, which is why showBossBar can call it
		// unconditionally.
		if (this.bossBars.containsKey(p)) {
			PacketPlayOutBoss bossBarRemovePacket = new PacketPlayOutBoss(
					PacketPlayOutBoss.Action.REMOVE,
					this.bossBars.get(p));
			// The REMOVE packet was built from the map entry above, so removing the entry here
			// does not affect what is sent.
			this.bossBars.remove(p);
			((CraftPlayer)p).getHandle().playerConnection.sendPacket(bossBarRemovePacket);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends net.minecraft.server.v1_14_R1.Particle<?>> T lookupParticle(String name) {
        // The unchecked cast hands callers the particle as whatever subtype they expect; a null
        // lookup result is turned into an IllegalStateException naming the key.
        T particle = (T) IRegistry.PARTICLE_TYPE.get(new MinecraftKey(name));
        if (particle == null) {
            throw new IllegalStateException("Invalid or unknown particle type: " + name);
        }
        return particle;
    }
	
	private static SoundEffect lookupSound(String name) {
		// As with particles, a null registry result becomes an IllegalStateException naming the
		// key, and it reaches the caller before any packet is sent.
		SoundEffect result = IRegistry.SOUND_EVENT.get(new MinecraftKey(name));
		if (result == null) throw new IllegalStateException("Invalid Sound requested: " + name);
		return result;
	}
	
	// Writes a private packet field by reflection; failures are only logged.
	private static void setField(Object packet, String fieldName, Object arg) {
		try {
			// getDeclaredField sees only fields declared on the packet's own class, not inherited
			// ones, so every name used must belong to that class.
			Field f = packet.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(packet, arg);
		}catch (Exception e) {e.printStackTrace();}
	}
	
	// Returns the accessible declared field, or null if it cannot be found.
	private static Field getField(Object packet, String fieldName) {
		try {
			// setAccessible is needed because the packet fields are written and read from outside
			// their class.
			Field f = packet.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			return f;
		}catch (Exception e) {return null;}
	}
	
	/**
	 * This is called only from createObjective; it writes just the slot value 1 and the objective
	 * name before sending.
	 */
	private void displayObjective(Player p, String objectiveName) {
		PacketPlayOutScoreboardDisplayObjective pack = new PacketPlayOutScoreboardDisplayObjective();
		setField(pack, "a", 1);
		setField(pack, "b", objectiveName);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(pack);
	}
	
}
