// Host stand-in for Minecraft's EntityModel: the baked root of a model, posed from a render state by setupAnim.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class EntityModel<S> {
    private final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    /** Poses the parts for one frame; on its own it leaves them as they are. */
    public void setupAnim(S state) {
    }

    /** Every part back to its baked pose. */
    public void resetPose() {
        root.getAllParts().forEach(ModelPart::resetPose);
    }
}
