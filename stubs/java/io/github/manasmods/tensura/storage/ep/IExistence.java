// Stand-in for Tensura's IExistence (not on Maven Central): an entity's energy pools and awakening state.
package io.github.manasmods.tensura.storage.ep;

public interface IExistence {
    double getBaseMagicule();

    void setBaseMagicule(double value);

    double getBaseAura();

    void setBaseAura(double value);

    double getMagicule();

    void setMagicule(double value);

    double getAura();

    void setAura(double value);

    boolean isTrueDemonLord();

    void setTrueDemonLord(boolean value);

    boolean isTrueHero();

    void setTrueHero(boolean value);

    boolean isSpiritualForm();

    void setSpiritualForm(boolean value);

    void markDirty();
}
