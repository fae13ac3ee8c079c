// Stand-in for Blaze3D's DefaultVertexFormat (not on Maven Central): the vertex formats the GUI uses.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat();

    private DefaultVertexFormat() {}
}
