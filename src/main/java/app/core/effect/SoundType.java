package app.core.effect;

/**
 * A sound by its key in the server's sound registry, such as entity.player.levelup. That key is
 * both its name and its key.
 */
public final class SoundType {

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getKey() {
        return this.name;
    }
}
