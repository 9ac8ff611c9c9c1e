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

/**
 * Hierarchical bird model built from individual cuboids for articulated animation.
 *
 * <p>Bone hierarchy (rest pose):
 * <pre>
 * root
 *  ├── body
 *  ├── belly
 *  ├── neckPivot ── neck
 *  │                └── headPivot ── head, eye_left, eye_right, pupil_left, pupil_right, crestPivot ── crest, beak_top, beak_bottom
 *  ├── shoulderPivot_left ── wing_left_upper, wing_left_color_patch, elbowPivot_left ── wing_left_lower, wristPivot_left ── wing_left_primary_feathers
 *  ├── shoulderPivot_right ── wing_right_upper, wing_right_color_patch, elbowPivot_right ── wing_right_lower, wristPivot_right ── wing_right_primary_feathers
 *  ├── tailBasePivot ── tail_base, tailFanAnchor ── tailLeftPivot ── tail_left, tailCenterPivot ── tail_center, tailRightPivot ── tail_right
 *  ├── hipPivot_left ── leg_left, anklePivot_left ── foot_left, toe_left_1, toe_left_2, toe_left_3
 *  ├── hipPivot_right ── leg_right, anklePivot_right ── foot_right, toe_right_1, toe_right_2, toe_right_3
 *  └── saddleGroup ── saddle_base, saddle_backrest, handle_left, handle_right
 * </pre>
 */
public class BuddyBirdEntityModel extends EntityModel<BuddyBirdEntityRenderState> {

    // Root
    private final ModelPart root;

    // Body trunk
    private final ModelPart body;
    private final ModelPart belly;

    // Neck chain: neckPivot → neck → headPivot → head + crest + beaks + eyes
    private final ModelPart neckPivot;
    private final ModelPart neck;
    private final ModelPart headPivot;
    private final ModelPart head;
    private final ModelPart crestPivot;
    private final ModelPart crest;
    private final ModelPart beakTop;
    private final ModelPart beakBottom;
    private final ModelPart eyeLeft;
    private final ModelPart eyeRight;
    private final ModelPart pupilLeft;
    private final ModelPart pupilRight;

    // Wings
    private final ModelPart shoulderPivotLeft;
    private final ModelPart wingLeftUpper;
    private final ModelPart wingLeftColorPatch;
    private final ModelPart elbowPivotLeft;
    private final ModelPart wingLeftLower;
    private final ModelPart wristPivotLeft;
    private final ModelPart wingLeftPrimaryFeathers;

    private final ModelPart shoulderPivotRight;
    private final ModelPart wingRightUpper;
    private final ModelPart wingRightColorPatch;
    private final ModelPart elbowPivotRight;
    private final ModelPart wingRightLower;
    private final ModelPart wristPivotRight;
    private final ModelPart wingRightPrimaryFeathers;

    // Tail
    private final ModelPart tailBasePivot;
    private final ModelPart tailBase;
    private final ModelPart tailFanAnchor;
    private final ModelPart tailLeftPivot;
    private final ModelPart tailLeft;
    private final ModelPart tailCenterPivot;
    private final ModelPart tailCenter;
    private final ModelPart tailRightPivot;
    private final ModelPart tailRight;

    // Legs
    private final ModelPart hipPivotLeft;
    private final ModelPart legLeft;
    private final ModelPart anklePivotLeft;
    private final ModelPart footLeft;
    private final ModelPart toeLeft1;
    private final ModelPart toeLeft2;
    private final ModelPart toeLeft3;

    private final ModelPart hipPivotRight;
    private final ModelPart legRight;
    private final ModelPart anklePivotRight;
    private final ModelPart footRight;
    private final ModelPart toeRight1;
    private final ModelPart toeRight2;
    private final ModelPart toeRight3;

    // Saddle
    private final ModelPart saddleGroup;
    private final ModelPart saddleBase;
    private final ModelPart saddleBackrest;
    private final ModelPart handleLeft;
    private final ModelPart handleRight;

