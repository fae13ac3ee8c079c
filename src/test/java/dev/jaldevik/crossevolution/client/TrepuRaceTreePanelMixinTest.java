package dev.jaldevik.crossevolution.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Lines;
import host.mixin.HostMixinService;

import org.junit.jupiter.api.Test;

/**
 * Job 23: the optional add-on's tree panel is absent from this game; the @Pseudo mixin that waits for it is skipped
 * without a word about it, and every other client mixin of its config is applied.
 */
class TrepuRaceTreePanelMixinTest {
    @Test
    void anAbsentTargetIsSkippedSilently() {
        // The class is looked up with initialize=false, which checks that it is absent without
        // running any of its code.
        assertThrows(ClassNotFoundException.class,
                () -> Class.forName("com.tensura_trepu.client.RaceEvolutionTreePanel", false, getClass().getClassLoader()));
        assertTrue(HostMixinService.WARNINGS.stream().noneMatch(warning -> warning.contains("TrepuRaceTreePanelMixin")),
                HostMixinService.WARNINGS.toString());
        Screens.freshHuman();
        // The status and evolution screens and the overlay are all used before the applied mixins
        // are listed, so their targets are there to report.
        String applied = Lines.run("screen status", "text", "screen evolution", "text", "analyze", "mixins");
        Screens.close();
        for (String mixin : new String[] {"ScreenHelper <- [ScreenHelperMixin]", "MainScreen <- [MainScreenMixin]",
                "EvolutionScreen <- [EvolutionScreenMixin]", "OverlayHandler <- [OverlayHandlerMixin]"}) {
            assertTrue(applied.contains(mixin), mixin + " in\n" + applied);
        }
    }
}
