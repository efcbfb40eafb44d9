// Stand-in for TACZ's BedrockCube: a box of a model part, kept as its six faces.
package com.tacz.guns.client.model.bedrock;

import org.joml.Vector3f;

public class BedrockCube {
    final BedrockPolygon[] polygons = new BedrockPolygon[6];

    /**
     * A box from (x, y, z) of size (w, h, d) in model pixels; every face takes the texture rectangle at (u, v) of
     * the box's width and height on a texture of texWidth x texHeight.
     */
    public BedrockCube(float x, float y, float z, float w, float h, float d, float u, float v, float texWidth, float texHeight) {
        float x1 = x + w, y1 = y + h, z1 = z + d;
        float u0 = u / texWidth, v0 = v / texHeight, u1 = (u + w) / texWidth, v1 = (v + h) / texHeight;
        float[][][] faces = {
                {{x, y, z1}, {x1, y, z1}, {x1, y1, z1}, {x, y1, z1}, {0, 0, 1}},
                {{x1, y, z}, {x, y, z}, {x, y1, z}, {x1, y1, z}, {0, 0, -1}},
                {{x, y, z}, {x, y, z1}, {x, y1, z1}, {x, y1, z}, {-1, 0, 0}},
                {{x1, y, z1}, {x1, y, z}, {x1, y1, z}, {x1, y1, z1}, {1, 0, 0}},
                {{x, y1, z1}, {x1, y1, z1}, {x1, y1, z}, {x, y1, z}, {0, 1, 0}},
                {{x, y, z}, {x1, y, z}, {x1, y, z1}, {x, y, z1}, {0, -1, 0}}};
        float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        for (int f = 0; f < 6; f++) {
            BedrockVertex[] corners = new BedrockVertex[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new BedrockVertex(faces[f][i][0], faces[f][i][1], faces[f][i][2], uv[i][0], uv[i][1]);
            }
            polygons[f] = new BedrockPolygon(corners, new Vector3f(faces[f][4][0], faces[f][4][1], faces[f][4][2]));
        }
    }
}