    /**
     * Each getChild lookup throws if the name is absent. Any rename in getTexturedModelData must
     * be mirrored here, or construction fails.
     */
    public BuddyBirdEntityModel(ModelPart root) {
        super(root);
        this.root = root;

        this.body = root.getChild("body");
        this.belly = root.getChild("belly");

        this.neckPivot = root.getChild("neckPivot");
        this.neck = neckPivot.getChild("neck");
        this.headPivot = neckPivot.getChild("headPivot");
        this.head = headPivot.getChild("head");
        this.crestPivot = headPivot.getChild("crestPivot");
        this.crest = crestPivot.getChild("crest");
        this.beakTop = headPivot.getChild("beak_top");
        this.beakBottom = headPivot.getChild("beak_bottom");
        this.eyeLeft = headPivot.getChild("eye_left");
        this.eyeRight = headPivot.getChild("eye_right");
        this.pupilLeft = headPivot.getChild("pupil_left");
        this.pupilRight = headPivot.getChild("pupil_right");

        this.shoulderPivotLeft = root.getChild("shoulderPivot_left");
        this.wingLeftUpper = shoulderPivotLeft.getChild("wing_left_upper");
        this.wingLeftColorPatch = shoulderPivotLeft.getChild("wing_left_color_patch");
        this.elbowPivotLeft = shoulderPivotLeft.getChild("elbowPivot_left");
        this.wingLeftLower = elbowPivotLeft.getChild("wing_left_lower");
        this.wristPivotLeft = elbowPivotLeft.getChild("wristPivot_left");
        this.wingLeftPrimaryFeathers = wristPivotLeft.getChild("wing_left_primary_feathers");

        this.shoulderPivotRight = root.getChild("shoulderPivot_right");
        this.wingRightUpper = shoulderPivotRight.getChild("wing_right_upper");
        this.wingRightColorPatch = shoulderPivotRight.getChild("wing_right_color_patch");
        this.elbowPivotRight = shoulderPivotRight.getChild("elbowPivot_right");
        this.wingRightLower = elbowPivotRight.getChild("wing_right_lower");
        this.wristPivotRight = elbowPivotRight.getChild("wristPivot_right");
        this.wingRightPrimaryFeathers = wristPivotRight.getChild("wing_right_primary_feathers");

        this.tailBasePivot = root.getChild("tailBasePivot");
        this.tailBase = tailBasePivot.getChild("tail_base");
        this.tailFanAnchor = tailBasePivot.getChild("tailFanAnchor");
        this.tailLeftPivot = tailFanAnchor.getChild("tailLeftPivot");
        this.tailLeft = tailLeftPivot.getChild("tail_left");
        this.tailCenterPivot = tailFanAnchor.getChild("tailCenterPivot");
        this.tailCenter = tailCenterPivot.getChild("tail_center");
        this.tailRightPivot = tailFanAnchor.getChild("tailRightPivot");
        this.tailRight = tailRightPivot.getChild("tail_right");

        this.hipPivotLeft = root.getChild("hipPivot_left");
        this.legLeft = hipPivotLeft.getChild("leg_left");
        this.anklePivotLeft = hipPivotLeft.getChild("anklePivot_left");
        this.footLeft = anklePivotLeft.getChild("foot_left");
        this.toeLeft1 = anklePivotLeft.getChild("toe_left_1");
        this.toeLeft2 = anklePivotLeft.getChild("toe_left_2");
        this.toeLeft3 = anklePivotLeft.getChild("toe_left_3");

        this.hipPivotRight = root.getChild("hipPivot_right");
        this.legRight = hipPivotRight.getChild("leg_right");
        this.anklePivotRight = hipPivotRight.getChild("anklePivot_right");
        this.footRight = anklePivotRight.getChild("foot_right");
        this.toeRight1 = anklePivotRight.getChild("toe_right_1");
        this.toeRight2 = anklePivotRight.getChild("toe_right_2");
        this.toeRight3 = anklePivotRight.getChild("toe_right_3");

        this.saddleGroup = root.getChild("saddleGroup");
        this.saddleBase = saddleGroup.getChild("saddle_base");
        this.saddleBackrest = saddleGroup.getChild("saddle_backrest");
        this.handleLeft = saddleGroup.getChild("handle_left");
        this.handleRight = saddleGroup.getChild("handle_right");
    }

