/*
 * Shortens a race name to a mutation label. It strips § formatting codes, splits on whitespace,
 * drops lone dashes and returns fixed family labels where they apply. Otherwise it trims leading
 * rank words, leading rare words whose remainder is a registered race, trailing life-stage words,
 * and a registered race after a special word. The caller's Context supplies race lookups and word
 * frequencies, and every trim keeps at least one word.
 */
package dev.jaldevik.crossevolution.client;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Derives short mutation labels from race names by stripping rank, life-stage and similar marker words.
 */
public final class MutationLabels {
    private MutationLabels() {
    }

    /**
     * All of these lists are matched case-insensitively. Strong ranks are always stripped, while
     * weak ranks are stripped only when the words after them form a registered race.
     */
    public static final String[] RANKING_STRONG = {"Lesser", "Greater", "Arch", "Fledgling", "Whisper", "Complete"};
    public static final String[] RANKING_WEAK = {"Middle", "Upper", "Lower", "High", "Divine", "Supreme", "Ultimate"};
    public static final String[] LIFESTAGE = {"Egg", "Baby", "Child", "Larva", "Pupa", "Cub"};
    public static final String[] SPECIAL = {"Restricted", "Enlightened", "Awakened", "Cursed", "Blessed", "Heavenly"};

    /**
     * Keys are whole lowercased cleaned names, looked up before any trimming.
     */
    public static final Map<String, String> FAMILY_LABELS = Map.of(
            "restricted human", "Restricted",
            "restricted saint", "Restricted",
            "attuned wyrm", "Wyrm",
            "dokkaebi egg", "Dokkaebi");

    public static String cleanRaceName(String name) {
        // Removes each § together with the character after it, then trims; null becomes an empty
        // string.
        return name == null ? "" : name.replaceAll("§.", "").trim();
    }

    public interface Context {
        boolean isRegisteredRace(String lowercaseName);

        int wordFrequency(String word);
    }

    /**
     * Matches are case-insensitive and must fall on word boundaries. "Greater Slime" is in the
     * same tree as "slime", but "Slimeling" is not. An empty name on either side never matches.
     */
    public static boolean isSameTree(String currentRaceName, String originLabel) {
        String current = cleanRaceName(currentRaceName).toLowerCase(Locale.ROOT);
        String label = cleanRaceName(originLabel).toLowerCase(Locale.ROOT);
        if (current.isEmpty() || label.isEmpty()) {
            return false;
        }

        return current.equals(label)
                || current.endsWith(" " + label)
                || current.startsWith(label + " ");
    }

    public static String mutationLabel(String originName, Context ctx) {
        String clean = cleanRaceName(originName);
        if (clean.isEmpty()) {
            return clean;
        }

        String[] words = Arrays.stream(clean.split("\\s+"))
                .filter(w -> !w.equals("-"))
                .toArray(String[]::new);
        if (words.length == 0) {
            return clean;
        }

        // The family check sees the full cleaned name, including any dashes that the word split
        // removed.
        String family = familyLabel(clean);
        if (!family.isEmpty()) {
            return family;
        }

        int start = 0;
        int end = words.length;

        // For "Lesser High Goblin", "Lesser" is stripped as a strong rank. "High" is then stripped
        // only if the context reports "goblin" as a registered race.
        while (end - start > 1
                && isRanking(words[start])
                && (in(RANKING_STRONG, words[start]) || ctx.isRegisteredRace(join(words, start + 1, end).toLowerCase(Locale.ROOT)))) {
            start++;
        }

        // A leading word seen at most once in the context's counts is treated as a modifier and
        // dropped when the rest is a registered race. Special words are kept so the final step can
        // choose them.
        while (end - start > 1
                && !in(SPECIAL, words[start])
                && ctx.wordFrequency(words[start]) <= 1
                && ctx.isRegisteredRace(join(words, start + 1, end).toLowerCase(Locale.ROOT))) {
            start++;
        }

        while (end - start > 1 && in(LIFESTAGE, words[end - 1])) {
            end--;
        }

        // A two-word special-plus-race name such as "Cursed Dragon", where "dragon" is registered,
        // keeps only the special word and yields "Cursed".
        if (end - start == 2
                && in(SPECIAL, words[start])
                && ctx.isRegisteredRace(words[end - 1].toLowerCase(Locale.ROOT))) {
            end--;
        }

        return join(words, start, end);
    }

    private static String familyLabel(String clean) {
        String lower = clean.toLowerCase(Locale.ROOT);
        String fixedLabel = FAMILY_LABELS.get(lower);

        if (fixedLabel != null) {
            return fixedLabel;
        }

        if (lower.endsWith(" returner")) {
            return "Returner";
        }

        return "";
    }

    private static boolean isRanking(String word) {
        return in(RANKING_STRONG, word) || in(RANKING_WEAK, word);
    }

    private static boolean in(String[] list, String word) {
        for (String entry : list) {
            if (entry.equalsIgnoreCase(word)) {
                return true;
            }
        }

        return false;
    }

    private static String join(String[] words, int start, int end) {
        return String.join(" ", Arrays.copyOfRange(words, start, end));
    }
}
