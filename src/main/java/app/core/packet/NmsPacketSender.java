/*
 * Sends per-player visual and scoreboard effects by building server packets directly and writing
 * them to each player's connection. Most packets are created empty and filled through
 * setPacketField, which writes private fields by name via reflection, so a wrong field name only
 * prints a stack trace and the packet goes out with that field at its default. Boss bars are kept
 * per player in bossBars, so showBossBar, updateBossBar and hideBossBar share that state, and
 * updateBossBar needs an earlier showBossBar. The team methods change TeamRegistry along with the
 * packets and send to every online player, except createTeam, which sends only to the given
 * sender.
 */
package app.core.packet;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.minecraft.server.v1_10_R1.BossBattle;
import net.minecraft.server.v1_10_R1.BossBattleServer;
import net.minecraft.server.v1_10_R1.ChatComponentText;
import net.minecraft.server.v1_10_R1.EnumParticle;
import net.minecraft.server.v1_10_R1.IScoreboardCriteria;
import net.minecraft.server.v1_10_R1.MinecraftKey;
import net.minecraft.server.v1_10_R1.PacketPlayInClientCommand;
import net.minecraft.server.v1_10_R1.PacketPlayOutBoss;
import net.minecraft.server.v1_10_R1.PacketPlayOutNamedSoundEffect;
import net.minecraft.server.v1_10_R1.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.server.v1_10_R1.PacketPlayOutScoreboardObjective;
import net.minecraft.server.v1_10_R1.PacketPlayOutScoreboardScore;
import net.minecraft.server.v1_10_R1.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_10_R1.PacketPlayOutWorldParticles;
import net.minecraft.server.v1_10_R1.SoundCategory;
import net.minecraft.server.v1_10_R1.SoundEffect;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_10_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import app.core.TeamRegistry;
import app.core.effect.ParticleType2;
import app.core.effect.SoundType;

