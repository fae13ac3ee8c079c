// Stand-in for Mojang's Brigadier DoubleArgumentType (not on Maven Central): a finite decimal argument with a lower bound.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;

    private DoubleArgumentType(double minimum) {
        this.minimum = minimum;
    }

    public static DoubleArgumentType doubleArg() {
        return doubleArg(-Double.MAX_VALUE);
    }

    public static DoubleArgumentType doubleArg(double min) {
        return new DoubleArgumentType(min);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        // The upper bound is fixed at Double.MAX_VALUE, whereas Brigadier's doubleArg(min, max)
        // lets a caller set it.
        if (result < minimum || result > Double.MAX_VALUE) {
            reader.setCursor(start);
            throw reader.error(result < minimum ? "Double must not be less than " + minimum + ", found " + result
                    : "Double must not be more than " + Double.MAX_VALUE + ", found " + result);
        }
        return result;
    }
}
