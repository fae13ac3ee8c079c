package dev.jaldevik.crossevolution.family;

/**
 * Broad, deliberately inclusive taxonomy of race families.
 */
public enum RaceFamily {
    /**
     * The constants are listed in declaration order, so inserting an entry shifts the ordinal of
     * every later constant.
     */
    UNKNOWN, SLIME, DRAGON, CHIMERA, DEMON, UNDEAD, SPIRIT, CELESTIAL, FEY,
    BEAST, INSECT, ABERRATION, CONSTRUCT, LIVING_WEAPON, MACHINE, PLANT,
    AQUATIC, AVIAN, GIANT, ALIEN, PARASITIC, ARCANE, SHADOW, COSMIC, OTHERWORLDLY, HUMANOID
}