    /**
     * Builds the mesh in model pixels, with y growing downward and y = 24 at ground level. The
     * parts line up on shared numbers. The body spans y 3.132 to 12.164, and the saddle group's
     * pivot sits at 3.132 on the body's top face. The tail pivot's z of 7.397 is the body's rear
     * face. Each leg runs from 12.788 by 8.098 to 20.886, and the 3.115-tall foot ends at 24.001,
     * on the ground. Empty pivots carry no cubes, so rotating or scaling one moves its whole
     * subtree. Every child name here must match the names the constructor looks up.
     */
    public static LayerDefinition getTexturedModelData() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Body trunk — no child mesh
        root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-4.828F, -20.868F, -7.397F, 9.655F, 9.032F, 14.794F),
                PartPose.offset(0.0F, 24.0F, 0.0F));

        // Belly — no child mesh
        root.addOrReplaceChild("belly", CubeListBuilder.create()
                        .texOffs(49, 0)
                        .addBox(-3.737F, -17.753F, -9.344F, 7.475F, 6.229F, 5.606F),
                PartPose.offset(0.0F, 24.0F, 0.0F));

        // Neck pivot
        PartDefinition neckPivot = root.addOrReplaceChild("neckPivot", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, 3.755F, -5.918F, -0.5500F, -0.0000F, 0.0000F));

        // Neck cuboid — no child mesh
        neckPivot.addOrReplaceChild("neck", CubeListBuilder.create()
                        .texOffs(76, 0)
                        .addBox(-2.024F, -6.229F, -2.024F, 4.049F, 6.229F, 4.049F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Head pivot at top of neck
        PartDefinition headPivot = neckPivot.addOrReplaceChild("headPivot", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, -6.541F, -0.0000F, 0.3500F, -0.0000F, 0.0000F));

        // Head cuboid — no child mesh
        headPivot.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(93, 0)
                        .addBox(-3.115F, -5.295F, -4.205F, 6.229F, 5.606F, 6.541F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Crest pivot at top of head
        PartDefinition crestPivot = headPivot.addOrReplaceChild("crestPivot", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0F, -5.295F, 0.9340F, -0.5000F, -0.0000F, 0.0000F));

        // Crest cuboid — no child mesh
        crestPivot.addOrReplaceChild("crest", CubeListBuilder.create()
                        .texOffs(119, 0)
                        .addBox(-0.779F, -4.672F, -1.246F, 1.557F, 4.672F, 2.492F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Upper beak — no child mesh
        headPivot.addOrReplaceChild("beak_top", CubeListBuilder.create()
                        .texOffs(128, 0)
                        .addBox(-1.713F, -2.336F, -1.713F, 3.426F, 4.672F, 3.426F),
                PartPose.offsetAndRotation(0.0F, -1.5570F, -6.5410F, 1.5710F, -0.0000F, -0.7850F));

        // Lower beak — no child mesh
        headPivot.addOrReplaceChild("beak_bottom", CubeListBuilder.create()
                        .texOffs(142, 0)
                        .addBox(-1.246F, -1.246F, -1.246F, 2.492F, 2.492F, 2.492F),
                PartPose.offsetAndRotation(0.0F, -0.1560F, -5.2950F, 1.5710F, -0.0000F, -0.7850F));

        // Left eye — no child mesh
        headPivot.addOrReplaceChild("eye_left", CubeListBuilder.create()
                        .texOffs(152, 0)
                        .addBox(-3.815F, -4.283F, -3.971F, 1.713F, 1.713F, 1.713F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right eye — no child mesh
        headPivot.addOrReplaceChild("eye_right", CubeListBuilder.create()
                        .texOffs(159, 0)
                        .addBox(2.102F, -4.283F, -3.971F, 1.713F, 1.713F, 1.713F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left pupil — no child mesh
        headPivot.addOrReplaceChild("pupil_left", CubeListBuilder.create()
                        .texOffs(166, 0)
                        .addBox(-3.551F, -3.862F, -4.329F, 0.872F, 0.872F, 0.872F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right pupil — no child mesh
        headPivot.addOrReplaceChild("pupil_right", CubeListBuilder.create()
                        .texOffs(170, 0)
                        .addBox(2.679F, -3.862F, -4.329F, 0.872F, 0.872F, 0.872F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left shoulder pivot
        PartDefinition shoulderPivotLeft = root.addOrReplaceChild("shoulderPivot_left", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-4.9830F, 4.0670F, 0.9340F, 0.2480F, 0.0300F, -0.1160F));

        // Left wing upper — no child mesh
        shoulderPivotLeft.addOrReplaceChild("wing_left_upper", CubeListBuilder.create()
                        .texOffs(174, 0)
                        .addBox(-2.180F, -0.000F, -2.336F, 2.180F, 7.163F, 4.672F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left wing color patch on the flat outer face — no child mesh
        shoulderPivotLeft.addOrReplaceChild("wing_left_color_patch", CubeListBuilder.create()
                        .texOffs(188, 0)
                        .addBox(-3.348F, 1.246F, -1.869F, 2.336F, 2.492F, 0.311F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left elbow pivot
        PartDefinition elbowPivotLeft = shoulderPivotLeft.addOrReplaceChild("elbowPivot_left", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-0.3110F, 7.1630F, 0.0000F, 0.3000F, -0.0000F, 0.0000F));

        // Left wing lower — no child mesh
        elbowPivotLeft.addOrReplaceChild("wing_left_lower", CubeListBuilder.create()
                        .texOffs(0, 24)
                        .addBox(-1.402F, -0.000F, -2.024F, 1.869F, 6.229F, 4.049F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left wrist pivot
        PartDefinition wristPivotLeft = elbowPivotLeft.addOrReplaceChild("wristPivot_left", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-0.6230F, 6.2290F, -0.0000F, 0.2000F, -0.0000F, 0.0000F));

        // Left wing primary feathers — no child mesh
        wristPivotLeft.addOrReplaceChild("wing_left_primary_feathers", CubeListBuilder.create()
                        .texOffs(12, 24)
                        .addBox(-0.934F, -0.000F, 0.078F, 1.557F, 5.295F, 0.467F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right shoulder pivot
        PartDefinition shoulderPivotRight = root.addOrReplaceChild("shoulderPivot_right", CubeListBuilder.create(),
                PartPose.offsetAndRotation(4.9830F, 4.0670F, 0.9340F, 0.2480F, -0.0300F, 0.1160F));

        // Right wing upper — no child mesh
        shoulderPivotRight.addOrReplaceChild("wing_right_upper", CubeListBuilder.create()
                        .texOffs(17, 24)
                        .addBox(-0.000F, -0.000F, -2.336F, 2.180F, 7.163F, 4.672F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right wing color patch on the flat outer face — no child mesh
        shoulderPivotRight.addOrReplaceChild("wing_right_color_patch", CubeListBuilder.create()
                        .texOffs(31, 24)
                        .addBox(1.012F, 1.246F, -1.869F, 2.336F, 2.492F, 0.311F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right elbow pivot
        PartDefinition elbowPivotRight = shoulderPivotRight.addOrReplaceChild("elbowPivot_right", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.3110F, 7.1630F, 0.0000F, 0.3000F, -0.0000F, -0.0000F));

        // Right wing lower — no child mesh
        elbowPivotRight.addOrReplaceChild("wing_right_lower", CubeListBuilder.create()
                        .texOffs(37, 24)
                        .addBox(-0.467F, -0.000F, -2.024F, 1.869F, 6.229F, 4.049F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right wrist pivot
        PartDefinition wristPivotRight = elbowPivotRight.addOrReplaceChild("wristPivot_right", CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.6230F, 6.2290F, -0.0000F, 0.2000F, 0.0000F, -0.0000F));

        // Right wing primary feathers — no child mesh
        wristPivotRight.addOrReplaceChild("wing_right_primary_feathers", CubeListBuilder.create()
                        .texOffs(49, 24)
                        .addBox(-0.623F, -0.000F, 0.078F, 1.557F, 5.295F, 0.467F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Tail base pivot at rear of the body
        PartDefinition tailBasePivot = root.addOrReplaceChild("tailBasePivot", CubeListBuilder.create(),
                PartPose.offset(0.0F, 7.4930F, 7.3970F));

        // Tail base — no child mesh
        tailBasePivot.addOrReplaceChild("tail_base", CubeListBuilder.create()
                        .texOffs(54, 24)
                        .addBox(-2.336F, -2.024F, -0.311F, 4.672F, 4.049F, 2.492F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Tail fan anchor
        PartDefinition tailFanAnchor = tailBasePivot.addOrReplaceChild("tailFanAnchor", CubeListBuilder.create(),
                PartPose.offset(0.0F, 0.3110F, 2.1800F));

        // Left tail feather pivot
        PartDefinition tailLeftPivot = tailFanAnchor.addOrReplaceChild("tailLeftPivot", CubeListBuilder.create(),
                PartPose.offsetAndRotation(1.4020F, -0.0000F, -0.0000F, 0.0000F, -0.3200F, 0.0000F));

        // Left tail feather — no child mesh
        tailLeftPivot.addOrReplaceChild("tail_left", CubeListBuilder.create()
                        .texOffs(69, 24)
                        .addBox(-0.857F, -0.467F, 0.000F, 1.713F, 0.934F, 7.475F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Center tail feather — child of the anchor so it rolls too
        PartDefinition tailCenterPivot = tailFanAnchor.addOrReplaceChild("tailCenterPivot", CubeListBuilder.create(),
                PartPose.offset(0.0F, -0.0000F, -0.0000F));

        // Center tail feather — no child mesh
        tailCenterPivot.addOrReplaceChild("tail_center", CubeListBuilder.create()
                        .texOffs(88, 24)
                        .addBox(-1.012F, -0.467F, -0.000F, 2.024F, 0.934F, 8.409F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right tail feather pivot
        PartDefinition tailRightPivot = tailFanAnchor.addOrReplaceChild("tailRightPivot", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-1.4020F, -0.0000F, -0.0000F, 0.0000F, 0.3200F, 0.0000F));

        // Right tail feather — no child mesh
        tailRightPivot.addOrReplaceChild("tail_right", CubeListBuilder.create()
                        .texOffs(109, 24)
                        .addBox(-0.857F, -0.467F, 0.000F, 1.713F, 0.934F, 7.475F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left hip pivot
        PartDefinition hipPivotLeft = root.addOrReplaceChild("hipPivot_left", CubeListBuilder.create(),
                PartPose.offset(-3.1150F, 12.7880F, 0.3110F));

        // Left leg — no child mesh
        hipPivotLeft.addOrReplaceChild("leg_left", CubeListBuilder.create()
                        .texOffs(128, 24)
                        .addBox(-1.246F, 0.000F, -1.246F, 2.492F, 8.098F, 2.492F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left ankle pivot
        PartDefinition anklePivotLeft = hipPivotLeft.addOrReplaceChild("anklePivot_left", CubeListBuilder.create(),
                PartPose.offset(0.0F, 8.0980F, -0.3110F));

        // Left foot — no child mesh
        anklePivotLeft.addOrReplaceChild("foot_left", CubeListBuilder.create()
                        .texOffs(138, 24)
                        .addBox(-1.557F, -0.000F, -2.959F, 3.115F, 3.115F, 4.672F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left toe center — no child mesh
        anklePivotLeft.addOrReplaceChild("toe_left_1", CubeListBuilder.create()
                        .texOffs(154, 24)
                        .addBox(-0.467F, 2.336F, -5.295F, 0.934F, 0.779F, 3.115F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left toe outer — no child mesh
        anklePivotLeft.addOrReplaceChild("toe_left_2", CubeListBuilder.create()
                        .texOffs(163, 24)
                        .addBox(-0.467F, -0.389F, -1.402F, 0.934F, 0.779F, 2.803F),
                PartPose.offsetAndRotation(-1.2460F, 2.7250F, -3.1150F, 0.0000F, -0.3500F, 0.0000F));

        // Left toe inner — no child mesh
        anklePivotLeft.addOrReplaceChild("toe_left_3", CubeListBuilder.create()
                        .texOffs(171, 24)
                        .addBox(-0.467F, -0.389F, -1.402F, 0.934F, 0.779F, 2.803F),
                PartPose.offsetAndRotation(1.2460F, 2.7250F, -3.1150F, 0.0000F, 0.3500F, 0.0000F));

        // Right hip pivot
        PartDefinition hipPivotRight = root.addOrReplaceChild("hipPivot_right", CubeListBuilder.create(),
                PartPose.offset(3.1150F, 12.7880F, 0.3110F));

        // Right leg — no child mesh
        hipPivotRight.addOrReplaceChild("leg_right", CubeListBuilder.create()
                        .texOffs(179, 24)
                        .addBox(-1.246F, 0.000F, -1.246F, 2.492F, 8.098F, 2.492F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right ankle pivot
        PartDefinition anklePivotRight = hipPivotRight.addOrReplaceChild("anklePivot_right", CubeListBuilder.create(),
                PartPose.offset(0.0F, 8.0980F, -0.3110F));

        // Right foot — no child mesh
        anklePivotRight.addOrReplaceChild("foot_right", CubeListBuilder.create()
                        .texOffs(0, 36)
                        .addBox(-1.557F, -0.000F, -2.959F, 3.115F, 3.115F, 4.672F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right toe center — no child mesh
        anklePivotRight.addOrReplaceChild("toe_right_1", CubeListBuilder.create()
                        .texOffs(16, 36)
                        .addBox(-0.467F, 2.336F, -5.295F, 0.934F, 0.779F, 3.115F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right toe outer — no child mesh
        anklePivotRight.addOrReplaceChild("toe_right_2", CubeListBuilder.create()
                        .texOffs(25, 36)
                        .addBox(-0.467F, -0.389F, -1.402F, 0.934F, 0.779F, 2.803F),
                PartPose.offsetAndRotation(-1.2460F, 2.7250F, -3.1150F, 0.0000F, -0.3500F, 0.0000F));

        // Right toe inner — no child mesh
        anklePivotRight.addOrReplaceChild("toe_right_3", CubeListBuilder.create()
                        .texOffs(33, 36)
                        .addBox(-0.467F, -0.389F, -1.402F, 0.934F, 0.779F, 2.803F),
                PartPose.offsetAndRotation(1.2460F, 2.7250F, -3.1150F, 0.0000F, 0.3500F, 0.0000F));

        // Saddle group — sits on back
        PartDefinition saddleGroup = root.addOrReplaceChild("saddleGroup", CubeListBuilder.create(),
                PartPose.offset(0.0F, 3.132F, 0.6230F));

        // Saddle base — no child mesh
        saddleGroup.addOrReplaceChild("saddle_base", CubeListBuilder.create()
                        .texOffs(41, 36)
                        .addBox(-3.270F, -1.557F, -4.360F, 6.541F, 1.557F, 8.721F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Saddle backrest — no child mesh
        saddleGroup.addOrReplaceChild("saddle_backrest", CubeListBuilder.create()
                        .texOffs(72, 36)
                        .addBox(-2.959F, -5.606F, 3.426F, 5.918F, 4.049F, 1.246F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Left handle — no child mesh
        saddleGroup.addOrReplaceChild("handle_left", CubeListBuilder.create()
                        .texOffs(87, 36)
                        .addBox(-4.049F, -2.024F, -2.492F, 0.934F, 0.934F, 3.115F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Right handle — no child mesh
        saddleGroup.addOrReplaceChild("handle_right", CubeListBuilder.create()
                        .texOffs(96, 36)
                        .addBox(3.115F, -2.024F, -2.492F, 0.934F, 0.934F, 3.115F),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // The texture sheet is 194 by 47. Every texOffs plus its box's unwrapped size must stay
        // inside it. Left and right parts use separate UV regions, so they can be painted
        // differently.
        return LayerDefinition.create(mesh, 194, 47);
    }

    @Override
    public void setupAnim(BuddyBirdEntityRenderState state) {
        super.setupAnim(state);
        // Every pose change below is added with += (or scaled with *=) onto the current value, so
        // the rest pose must be restored first. Without this reset the offsets would pile up from
        // frame to frame.
        this.resetPose();

        float age = state.ageInTicks;
        float legSpeed = state.walkAnimationSpeed;
        float legPos = state.walkAnimationPos;
        boolean inAir = state.inAir;
        float verticalSpeed = state.verticalSpeed;
        float horizontalSpeed = state.horizontalSpeed;

        // Crest bob scales with horizontal speed and is stronger in the air
        float headBobIntensity = Mth.clamp(horizontalSpeed * 6.0F + (inAir ? 0.4F : 0.0F), 0.0F, 1.0F);
        // The bob is applied to the crest pivot only. For example, a horizontal speed of 0.05 on
        // the ground gives intensity 0.3 and amplitude 0.074 rad. In the air the intensity becomes
        // 0.7 and the amplitude 0.106. The amplitude caps at 0.13 once intensity reaches 1.
        float headBob = Mth.sin(age * 0.2F) * (0.05F + headBobIntensity * 0.08F);
        this.crestPivot.xRot += headBob;

        // Tail sway and spread from yaw delta
        float tailSway = Mth.clamp(-state.yawDelta * 2.0F, -0.5F, 0.5F);
        float tailSpread = Mth.clamp(Math.abs(state.yawDelta) * 3.0F, 0.0F, 1.0F);
        this.tailFanAnchor.zRot += tailSway;
        this.tailLeftPivot.yRot += -tailSpread * 0.25F;
        this.tailRightPivot.yRot += tailSpread * 0.25F;

        // Inertial tail lift/drop tied to vertical movement while flying
        if (inAir) {
            // Climbing tilts the tail one way and sinking the other. The lift saturates at ±0.5
            // once |verticalSpeed| reaches about 0.357.
            this.tailBasePivot.xRot += Mth.clamp(-verticalSpeed * 1.4F, -0.5F, 0.5F);
        } else {
            this.tailBasePivot.xRot += Mth.sin(age * 0.1F) * 0.05F;
        }

        // Wing pose, distinct per flight phase (climb / glide / descend)
        if (inAir) {
            // Brace wings up for the flight pose
            float wingRise = 0.85F;
            float elbowBend = 0.55F;
            float wristBend = 0.45F;

            // Phase flags derived from vertical velocity
            boolean climbing = verticalSpeed > 0.04F;
            boolean descending = verticalSpeed < -0.1F;
            // These thresholds are asymmetric, so exactly one phase holds for any speed: above
            // 0.04 is climbing, -0.10 to 0.04 is gliding, and below -0.10 is descending. A speed
            // of exactly -0.10 counts as gliding.
            boolean gliding = !climbing && Math.abs(verticalSpeed) <= 0.10F;

            // Gliding uses a slightly smaller brace than the active flap phases
            float wingSpread = gliding ? 0.85F : 1.00F;

            // wing_left extends -X, wing_right extends +X — brace each side's roll in opposite directions
            // so the wings arc symmetrically up and over the body (dihedral)
            this.shoulderPivotLeft.zRot += -wingRise * wingSpread;
            this.shoulderPivotRight.zRot += wingRise * wingSpread;
            // Bend elbow and wrist back
            this.elbowPivotLeft.xRot += -elbowBend * wingSpread;
            this.elbowPivotRight.xRot += -elbowBend * wingSpread;
            this.wristPivotLeft.xRot += -wristBend * wingSpread;
            this.wristPivotRight.xRot += -wristBend * wingSpread;

            // Per-phase flap frequency and amplitude
            float flapFreq = climbing ? 1.35F : (gliding ? 0.30F : 0.90F);
            float flapAmp = climbing ? 0.80F : (gliding ? 0.08F : 0.50F);
            // Age is in ticks, so one flap cycle lasts about 4.65 ticks while climbing, 20.9 while
            // gliding and 6.98 while descending. Both shoulders get the same sign, so the wings
            // beat together.
            float flap = Mth.sin(age * flapFreq) * flapAmp;
            this.shoulderPivotLeft.xRot += flap;
            this.shoulderPivotRight.xRot += flap;
            // Elbow follows the shoulder at half strength for a secondary bend
            this.elbowPivotLeft.xRot += flap * 0.5F;
            this.elbowPivotRight.xRot += flap * 0.5F;

            // Neck/head follow phase, lift skyward climbing, drop into dive descending
            if (climbing) {
                this.neckPivot.xRot -= 0.15F;
                this.headPivot.xRot -= 0.10F;
            } else if (descending) {
                // Head leads the descent
                this.neckPivot.xRot += Mth.clamp(-verticalSpeed * 0.6F, 0.0F, 0.4F);
            }

            // Bank the wings into turns
            float bankFlap = Mth.clamp(state.yawDelta * 4.0F, -0.6F, 0.6F);
            this.shoulderPivotLeft.yRot += bankFlap * 0.5F;
            this.shoulderPivotRight.yRot += bankFlap * 0.5F;

            // Tuck legs up under the belly in the air
            this.hipPivotLeft.xRot += -1.0F;
            this.hipPivotRight.xRot += -1.0F;
            this.anklePivotLeft.xRot += 0.6F;
            this.anklePivotRight.xRot += 0.6F;
        } else {
            // Walking gait: legs swing alternately
            float legSwing = Mth.cos(legPos * 0.6662F) * 1.0F * legSpeed;
            this.hipPivotLeft.xRot += legSwing;
            this.hipPivotRight.xRot += Mth.cos(legPos * 0.6662F + (float) Math.PI) * 1.0F * legSpeed;

            // Ankle compliance: bend ankle depending on leg swing
            this.anklePivotLeft.xRot += Math.max(0.0F, -this.hipPivotLeft.xRot) * 0.4F;
            this.anklePivotRight.xRot += Math.max(0.0F, -this.hipPivotRight.xRot) * 0.4F;

            // Neck turns with yaw delta
            this.neckPivot.yRot += state.yawDelta * 1.2F;
        }

        // Head look-at-target based on pitch and yaw
        this.headPivot.xRot += Mth.clamp(state.xRot * Mth.DEG_TO_RAD * 0.4F, -0.5F, 0.5F);
        this.headPivot.yRot += Mth.clamp(state.yawDelta * 1.2F, -0.4F, 0.4F);

        // Ride mode: damp crest motion
        if (state.ridden) {
            // This multiplies the crest's whole pitch, including its -0.5 rest tilt, and not just
            // the bob. A ridden bird therefore holds the crest at about -0.3 plus 60% of the bob.
            // The line must stay after the bob is added.
            this.crestPivot.xRot *= 0.6F;
        }

        // Takeoff: explosive leg push + wing kick
        if (state.takeoffAnimationState.isStarted()) {
            // The clip time is converted from milliseconds to seconds. The push is a half-sine
            // over 0.25 s, starting and ending at zero so nothing snaps. It peaks at t = 0.125 s
            // with 0.7 rad: the shoulders get -0.7 and the hips -0.35. After the window this block
            // adds nothing, even though the state stays started.
            float t = state.takeoffAnimationState.getTimeInMillis(age) / 1000.0F;
            float duration = 0.25F;
            if (t < duration) {
                float pushStr = Mth.sin(t / duration * (float) Math.PI) * 0.7F;
                this.hipPivotLeft.xRot += -pushStr * 0.5F;
                this.hipPivotRight.xRot += -pushStr * 0.5F;
                this.shoulderPivotLeft.xRot += -pushStr;
                this.shoulderPivotRight.xRot += -pushStr;
                this.neckPivot.xRot += -pushStr * 0.15F;
            }
        }

        // Landing: brace for impact — bend legs, fold wings slightly
        if (state.landAnimationState.isStarted()) {
            // This is a 0.2 s half-sine peaking at 0.4 when t = 0.1 s. The shoulder rolls are
            // mirrored, the left positive and the right negative.
            float t = state.landAnimationState.getTimeInMillis(age) / 1000.0F;
            float duration = 0.2F;
            if (t < duration) {
                float compress = Mth.sin(t / duration * (float) Math.PI) * 0.4F;
                this.hipPivotLeft.xRot += compress;
                this.hipPivotRight.xRot += compress;
                this.shoulderPivotLeft.zRot += compress * 0.3F;
                this.shoulderPivotRight.zRot += -compress * 0.3F;
                this.neckPivot.xRot += compress * 0.15F;
            }
        }

        // Hurt: recoil + quick head flinch
        if (state.hurtAnimationState.isStarted()) {
            float t = state.hurtAnimationState.getTimeInMillis(age) / 1000.0F;
            // The sine's argument stops at π once t reaches about 0.1745 s. That gives a single
            // flinch, peaking near t ≈ 0.087 s at about 0.91, and it is effectively zero
            // afterwards. The (1 - t) factor fades the peak, and after 1 s it is exactly zero.
            float wave = Mth.sin(Math.min(t * 18.0F, (float) Math.PI)) * (1.0F - Mth.clamp(t, 0.0F, 1.0F));
            this.neckPivot.xRot += wave * 0.3F;
            this.headPivot.xRot += wave * 0.25F;
            this.shoulderPivotLeft.zRot += wave * 0.3F;
            this.shoulderPivotRight.zRot += -wave * 0.3F;
        }

        // Transformation animation (normal ↔ dog ↔ horse)
        applyTransformationMorph(state);
    }

    /**
     * Applies the transformation animation — wings and crest shrink, then per-bone scaling blends toward the target form.
     */
    private void applyTransformationMorph(BuddyBirdEntityRenderState state) {
        // A negative target ordinal means no transformation, and a progress of 0 or less also
        // skips the morph.
        if (state.transformTargetOrdinal < 0 || state.transformProgress <= 0.0F) return;

        // The pulse is 0 at both ends and 1 at p = 0.5, so the root offset below peaks mid-morph.
        float p = Mth.clamp(state.transformProgress, 0.0F, 1.0F);
        float pulse = Mth.sin(p * (float) Math.PI);

        // Reset root scale before applying the morph
        this.root.xScale = this.root.yScale = this.root.zScale = 1.0F;

        // Wings shrink toward nubs
        float wingScaleClose = lerp(1.0F, 0.10F, p);
        this.shoulderPivotLeft.xScale = this.shoulderPivotLeft.yScale = this.shoulderPivotLeft.zScale = wingScaleClose;
        this.shoulderPivotRight.xScale = this.shoulderPivotRight.yScale = this.shoulderPivotRight.zScale = wingScaleClose;
        // These rolls are mirrored, and each is opposite in sign to the shoulder's flight-brace
        // roll on that side.
        this.shoulderPivotLeft.zRot += p * 0.75F;
        this.shoulderPivotRight.zRot -= p * 0.75F;

        // Shrink the crest too
        float crestScale = lerp(1.0F, 0.35F, p);
        this.crestPivot.xScale = this.crestPivot.yScale = this.crestPivot.zScale = crestScale;

        // Brief vertical bob peaking mid-morph
        this.root.y += pulse * 0.3F;

        // Dog morphing
        if (state.transformTargetOrdinal == CompanionForm.DOG.ordinal()) {
            // Part scales multiply under the root scale. At p = 1 the body's width becomes 0.56 ×
            // 1.2 = 0.672 of its original size. The return at the end keeps the horse branch from
            // also applying.
            float dogScale = lerp(1.0F, 0.56F, p);
            this.root.xScale = dogScale;
            this.root.yScale = dogScale;
            this.root.zScale = dogScale;
            this.body.xScale = lerp(1.0F, 1.2F, p);
            this.body.zScale = lerp(1.0F, 1.35F, p);
            this.neckPivot.yScale = lerp(1.0F, 0.55F, p);
            this.headPivot.zScale = lerp(1.0F, 1.2F, p);
            this.beakTop.zScale = this.beakBottom.zScale = lerp(1.0F, 0.25F, p);
            this.hipPivotLeft.yScale = this.hipPivotRight.yScale = lerp(1.0F, 0.7F, p);
            return;
        }

        // Horse morphing
        if (state.transformTargetOrdinal == CompanionForm.HORSE.ordinal()) {
            // The horse branch leaves the root scale at the 1.0 set above. Its proportions come
            // only from per-bone scales.
            this.body.xScale = lerp(1.0F, 1.34F, p);
            this.body.yScale = lerp(1.0F, 1.15F, p);
            this.body.zScale = lerp(1.0F, 1.42F, p);
            this.neckPivot.yScale = lerp(1.0F, 1.45F, p);
            this.headPivot.xScale = this.headPivot.yScale = this.headPivot.zScale = lerp(1.0F, 1.18F, p);
            this.beakTop.zScale = this.beakBottom.zScale = lerp(1.0F, 0.18F, p);
            this.hipPivotLeft.yScale = this.hipPivotRight.yScale = lerp(1.0F, 1.55F, p);
            this.tailFanAnchor.xScale = lerp(1.0F, 0.55F, p);
        }
    }

    /**
     * This does not clamp t. The callers here pass p, which is already clamped to 0–1.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
