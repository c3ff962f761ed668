package com.media.tool.render;

/**
 * What a renderer asks of its host.
 */
public interface RendererCallback {

    /**
     * Fills the three textures with the next Y, U and V planes. Returns 0 when no frame is ready.
     */
    int prepareYuvFrame(int texY, int texU, int texV);

    /** Something moves on its own: draw continuously until onAnimationEnd. */
    void onAnimationStart();

    void onAnimationEnd();
}
