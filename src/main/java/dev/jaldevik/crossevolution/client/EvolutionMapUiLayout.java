/*
 * Splits the screen into header, search, map and details rectangles from the screen size alone.
 * Widths of at least 900 place the three areas side by side, and narrower screens give the map the
 * full width, with search and details as same-sized drawers anchored to the left and right edges.
 */
package dev.jaldevik.crossevolution.client;

public final class EvolutionMapUiLayout {
    public static final int WIDE_BREAKPOINT = 900;
    public static final int COMPACT_BREAKPOINT = 640;

    private EvolutionMapUiLayout() {
    }

    public enum Mode {
        WIDE,
        COMPACT,
        NARROW
    }

    /**
     * Containment is half-open, so a point on the right or bottom edge falls outside.
     */
    public record Rect(int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                    && mouseX < x + width
                    && mouseY >= y
                    && mouseY < y + height;
        }
    }

    public record Layout(
            Mode mode,
            int margin,
            int headerY,
            Rect search,
            Rect map,
            Rect details) {
    }

    public static Layout calculate(int width, int height) {
        int margin = 8;

        int headerY = margin;
        // The map starts 22 below the 8-pixel header top, at y=30. Its height is whatever remains
        // above the bottom margin, but never less than 100.
        int mapY = headerY + 22;

        int mapHeight = Math.max(
                100,
                height - mapY - margin);

        // Wide screens show search, map and details side by side; narrower ones use drawers over the map.
        if (width >= WIDE_BREAKPOINT) {
            // On a 1000 × 500 screen, search is min(192, 200) = 192 wide and details is 250 wide.
            // The side panels are 500 - 16 - 29 = 455 tall, the map spans x 207 to 735 (528 wide),
            // and it is 462 tall.
            int searchWidth = Math.max(
                    164,
                    Math.min(192, width / 5));

            int detailsWidth = Math.max(
                    224,
                    Math.min(272, width / 4));

            Rect search = new Rect(
                    margin,
                    headerY,
                    searchWidth,
                    height - margin * 2 - 29);

            int mapX = search.x() + search.width() + 7;

            int detailsX = width - margin - detailsWidth;

            Rect map = new Rect(
                    mapX,
                    mapY,
                    Math.max(160, detailsX - mapX - 7),
                    mapHeight);

            Rect details = new Rect(
                    detailsX,
                    headerY,
                    detailsWidth,
                    height - margin * 2 - 29);

            return new Layout(
                    Mode.WIDE,
                    margin,
                    headerY,
                    search,
                    map,
                    details);
        }

        Mode mode = width >= COMPACT_BREAKPOINT
                ? Mode.COMPACT
                : Mode.NARROW;

        Rect map = new Rect(
                margin,
                mapY,
                Math.max(160, width - margin * 2),
                mapHeight);

        // Compact drawers are 36% of the width, held within 190..238, so a width of 700 gives 238.
        // Narrow drawers span the width minus 32 but never drop below 190, so a width of 400 gives
        // 368.
        int drawerWidth = mode == Mode.COMPACT
                ? Math.min(
                238,
                Math.max(190, width * 36 / 100))
                : Math.max(190, width - margin * 4);

        int drawerHeight = height - margin * 2 - 29;

        Rect search = new Rect(
                margin + 4,
                headerY,
                drawerWidth,
                drawerHeight);

        // The details drawer is right-aligned 4 pixels inside the margin, mirroring the search
        // drawer's left inset.
        Rect details = new Rect(
                width - margin - drawerWidth - 4,
                headerY,
                drawerWidth,
                drawerHeight);

        return new Layout(
                mode,
                margin,
                headerY,
                search,
                map,
                details);
    }
}
