// Stand-in for TACZ's BedrockAttachmentModel: an attachment's model; for scopes, the node paths of the reticle
// ("division"), the eye ("scope_view") and the lens ("ocular") for each view, the n-th view's nodes named with
// "_n" from the second on.
package com.tacz.guns.client.model;

import com.google.gson.JsonObject;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.ArrayList;
import java.util.List;

public class BedrockAttachmentModel extends BedrockModel {
    private final List<List<BedrockPart>> divisionNodePaths;
    private final List<List<BedrockPart>> scopeViewPaths;
    private final List<List<BedrockPart>> ocularNodePaths;

    public BedrockAttachmentModel(JsonObject rootNode, int views) {
        super(rootNode);
        this.divisionNodePaths = viewPaths("division", views);
        this.scopeViewPaths = viewPaths("scope_view", views);
        this.ocularNodePaths = viewPaths("ocular", views);
    }

    /** One path per view (null where the model lacks the node); empty when no view has it. */
    private List<List<BedrockPart>> viewPaths(String name, int views) {
        List<List<BedrockPart>> paths = new ArrayList<>();
        for (int view = 1; view <= views; view++) paths.add(getPath(view == 1 ? name : name + "_" + view));
        return paths.stream().allMatch(p -> p == null) ? List.of() : paths;
    }
}
