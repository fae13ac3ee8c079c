// Stand-in for the mod loader's Mixin start-up: boots the real Mixin library once per JVM with the mod's mixin config.
package host.mixin;

import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

public final class MixinHost {
    public static final String CONFIG = "cross_evolution.mixins.json";

    private static TransformingClassLoader loader;

    private MixinHost() {
    }

    /** Boots once; later calls return the same loader. Prefixes name extra packages the loader leaves to its parent. */
    public static synchronized ClassLoader boot(String... parentFirst) {
        if (loader != null) {
            return loader;
        }
        TransformingClassLoader created = new TransformingClassLoader(MixinHost.class.getClassLoader(), List.of(parentFirst));
        HostMixinService.loader = created;
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        Mixins.addConfiguration(CONFIG);
        // The side is always CLIENT here, while a real loader sets it from the environment it runs
        // in.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.INIT);
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        loader = created;
        return created;
    }
}
