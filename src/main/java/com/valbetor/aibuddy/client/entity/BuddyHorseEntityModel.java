/*
 * Defines the horse companion's geometry as flat boxes parented straight to the root, and reshapes
 * it only while a form change is running. getTexturedModelData describes the parts; the renderer
 * bakes that layer and passes its root to the constructor, which looks up the two wing parts by
 * name. Each frame, setupAnim restores the baked pose, then applyTransformationMorph reads the
 * state's target ordinal and progress. It shrinks the root toward a dog or bird size and unfolds
 * the wings for a bird. No part has a parent other than root, so scaling or moving root carries
 * every part with it.
 */
package com.valbetor.aibuddy.client.entity;

import com.valbetor.aibuddy.entity.CompanionForm;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class BuddyHorseEntityModel extends EntityModel<BuddyHorseEntityRenderState> {
    /**
     * The morph scales and shifts this part, and because every part hangs directly from it, the
     * whole horse moves at once.
     */
    private final ModelPart root;
    /**
     * Both wing parts are fetched once, in the constructor. Their names must match the ones added
     * in getTexturedModelData, or the lookup fails when the model is built.
     */
    private final ModelPart morphWingLeft;
    private final ModelPart morphWingRight;

    public BuddyHorseEntityModel(ModelPart root) {
        super(root);
        this.root = root;
        this.morphWingLeft = root.getChild("morphWingLeft");
        this.morphWingRight = root.getChild("morphWingRight");
    }

    /**
     * Each offset below is absolute, not relative to a neighbour, so rotating the head leaves the
     * eyes, ears, muzzle and mane where they are. The y axis grows downward: a hoof centred at
     * 23.056 with half-height 0.96 ends at 24.016, the lowest point of the model.
     */
    public static LayerDefinition getTexturedModelData() {
        MeshDefinition modelData = new MeshDefinition();
        PartDefinition root = modelData.getRoot();
        // Each U,V pair is the corner of one colour region in a 3 by 3 grid stepping 64 pixels
        // across the 192 by 192 sheet. Parts that share a pair share the same texels.
        int CHESTNUT_U = 0;
        int CHESTNUT_V = 0;
        int WHITE_U = 64;
        int WHITE_V = 0;
        int EYE_DARK_U = 128;
        int EYE_DARK_V = 0;
        int EYE_WHITE_U = 0;
        int EYE_WHITE_V = 64;
        int MANE_DARK_U = 64;
        int MANE_DARK_V = 64;
        int HOOF_DARK_U = 128;
        int HOOF_DARK_V = 64;
        int TAIL_DARK_U = 0;
        int TAIL_DARK_V = 128;
        int SADDLE_LEATHER_U = 64;
        int SADDLE_LEATHER_V = 128;
        int SADDLE_TRIM_U = 128;
        int SADDLE_TRIM_V = 128;

        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-4.16F, -4.96F, -8.96F, 8.32F, 9.92F, 17.92F), PartPose.offset(0.0F, 6.256F, 0.0F));
        root.addOrReplaceChild("hindquarter", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-4.64F, -4.48F, -2.72F, 9.28F, 8.96F, 5.44F), PartPose.offset(0.0F, 6.576F, 7.04F));
        root.addOrReplaceChild("chest", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-4.32F, -3.84F, -1.76F, 8.64F, 7.68F, 3.52F), PartPose.offset(0.0F, 5.936F, -8.0F));
        // The white patches are 8.512 wide against the body's 8.32, so their sides sit just
        // outside the chestnut body and show over it.
        root.addOrReplaceChild("shoulderPatch", CubeListBuilder.create().texOffs(WHITE_U, WHITE_V).addBox(-4.256F, -2.4F, -2.72F, 8.512F, 4.8F, 5.44F), PartPose.offset(0.0F, 5.296F, -4.16F));
        root.addOrReplaceChild("rumpPatch", CubeListBuilder.create().texOffs(WHITE_U, WHITE_V).addBox(-4.256F, -2.08F, -2.4F, 8.512F, 4.16F, 4.8F), PartPose.offset(0.0F, 7.856F, 5.76F));
        // Neck and head are the only face-area parts that are rotated, tipped about x by about 58
        // and 88 degrees. The muzzle, jaw, blaze and other face parts are unrotated boxes placed
        // at matching positions.
        root.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.92F, -4.48F, -2.08F, 3.84F, 8.96F, 4.16F), PartPose.offsetAndRotation(0.0F, -0.438F, -11.1593F, 1.01229F, 0.0F, 0.0F));
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.6F, -3.2F, -1.76F, 3.2F, 6.4F, 3.52F), PartPose.offsetAndRotation(0.0F, -2.9238F, -18.1566F, 1.535889F, 0.0F, 0.0F));
        root.addOrReplaceChild("muzzle", CubeListBuilder.create().texOffs(WHITE_U, WHITE_V).addBox(-1.36F, -1.5693F, -1.4922F, 2.72F, 3.1387F, 2.9843F), PartPose.offset(0.0F, -3.0745F, -22.4739F));
        root.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.2F, -1.0889F, -0.9963F, 2.4F, 2.1777F, 1.9925F), PartPose.offset(0.0F, -2.1207F, -22.6673F));
        root.addOrReplaceChild("faceBlaze", CubeListBuilder.create().texOffs(WHITE_U, WHITE_V).addBox(-0.56F, -0.3051F, -4.163F, 1.12F, 0.6102F, 8.3261F), PartPose.offset(0.0F, -4.9814F, -21.6069F));
        // Eyes mirror across x = 0 at ±1.776. Each highlight sits at ±1.872, so its outer face
        // reaches 1.968, just past the eye's 1.936.
        root.addOrReplaceChild("leftEye", CubeListBuilder.create().texOffs(EYE_DARK_U, EYE_DARK_V).addBox(-0.16F, -0.7391F, -0.5848F, 0.32F, 1.4782F, 1.1696F), PartPose.offset(-1.776F, -2.8417F, -20.8491F));
        root.addOrReplaceChild("leftEyeHighlight", CubeListBuilder.create().texOffs(EYE_WHITE_U, EYE_WHITE_V).addBox(-0.096F, -0.1655F, -0.1655F, 0.192F, 0.331F, 0.331F), PartPose.offset(-1.872F, -2.3703F, -21.1057F));
        root.addOrReplaceChild("rightEye", CubeListBuilder.create().texOffs(EYE_DARK_U, EYE_DARK_V).addBox(-0.16F, -0.7391F, -0.5848F, 0.32F, 1.4782F, 1.1696F), PartPose.offset(1.776F, -2.8417F, -20.8491F));
        root.addOrReplaceChild("rightEyeHighlight", CubeListBuilder.create().texOffs(EYE_WHITE_U, EYE_WHITE_V).addBox(-0.096F, -0.1655F, -0.1655F, 0.192F, 0.331F, 0.331F), PartPose.offset(1.872F, -2.3703F, -21.1057F));
        root.addOrReplaceChild("forelock", CubeListBuilder.create().texOffs(MANE_DARK_U, MANE_DARK_V).addBox(-0.96F, -0.5076F, -0.8163F, 1.92F, 1.0153F, 1.6325F), PartPose.offset(0.0F, -4.6065F, -20.4993F));
        root.addOrReplaceChild("leftEar", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-0.9281F, -1.4149F, -0.496F, 1.8563F, 2.8298F, 0.992F), PartPose.offset(-1.2045F, -5.291F, -18.992F));
        root.addOrReplaceChild("rightEar", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-0.9281F, -1.4149F, -0.496F, 1.8563F, 2.8298F, 0.992F), PartPose.offset(1.2045F, -5.291F, -18.992F));
        root.addOrReplaceChild("maneHead", CubeListBuilder.create().texOffs(MANE_DARK_U, MANE_DARK_V).addBox(-0.56F, -0.6787F, -1.1417F, 1.12F, 1.3574F, 2.2833F), PartPose.offset(0.0F, -4.8984F, -19.6886F));
        // mane1 to mane4 step by the same amount, -1.3 in y and about -2.08 in z, forming a
        // straight ridge along the tilted neck.
        root.addOrReplaceChild("mane1", CubeListBuilder.create().texOffs(MANE_DARK_U, MANE_DARK_V).addBox(-0.64F, -1.3567F, -1.5094F, 1.28F, 2.7135F, 3.0189F), PartPose.offset(0.0F, -2.7616F, -10.6507F));
        root.addOrReplaceChild("mane2", CubeListBuilder.create().texOffs(MANE_DARK_U, MANE_DARK_V).addBox(-0.64F, -1.3567F, -1.5094F, 1.28F, 2.7135F, 3.0189F), PartPose.offset(0.0F, -4.0617F, -12.7312F));
        root.addOrReplaceChild("mane3", CubeListBuilder.create().texOffs(MANE_DARK_U, MANE_DARK_V).addBox(-0.64F, -1.3567F, -1.5094F, 1.28F, 2.7135F, 3.0189F), PartPose.offset(0.0F, -5.3617F, -14.8118F));
        root.addOrReplaceChild("mane4", CubeListBuilder.create().texOffs(MANE_DARK_U, MANE_DARK_V).addBox(-0.64F, -1.3567F, -1.5094F, 1.28F, 2.7135F, 3.0189F), PartPose.offset(0.0F, -6.6618F, -16.8923F));
        // Each leg stacks an upper leg, lower leg, sock and hoof on one x and z, edge to edge: the
        // upper leg spans y 10.576 to 16.656, the lower leg 16.656 to 22.096, and the hoof 22.096
        // to 24.016. The sock also ends at 22.096 but is 2.72 wide against the lower leg's 2.4, so
        // it wraps the leg's bottom.
        root.addOrReplaceChild("frontUpperLegLeft", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.6F, -3.04F, -1.6F, 3.2F, 6.08F, 3.2F), PartPose.offset(-2.88F, 13.616F, -6.72F));
        root.addOrReplaceChild("frontLowerLegLeft", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.2F, -2.72F, -1.2F, 2.4F, 5.44F, 2.4F), PartPose.offset(-2.88F, 19.376F, -6.72F));
        root.addOrReplaceChild("frontSockLeft", CubeListBuilder.create().texOffs(WHITE_U, WHITE_V).addBox(-1.36F, -1.1424F, -1.36F, 2.72F, 2.2848F, 2.72F), PartPose.offset(-2.88F, 20.9536F, -6.72F));
        root.addOrReplaceChild("frontHoofLeft", CubeListBuilder.create().texOffs(HOOF_DARK_U, HOOF_DARK_V).addBox(-1.6F, -0.96F, -1.92F, 3.2F, 1.92F, 3.84F), PartPose.offset(-2.88F, 23.056F, -6.912F));
        root.addOrReplaceChild("frontUpperLegRight", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.6F, -3.04F, -1.6F, 3.2F, 6.08F, 3.2F), PartPose.offset(2.88F, 13.616F, -6.72F));
        root.addOrReplaceChild("frontLowerLegRight", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.2F, -2.72F, -1.2F, 2.4F, 5.44F, 2.4F), PartPose.offset(2.88F, 19.376F, -6.72F));
        root.addOrReplaceChild("frontSockRight", CubeListBuilder.create().texOffs(WHITE_U, WHITE_V).addBox(-1.36F, -1.1424F, -1.36F, 2.72F, 2.2848F, 2.72F), PartPose.offset(2.88F, 20.9536F, -6.72F));
        root.addOrReplaceChild("frontHoofRight", CubeListBuilder.create().texOffs(HOOF_DARK_U, HOOF_DARK_V).addBox(-1.6F, -0.96F, -1.92F, 3.2F, 1.92F, 3.84F), PartPose.offset(2.88F, 23.056F, -6.912F));
        // Rear legs stack the same way with thicker boxes: upper 9.616 to 16.336, lower 16.336 to
        // 22.096, then the hoof down to 24.016.
        root.addOrReplaceChild("rearUpperLegLeft", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-2.16F, -3.36F, -2.4F, 4.32F, 6.72F, 4.8F), PartPose.offset(-3.2F, 12.976F, 6.72F));
        root.addOrReplaceChild("rearLowerLegLeft", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.36F, -2.88F, -1.36F, 2.72F, 5.76F, 2.72F), PartPose.offset(-3.2F, 19.216F, 6.72F));
        root.addOrReplaceChild("rearSockLeft", CubeListBuilder.create().texOffs(WHITE_U, WHITE_V).addBox(-1.52F, -1.2096F, -1.52F, 3.04F, 2.4192F, 3.04F), PartPose.offset(-3.2F, 20.8864F, 6.72F));
        root.addOrReplaceChild("rearHoofLeft", CubeListBuilder.create().texOffs(HOOF_DARK_U, HOOF_DARK_V).addBox(-1.68F, -0.96F, -2.0F, 3.36F, 1.92F, 4.0F), PartPose.offset(-3.2F, 23.056F, 6.52F));
        root.addOrReplaceChild("rearUpperLegRight", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-2.16F, -3.36F, -2.4F, 4.32F, 6.72F, 4.8F), PartPose.offset(3.2F, 12.976F, 6.72F));
        root.addOrReplaceChild("rearLowerLegRight", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-1.36F, -2.88F, -1.36F, 2.72F, 5.76F, 2.72F), PartPose.offset(3.2F, 19.216F, 6.72F));
        root.addOrReplaceChild("rearSockRight", CubeListBuilder.create().texOffs(WHITE_U, WHITE_V).addBox(-1.52F, -1.2096F, -1.52F, 3.04F, 2.4192F, 3.04F), PartPose.offset(3.2F, 20.8864F, 6.72F));
        root.addOrReplaceChild("rearHoofRight", CubeListBuilder.create().texOffs(HOOF_DARK_U, HOOF_DARK_V).addBox(-1.68F, -0.96F, -2.0F, 3.36F, 1.92F, 4.0F), PartPose.offset(3.2F, 23.056F, 6.52F));
        // The three tail segments follow a downward curve, each tipped further about x: about 25,
        // 37 and 47 degrees.
        root.addOrReplaceChild("tailBase", CubeListBuilder.create().texOffs(TAIL_DARK_U, TAIL_DARK_V).addBox(-1.2F, -2.56F, -1.2F, 2.4F, 5.12F, 2.4F), PartPose.offsetAndRotation(0.0F, 5.0561F, 10.3619F, 0.436333F, 0.0F, 0.0F));
        root.addOrReplaceChild("tailMid", CubeListBuilder.create().texOffs(TAIL_DARK_U, TAIL_DARK_V).addBox(-0.96F, -2.4F, -0.96F, 1.92F, 4.8F, 1.92F), PartPose.offsetAndRotation(0.0F, 9.293F, 12.8882F, 0.645772F, 0.0F, 0.0F));
        root.addOrReplaceChild("tailTip", CubeListBuilder.create().texOffs(TAIL_DARK_U, TAIL_DARK_V).addBox(-1.12F, -2.24F, -1.12F, 2.24F, 4.48F, 2.24F), PartPose.offsetAndRotation(0.0F, 12.7374F, 15.9707F, 0.820303F, 0.0F, 0.0F));
        root.addOrReplaceChild("saddleBase", CubeListBuilder.create().texOffs(SADDLE_LEATHER_U, SADDLE_LEATHER_V).addBox(-4.64F, -0.8F, -4.96F, 9.28F, 1.6F, 9.92F), PartPose.offset(0.0F, 0.336F, 0.0F));
        root.addOrReplaceChild("saddleFront", CubeListBuilder.create().texOffs(SADDLE_LEATHER_U, SADDLE_LEATHER_V).addBox(-4.8F, -1.28F, -0.8F, 9.6F, 2.56F, 1.6F), PartPose.offset(0.0F, -0.784F, -4.48F));
        root.addOrReplaceChild("saddleBack", CubeListBuilder.create().texOffs(SADDLE_LEATHER_U, SADDLE_LEATHER_V).addBox(-4.8F, -1.6F, -0.8F, 9.6F, 3.2F, 1.6F), PartPose.offset(0.0F, -1.104F, 4.8F));
        root.addOrReplaceChild("saddleTrimFront", CubeListBuilder.create().texOffs(SADDLE_TRIM_U, SADDLE_TRIM_V).addBox(-4.96F, -0.24F, -0.88F, 9.92F, 0.48F, 1.76F), PartPose.offset(0.0F, -2.064F, -4.48F));
        root.addOrReplaceChild("saddleTrimBack", CubeListBuilder.create().texOffs(SADDLE_TRIM_U, SADDLE_TRIM_V).addBox(-4.96F, -0.24F, -0.88F, 9.92F, 0.48F, 1.76F), PartPose.offset(0.0F, -2.704F, 4.8F));
        // Straps hang at x ±4.64 from y 1.456 to 5.296, and each stirrup bar spans 5.376 to 5.856
        // just below.
        root.addOrReplaceChild("stirrupLeftStrap", CubeListBuilder.create().texOffs(SADDLE_LEATHER_U, SADDLE_LEATHER_V).addBox(-0.24F, -1.92F, -0.24F, 0.48F, 3.84F, 0.48F), PartPose.offset(-4.64F, 3.376F, -1.6F));
        root.addOrReplaceChild("stirrupLeft", CubeListBuilder.create().texOffs(SADDLE_TRIM_U, SADDLE_TRIM_V).addBox(-0.8F, -0.24F, -0.48F, 1.6F, 0.48F, 0.96F), PartPose.offset(-4.64F, 5.616F, -1.6F));
        root.addOrReplaceChild("stirrupRightStrap", CubeListBuilder.create().texOffs(SADDLE_LEATHER_U, SADDLE_LEATHER_V).addBox(-0.24F, -1.92F, -0.24F, 0.48F, 3.84F, 0.48F), PartPose.offset(4.64F, 3.376F, -1.6F));
        root.addOrReplaceChild("stirrupRight", CubeListBuilder.create().texOffs(SADDLE_TRIM_U, SADDLE_TRIM_V).addBox(-0.8F, -0.24F, -0.48F, 1.6F, 0.48F, 0.96F), PartPose.offset(4.64F, 5.616F, -1.6F));
        // Wing boxes reach 8 units outward from pivots at x ±3.6, so the morph's zRot and xScale
        // swing and stretch each wing from its inner edge.
        root.addOrReplaceChild("morphWingLeft", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(-8.0F, -0.35F, -1.8F, 8.0F, 0.7F, 3.6F), PartPose.offset(-3.6F, 5.2F, -1.8F));
        root.addOrReplaceChild("morphWingRight", CubeListBuilder.create().texOffs(CHESTNUT_U, CHESTNUT_V).addBox(0.0F, -0.35F, -1.8F, 8.0F, 0.7F, 3.6F), PartPose.offset(3.6F, 5.2F, -1.8F));
        // This size must agree with the 192-pixel sheet that the cell offsets above assume.
        return LayerDefinition.create(modelData, 192, 192);
    }

    @Override
    public void setupAnim(BuddyHorseEntityRenderState state) {
        super.setupAnim(state);
        // The morph adds to root.y and overwrites scales. Without this reset, the y shift would
        // pile up frame after frame, and a finished morph would keep its last scale.
        this.resetPose();
        this.applyTransformationMorph(state);
    }

    private void applyTransformationMorph(BuddyHorseEntityRenderState state) {
        // Visibility is set here every frame, so the wings stay hidden when no morph is running or
        // the target is not BIRD.
        this.morphWingLeft.visible = false;
        this.morphWingRight.visible = false;
        // An ordinal of -1, which the renderer sets when no transform is active, or zero progress
        // leaves the reset pose untouched.
        if (state.transformTargetOrdinal < 0 || state.transformProgress <= 0.0F) {
            return;
        }
        // pulse = sin(πp) rises from 0 to 1 at p = 0.5 and falls back to 0, giving a bump that is
        // gone at both ends.
        float p = Mth.clamp(state.transformProgress, 0.0F, 1.0F);
        float pulse = Mth.sin(p * (float)Math.PI);
        // Targets other than DOG and BIRD match neither branch and keep the reset pose.
        if (state.transformTargetOrdinal == CompanionForm.DOG.ordinal()) {
            // DOG shrinks uniformly toward 0.56: at p = 0.5 the scale is 0.78, and root.y is
            // offset by the full 0.35.
            float overall = lerp(1.0F, 0.56F, p);
            this.root.xScale = overall;
            this.root.yScale = overall;
            this.root.zScale = overall;
            this.root.y += pulse * 0.35F;
        } else if (state.transformTargetOrdinal == CompanionForm.BIRD.ordinal()) {
            // BIRD narrows width and length to 0.82 but height only to 0.88.
            this.root.xScale = lerp(1.0F, 0.82F, p);
            this.root.yScale = lerp(1.0F, 0.88F, p);
            this.root.zScale = lerp(1.0F, 0.82F, p);
            this.root.y += pulse * 0.30F;
            this.morphWingLeft.visible = true;
            this.morphWingRight.visible = true;
            // Wing width grows with p but never falls below 0.02, so at p = 0.01 it is 0.02 rather
            // than flat.
            this.morphWingLeft.xScale = this.morphWingRight.xScale = Math.max(0.02F, p);
            this.morphWingLeft.yScale = this.morphWingRight.yScale = lerp(0.08F, 1.0F, p);
            this.morphWingLeft.zScale = this.morphWingRight.zScale = lerp(0.30F, 1.0F, p);
            // The wings are mirrored: at p = 0.5 the left zRot is 0.12 - 0.42 - 0.10 = -0.40 and
            // the right is +0.40. They end near ∓0.72 once pulse is back at 0.
            this.morphWingLeft.zRot = lerp(0.12F, -0.72F, p) - pulse * 0.10F;
            this.morphWingRight.zRot = lerp(-0.12F, 0.72F, p) + pulse * 0.10F;
        }
    }

    /**
     * Does not clamp: t = 0 gives from and t = 1 gives to, while t outside 0..1 extrapolates, so
     * callers pass the clamped p.
     */
    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }
}
