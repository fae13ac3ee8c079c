// Stand-in for NeoForge's EventBusSubscriber (not on Maven Central): a class whose static listeners the loader registers on the game bus.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /**
     * No defaults here, unlike NeoForge.
     */
    String modid();

    Dist[] value();
}
