// Stand-in for Mojang's Brigadier Suggestions (not on Maven Central): the completions offered for a typed word.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds bare strings, unlike Brigadier, whose Suggestions holds Suggestion objects with a text
 * range.
 */
public record Suggestions(List<String> list) {
}
