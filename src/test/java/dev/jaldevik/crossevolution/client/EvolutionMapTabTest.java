package dev.jaldevik.crossevolution.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jaldevik.crossevolution.mixin.client.SimpleButtonAccessor;

import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import host.Lines;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Job 19: Tensura's menu gets the Evolution Map tab (the ScreenHelper mixin, or the screen-init fallback), which opens the map. */
class EvolutionMapTabTest {
    private static final Minecraft CLIENT = Lines.game().client;

    @Test
    void theMenuTabOpensTheMap() {
        Screens.freshHuman();
        for (String menu : new String[] {"status", "evolution"}) {
            Lines.run("screen " + menu);
            // The children are copied so the rack stays fixed while the tab switches screens.
            List<GuiEventListener> rack = new ArrayList<>(CLIENT.screen.children());
            // The map tab takes the placeholder's slot and the "coming soon" placeholder moves one slot down.
            assertEquals(mapTab(rack).getY() + 26, comingSoon(rack).getY());
            assertTrue(Lines.run("tab map").contains("EvolutionMapScreen \"Evolution Map\" is open"));
            assertInstanceOf(EvolutionMapScreen.class, CLIENT.screen);
        }
        Screens.close();
    }

    @Test
    void withoutTheMixinTabTheInitEventPutsTheTabInThePlaceholdersSlot() {
        Screens.freshHuman();
        // With no screen open the mixin adds no tab: the rack is Tensura's own, as it is when the mixin is absent.
        List<GuiEventListener> rack = new ArrayList<>(ScreenHelper.getMenuTabs(0, 372, 198));
        assertFalse(rack.stream().anyMatch(EvolutionMapTabButton.class::isInstance));
        AbstractWidget placeholder = comingSoon(rack);
        MainScreen status = new MainScreen();
        // The event adds to and removes from the rack list itself, so the listener's changes show
        // up in it.
        ScreenEvent.Init.Post init = new ScreenEvent.Init.Post(status, rack, rack::add, rack::remove);
        NeoForge.EVENT_BUS.post(init);
        AbstractWidget tab = mapTab(rack);
        assertFalse(rack.contains(placeholder));
        // The tab takes the placeholder's exact position.
        assertEquals(List.of(placeholder.getX(), placeholder.getY()), List.of(tab.getX(), tab.getY()));
        // A second post must not add a second tab.
        NeoForge.EVENT_BUS.post(init);
        assertEquals(1, rack.stream().filter(EvolutionMapTabButton.class::isInstance).count());
        // The fallback's tab opens the map over the screen it was added to, and Escape returns there.
        ((SimpleButton) tab).onPress();
        assertInstanceOf(EvolutionMapScreen.class, CLIENT.screen);
        Lines.run("key escape");
        assertSame(status, CLIENT.screen);
        Screens.close();
    }

    private static AbstractWidget mapTab(List<GuiEventListener> rack) {
        return (AbstractWidget) rack.stream().filter(EvolutionMapTabButton.class::isInstance).findFirst().orElseThrow();
    }

    private static AbstractWidget comingSoon(List<GuiEventListener> rack) {
        // The placeholder is known only by its tooltip, which is read through the accessor mixin
        // and compared with Tensura's coming-soon text.
        return (AbstractWidget) rack.stream().filter(w -> w instanceof SimpleButton button
                && ScreenHelper.getComingSoonComponent().getString().equals(
                        ((SimpleButtonAccessor) button).crossEvolution$getTooltip().getString()))
                .findFirst().orElseThrow();
    }
}
