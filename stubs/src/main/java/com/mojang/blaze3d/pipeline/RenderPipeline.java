// Stand-in for Blaze3D's RenderPipeline: the stand-in renderer draws every pipeline the same way.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
