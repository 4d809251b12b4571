package app.core.effect;

/**
 * A particle under both of its names: the EnumParticle constant that the 1.9 to 1.12 senders look
 * up (such as FLAME), and its key in the particle registry of 1.13 and later (such as flame).
 */
public final class ParticleType2 {

    private final String name;
    private final String key;

    public ParticleType2(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return this.name;
    }

    public String getKey() {
        return this.key;
    }
}
