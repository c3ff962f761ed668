package com.media.tool;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A UV sphere for equirectangular images: interleaved x, y, z, u, v floats and triangle indices
 * split into parts. extent 1 builds the whole sphere; a fraction builds only a cap that covers
 * that share of the pole-to-pole arc, around the top pole when positive, the bottom one when
 * negative.
 */
public class SphereMesh {
    private static final int FLOATS_PER_VERTEX = 5;

    private final FloatBuffer vertexBuffer;
    private final ShortBuffer[] indexBuffers;
    private final int[] indexCounts;

    public SphereMesh(int rings, float centerX, float centerY, float centerZ, float radius,
            int parts, float extent) {
        int sectors = rings * 2;
        double thetaStart = extent >= 0 ? 0 : Math.PI * (1 + extent);
        double thetaSpan = Math.PI * Math.min(1, Math.abs(extent));

        vertexBuffer = ByteBuffer.allocateDirect((rings + 1) * (sectors + 1) * FLOATS_PER_VERTEX * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int r = 0; r <= rings; r++) {
            double theta = thetaStart + thetaSpan * r / rings;
            for (int s = 0; s <= sectors; s++) {
                double phi = 2 * Math.PI * s / sectors;
                vertexBuffer.put((float) (centerX + radius * Math.sin(theta) * Math.cos(phi)));
                vertexBuffer.put((float) (centerY + radius * Math.cos(theta)));
                vertexBuffer.put((float) (centerZ + radius * Math.sin(theta) * Math.sin(phi)));
                vertexBuffer.put((float) s / sectors);
                vertexBuffer.put((float) r / rings);
            }
        }
        ((Buffer) vertexBuffer).position(0);

        // Each part takes a band of whole rings.
        parts = Math.max(1, Math.min(parts, rings));
        indexBuffers = new ShortBuffer[parts];
        indexCounts = new int[parts];
        for (int p = 0; p < parts; p++) {
            int from = rings * p / parts, to = rings * (p + 1) / parts;
            indexCounts[p] = (to - from) * sectors * 6;
            ShortBuffer indices = ByteBuffer.allocateDirect(indexCounts[p] * 2)
                    .order(ByteOrder.nativeOrder()).asShortBuffer();
            for (int r = from; r < to; r++) {
                for (int s = 0; s < sectors; s++) {
                    int a = r * (sectors + 1) + s, b = a + sectors + 1;
                    indices.put((short) a).put((short) b).put((short) (a + 1));
                    indices.put((short) (a + 1)).put((short) b).put((short) (b + 1));
                }
            }
            ((Buffer) indices).position(0);
            indexBuffers[p] = indices;
        }
    }

    /** Bytes from one vertex to the next. */
    public int getVertexStride() {
        return FLOATS_PER_VERTEX * 4;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public int[] getIndexCounts() {
        return indexCounts;
    }

    public Buffer[] getIndexBuffers() {
        return indexBuffers;
    }
}