public final class NmsPacketSender
  implements PacketSender
{
  /**
   * Taken from the TeamRegistry singleton at construction; addToTeam, removeFromTeam and
   * switchTeam change its team collections.
   */
  private TeamRegistry teamRegistry;
  /**
   * One bar per player; a second showBossBar for the same player hides and replaces the stored bar.
   */
  private HashMap<Player, BossBattleServer> bossBars;

  public NmsPacketSender()
  {
    this.bossBars = new HashMap<>();
    this.teamRegistry = TeamRegistry.getInstance();
  }

  /**
   * Builds a PERFORM_RESPAWN client command and hands it to the player's connection through a,
   * rather than through sendPacket as every other method here does.
   */
  @Override
  public final void respawnPlayer(Player p) {
    ((CraftPlayer)p).getHandle().playerConnection.a(new PacketPlayInClientCommand(PacketPlayInClientCommand.EnumClientCommand.PERFORM_RESPAWN));
  }

  @Override
  public final void spawnParticles(Player p, ParticleType2 particleType, boolean longRange, double x, double y, double z, float offsetX, float offsetY, float offsetZ, float speed, int count) {
    PacketPlayOutWorldParticles packet = new PacketPlayOutWorldParticles();
    // valueOf runs before setPacketField, so a name with no matching EnumParticle constant throws
    // IllegalArgumentException out of this method and nothing is sent.
    setPacketField(packet, "a", EnumParticle.valueOf(particleType.getName()));
    // Coordinates are narrowed to float, so large values lose precision; for example 12345678.9 is
    // sent as 12345679.0.
    setPacketField(packet, "b", Float.valueOf((float)x));
    setPacketField(packet, "c", Float.valueOf((float)y));
    setPacketField(packet, "d", Float.valueOf((float)z));
    setPacketField(packet, "e", Float.valueOf(offsetX));
    setPacketField(packet, "f", Float.valueOf(offsetY));
    setPacketField(packet, "g", Float.valueOf(offsetZ));
    setPacketField(packet, "h", Float.valueOf(speed));
    setPacketField(packet, "i", Integer.valueOf(count));
    setPacketField(packet, "j", Boolean.valueOf(longRange));

    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
  }

  @Override
  public final void playSound(Player p, SoundType sound, double x, double y, double z, float volume, float pitch)
  {
    PacketPlayOutNamedSoundEffect packet = new PacketPlayOutNamedSoundEffect();
    // An unknown sound name makes lookupSound throw IllegalStateException, which is not caught
    // here, so no packet is sent.
    setPacketField(packet, "a", lookupSound(sound.getName()));
    // Every sound goes out in the VOICE category, whatever SoundType is passed.
    setPacketField(packet, "b", SoundCategory.VOICE);
    // Coordinates are sent as fixed-point values (multiplied by 8)
    setPacketField(packet, "c", Integer.valueOf((int)(x * 8.0D)));
    setPacketField(packet, "d", Integer.valueOf((int)(y * 8.0D)));
    setPacketField(packet, "e", Integer.valueOf((int)(z * 8.0D)));
    setPacketField(packet, "f", Float.valueOf(volume));
    setPacketField(packet, "g", Float.valueOf(pitch));

    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
  }

  @Override
  public final void createObjective(Player p, String name, String displayName) {
    PacketPlayOutScoreboardObjective packet = new PacketPlayOutScoreboardObjective();
    setPacketField(packet, "a", name);
    setPacketField(packet, "b", displayName);
    setPacketField(packet, "c", IScoreboardCriteria.EnumScoreboardHealthDisplay.INTEGER);
    setPacketField(packet, "d", Integer.valueOf(0));
    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);

    // Sent after the objective packet because the display packet refers to the objective only by
    // name.
    showDisplayObjective(p, name);
  }

  private void showDisplayObjective(Player p, String name) {
    PacketPlayOutScoreboardDisplayObjective packet = new PacketPlayOutScoreboardDisplayObjective();
    setPacketField(packet, "a", Integer.valueOf(1));
    setPacketField(packet, "b", name);
    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
  }

  /**
   * Identical to setScore except for the REMOVE action; the score value is still written into the
   * packet.
   */
  @Override
  public final void removeScore(Player p, String playerName, String table, int score) {
    PacketPlayOutScoreboardScore packet = new PacketPlayOutScoreboardScore();
    setPacketField(packet, "a", playerName);
    setPacketField(packet, "b", table);
    setPacketField(packet, "c", Integer.valueOf(score));
    setPacketField(packet, "d", PacketPlayOutScoreboardScore.EnumScoreboardAction.REMOVE);
    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
  }

  @Override
  public final void setScore(Player p, String playerName, String table, int score)
  {
    PacketPlayOutScoreboardScore packet = new PacketPlayOutScoreboardScore();
    setPacketField(packet, "a", playerName);
    setPacketField(packet, "b", table);
    setPacketField(packet, "c", Integer.valueOf(score));
    setPacketField(packet, "d", PacketPlayOutScoreboardScore.EnumScoreboardAction.CHANGE);
    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
  }

  /**
   * Sends a mode 0 packet listing the name of every given player, to the sender alone.
   * TeamRegistry is neither checked nor updated, and any exception is swallowed, so a failure
   * before sending leaves no trace.
   */
  @Override
  public final void createTeam(Player sender, List<Player> players, String teamName, String prefix) {
    try {
      PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
      setPacketField(packet, "a", teamName);
      setPacketField(packet, "b", teamName);
      setPacketField(packet, "c", prefix);
      Collection col = Lists.newArrayList();
      for (Player p : players) {
        col.add(p.getName());
      }
      setPacketField(packet, "h", col);
      setPacketField(packet, "i", Integer.valueOf(0));
      setPacketField(packet, "j", Integer.valueOf(149));

      ((CraftPlayer)sender).getHandle().playerConnection.sendPacket(packet);
    }
    catch (Exception ex) {  } 
  }

  /**
   * Updates the registry first, then sends a mode 3 packet naming only this player to every online
   * player. Any exception, including one from the registry lookup, is swallowed; if it happens
   * before the loop, no client is told.
   */
  @Override
  public final void addToTeam(Player p, String teamName) {
    try {
      PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();

      this.teamRegistry.getTeams().get(teamName).add(p);

      setPacketField(packet, "a", teamName);
      // Appends to the collection that the new packet already holds instead of replacing it; if
      // the field cannot be found, getPacketField returns null and the resulting
      // NullPointerException lands in the catch.
      Collection c = (Collection)getPacketField(packet, "h").get(packet);
      c.add(p.getName());

      setPacketField(packet, "i", Integer.valueOf(3));
      setPacketField(packet, "j", Integer.valueOf(149));

      for (Player player : Bukkit.getOnlinePlayers())
        ((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Builds a mode 4 packet naming the player. The registry removal runs after the packet is built
   * but before the broadcast, so an exception from that lookup stops the broadcast.
   */
  @Override
  public final void removeFromTeam(Player p, String teamName) {
    try {
      PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
      setPacketField(packet, "a", teamName);
      setPacketField(packet, "b", teamName);

      Collection c = (Collection)getPacketField(packet, "h").get(packet);
      c.add(p.getName());

      setPacketField(packet, "i", Integer.valueOf(4));
      setPacketField(packet, "j", Integer.valueOf(149));

      this.teamRegistry.getTeams().get(teamName).remove(p);

      for (Player player : Bukkit.getOnlinePlayers())
        ((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Two broadcasts in order: a mode 4 packet for from, then a mode 3 packet for to. If the lookup
   * of to throws, the player has already been removed from from in the registry and on clients,
   * and the swallowed exception leaves them in neither team.
   */
  @Override
  public final void switchTeam(Player p, String from, String to) {
    try {
      PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam();
      setPacketField(packet, "a", from);
      setPacketField(packet, "b", from);

      Collection c = (Collection)getPacketField(packet, "h").get(packet);
      c.add(p.getName());
      this.teamRegistry.getTeams().get(from).remove(p);

      setPacketField(packet, "i", Integer.valueOf(4));
      setPacketField(packet, "j", Integer.valueOf(149));

      for (Player player : Bukkit.getOnlinePlayers()) {
        ((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
      }

      // A fresh packet is built because the first one still carries the name and player list of
      // from.
      packet = new PacketPlayOutScoreboardTeam();
      this.teamRegistry.getTeams().get(to).add(p);
      setPacketField(packet, "a", to);
      c = (Collection)getPacketField(packet, "h").get(packet);
      c.add(p.getName());

      setPacketField(packet, "i", Integer.valueOf(3));
      setPacketField(packet, "j", Integer.valueOf(149));

      for (Player player : Bukkit.getOnlinePlayers())
        ((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
    }
    catch (Exception ex)
    {
    }
  }

  @Override
  public final void showBossBar(Player p, String title, float percentage) {
    hideBossBar(p);
    BossBattleServer bar = new BossBattleServer(new ChatComponentText(title), BossBattle.BarColor.PINK, BossBattle.BarStyle.PROGRESS);
    bar.setProgress(percentage);

    this.bossBars.put(p, bar);

    PacketPlayOutBoss packet = new PacketPlayOutBoss(PacketPlayOutBoss.Action.ADD, bar);
    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
  }

  @Override
  public final void updateBossBar(Player p, String newTitle, float percentage)
  {
    // Throws NullPointerException when showBossBar was never called for p or hideBossBar has since
    // removed the bar; nothing here catches it.
    BossBattleServer bar = this.bossBars.get(p);
    bar.title = new ChatComponentText(newTitle);
    bar.setProgress(percentage);

    // Name and progress go out as two separate packets, both read from the bar that was just
    // updated.
    PacketPlayOutBoss titlePacket = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_NAME, bar);
    PacketPlayOutBoss percentPacket = new PacketPlayOutBoss(PacketPlayOutBoss.Action.UPDATE_PCT, bar);
    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(titlePacket);
    ((CraftPlayer)p).getHandle().playerConnection.sendPacket(percentPacket);
  }

  @Override
  public final void hideBossBar(Player p) {
    if (this.bossBars.containsKey(p)) {
      // The REMOVE packet is built from the stored bar before the entry is removed, since it needs
      // that bar.
      PacketPlayOutBoss packet = new PacketPlayOutBoss(PacketPlayOutBoss.Action.REMOVE, this.bossBars.get(p));

      this.bossBars.remove(p);
      ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
    }
  }
  /**
   * Resolves the name as a MinecraftKey and turns a null lookup result into an
   * IllegalStateException carrying the requested name.
   */
  private static SoundEffect lookupSound(String name) {
    MinecraftKey key = new MinecraftKey(name);
    SoundEffect soundEffect = SoundEffect.a.get(key);

    if (soundEffect == null) {
      throw new IllegalStateException("Invalid Sound requested: " + name);
    }

    return soundEffect;
  }

  // Sets a private packet field by name via reflection
  private static void setPacketField(Object packet, String fieldName, Object argument)
  {
    // getDeclaredField looks only at the packet's own class, not its superclasses. Any failure,
    // including a value of the wrong type, is printed and ignored, and the caller goes on to send
    // the packet.
    try {
      Field f = packet.getClass().getDeclaredField(fieldName);
      f.setAccessible(true);
      f.set(packet, argument);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  // Returns an accessible packet field, or null if it cannot be found
  private static Field getPacketField(Object packet, String field) {
    // Unlike setPacketField this prints nothing; callers that call get on the result rely on their
    // own catch when null comes back.
    try {
      Field f = packet.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f;
    } catch (Exception ex) {
    }
    return null;
  }
}
