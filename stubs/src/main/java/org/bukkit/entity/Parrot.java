// Stand-in for the Minecraft server's API (not served here): a tamed parrot of one colour.
package org.bukkit.entity;

public class Parrot extends Entity {
    public enum Variant { RED, BLUE, GREEN, CYAN, GRAY }

    private final Variant variant;

    public Parrot(Variant variant) {
        this.variant = variant;
    }

    public Variant getVariant() {
        return variant;
    }

    @Override
    public String toString() {
        return variant + " parrot";
    }
}
