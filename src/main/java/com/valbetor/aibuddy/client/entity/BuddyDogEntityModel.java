/*
 * Builds and animates the blocky dog model for a companion entity on the client.
 * getTexturedModelData declares the part tree and texture layout, and the constructor fetches the
 * same parts by name from the baked root, so both must use identical names and parents. Each frame
 * setupAnim resets the pose, applies breed scaling and fur and accessory visibility, then blends
 * walking, sitting and sleeping. It then layers behaviour flags, tail, mouth and timed animations
 * in a fixed order and finishes with the transformation morph. Later steps that assign a value
 * replace earlier ones, while steps that add to it stack.
 */
package com.valbetor.aibuddy.client.entity;

import com.valbetor.aibuddy.customization.BuddyAccessory;
import com.valbetor.aibuddy.customization.BuddyBreed;
import com.valbetor.aibuddy.customization.BuddyFurPattern;
import com.valbetor.aibuddy.entity.CompanionForm;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class BuddyDogEntityModel extends EntityModel<BuddyDogEntityRenderState> {
	/**
	 * Parent of every other part, so moving or rotating it carries the legs, head, tail,
	 * accessories and wings along.
	 */
	private final ModelPart body;
	private final ModelPart belly_patch;
	/**
	 * Shown only for the SADDLE and BACK_PATCH fur patterns.
	 */
	private final ModelPart back_saddle;
	private final ModelPart collar;
	private final ModelPart tag;
	private final ModelPart head;
	/**
	 * A child of head rather than body, so its rotations add on top of the head's.
	 */
	private final ModelPart neck;
	private final ModelPart head_patch;
	private final ModelPart snout;
	private final ModelPart nose;
	private final ModelPart mouth;
	private final ModelPart eye_l;
	private final ModelPart eye_r;
	private final ModelPart pupil_l;
	private final ModelPart pupil_r;
	private final ModelPart ear_left;
	private final ModelPart ear_right;
	private final ModelPart leg_front_left;
	private final ModelPart leg_front_right;
	private final ModelPart leg_rear_left;
	private final ModelPart leg_rear_right;
	private final ModelPart paw_front_left;
	private final ModelPart paw_front_right;
	private final ModelPart paw_rear_left;
	private final ModelPart paw_rear_right;
	private final ModelPart tail_base;
	private final ModelPart tail_middle;
	private final ModelPart tail_tip;
	/**
	 * Hidden unless the companion is morphing toward the bird form.
	 */
	private final ModelPart morph_wing_left;
	private final ModelPart morph_wing_right;
	/**
	 * applyCustomization hides every accessory part each frame and then shows only those for the
	 * chosen accessory.
	 */
	private final ModelPart accessory_bandana;
	private final ModelPart accessory_harness_back;
	private final ModelPart accessory_harness_chest;
	private final ModelPart accessory_backpack;
	private final ModelPart accessory_goggle_left;
	private final ModelPart accessory_goggle_right;

	/**
	 * Each lookup follows the parent chain built in getTexturedModelData (paws under legs, tail
	 * segments nested, goggles under head), so a name or parent that differs there makes the
	 * lookup fail when the model is built.
	 */
	public BuddyDogEntityModel(ModelPart root) {
		super(root);
		this.body = root.getChild("body");
		this.belly_patch = this.body.getChild("belly_patch");
		this.back_saddle = this.body.getChild("back_saddle");
		this.collar = this.body.getChild("collar");
		this.tag = this.collar.getChild("tag");
		this.head = this.body.getChild("head");
		this.neck = this.head.getChild("neck");
		this.head_patch = this.head.getChild("head_patch");
		this.snout = this.head.getChild("snout");
		this.nose = this.head.getChild("nose");
		this.mouth = this.head.getChild("mouth");
		this.eye_l = this.head.getChild("eye_l");
		this.eye_r = this.head.getChild("eye_r");
		this.pupil_l = this.head.getChild("pupil_l");
		this.pupil_r = this.head.getChild("pupil_r");
		this.ear_left = this.head.getChild("ear_left");
		this.ear_right = this.head.getChild("ear_right");
		this.leg_front_left = this.body.getChild("leg_front_left");
		this.leg_front_right = this.body.getChild("leg_front_right");
		this.leg_rear_left = this.body.getChild("leg_rear_left");
		this.leg_rear_right = this.body.getChild("leg_rear_right");
		this.paw_front_left = this.leg_front_left.getChild("paw_front_left");
		this.paw_front_right = this.leg_front_right.getChild("paw_front_right");
		this.paw_rear_left = this.leg_rear_left.getChild("paw_rear_left");
		this.paw_rear_right = this.leg_rear_right.getChild("paw_rear_right");
		this.tail_base = this.body.getChild("tail_base");
		this.tail_middle = this.tail_base.getChild("tail_middle");
		this.tail_tip = this.tail_middle.getChild("tail_tip");
		this.morph_wing_left = this.body.getChild("morph_wing_left");
		this.morph_wing_right = this.body.getChild("morph_wing_right");
		this.accessory_bandana = this.body.getChild("accessory_bandana");
		this.accessory_harness_back = this.body.getChild("accessory_harness_back");
		this.accessory_harness_chest = this.body.getChild("accessory_harness_chest");
		this.accessory_backpack = this.body.getChild("accessory_backpack");
		this.accessory_goggle_left = this.head.getChild("accessory_goggle_left");
		this.accessory_goggle_right = this.head.getChild("accessory_goggle_right");
	}

	/**
	 * Offsets are relative to the parent's pivot, so each child follows every move of its parent;
	 * what matters is which parent each call is made on, not the order of the calls.
	 */
	public static LayerDefinition getTexturedModelData() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// torso – anchor at hip level (y=17.12 so legs grow downward to floor at y=24)
		PartDefinition body = root.addOrReplaceChild("body",
			CubeListBuilder.create()
				.texOffs(0, 0)
				.addBox(-2.56F, -2.40F, -4.96F, 5.12F, 4.80F, 9.92F),
		PartPose.offset(0.00F, 17.12F, -0.00F));

		// belly patch
		body.addOrReplaceChild("belly_patch",
			CubeListBuilder.create()
				.texOffs(33, 0)
				.addBox(-2.40F, 0.40F, -4.64F, 4.80F, 2.24F, 9.28F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// back saddle
		body.addOrReplaceChild("back_saddle",
			CubeListBuilder.create()
				.texOffs(83, 0)
				.addBox(-2.60F, -2.96F, -2.08F, 5.20F, 1.60F, 4.80F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// collar band + tag
		PartDefinition collar = body.addOrReplaceChild("collar",
			CubeListBuilder.create()
				.texOffs(105, 0)
				.addBox(-2.88F, -0.88F, -7.84F, 5.76F, 0.80F, 5.76F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// The tag is placed in collar space, which itself sits in body space.
		collar.addOrReplaceChild("tag",
			CubeListBuilder.create()
				.texOffs(58, 17)
				.addBox(-0.512F, -0.512F, -0.112F, 1.024F, 1.024F, 0.224F),
		PartPose.offset(0.00F, 3.04F, -6.40F));

		// head
		PartDefinition head = body.addOrReplaceChild("head",
			CubeListBuilder.create()
				.texOffs(64, 0)
				.addBox(-2.16F, -2.96F, -3.76F, 4.32F, 4.00F, 4.00F),
		PartPose.offset(0.00F, -0.48F, -4.96F));

		// neck
		head.addOrReplaceChild("neck",
			CubeListBuilder.create()
				.texOffs(214, 0)
				.addBox(-1.20F, -1.12F, -1.04F, 2.40F, 2.24F, 2.08F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// face patch
		head.addOrReplaceChild("head_patch",
			CubeListBuilder.create()
				.texOffs(238, 0)
				.addBox(-2.16F, -3.20F, -1.60F, 4.32F, 1.92F, 1.60F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// snout
		head.addOrReplaceChild("snout",
			CubeListBuilder.create()
				.texOffs(225, 0)
				.addBox(-1.20F, -0.96F, -6.08F, 2.40F, 1.92F, 2.72F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// nose
		head.addOrReplaceChild("nose",
			CubeListBuilder.create()
				.texOffs(63, 17)
				.addBox(-0.56F, -0.52F, -6.44F, 1.12F, 0.88F, 0.56F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// mouth
		head.addOrReplaceChild("mouth",
			CubeListBuilder.create()
				.texOffs(7, 17)
				.addBox(-1.04F, 0.80F, -5.92F, 2.08F, 0.32F, 2.40F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// eye_l
		head.addOrReplaceChild("eye_l",
			CubeListBuilder.create()
				.texOffs(69, 17)
				.addBox(-1.72F, -1.64F, -3.92F, 0.56F, 0.56F, 0.32F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// eye_r
		head.addOrReplaceChild("eye_r",
			CubeListBuilder.create()
				.texOffs(73, 17)
				.addBox(1.16F, -1.64F, -3.92F, 0.56F, 0.56F, 0.32F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// pupil_l
		head.addOrReplaceChild("pupil_l",
			CubeListBuilder.create()
				.texOffs(77, 17)
				.addBox(-1.584F, -1.504F, -4.04F, 0.288F, 0.288F, 0.24F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// pupil_r
		head.addOrReplaceChild("pupil_r",
			CubeListBuilder.create()
				.texOffs(81, 17)
				.addBox(1.296F, -1.504F, -4.04F, 0.288F, 0.288F, 0.24F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// ear_left
		head.addOrReplaceChild("ear_left",
			CubeListBuilder.create()
				.texOffs(131, 0)
				.addBox(-4.374F, -2.771F, -2.16F, 2.828F, 3.621F, 2.40F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// ear_right
		head.addOrReplaceChild("ear_right",
			CubeListBuilder.create()
				.texOffs(144, 0)
				.addBox(1.546F, -2.771F, -2.16F, 2.828F, 3.621F, 2.40F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// leg_front_left
		PartDefinition leg_front_left = body.addOrReplaceChild("leg_front_left",
			CubeListBuilder.create()
				.texOffs(157, 0)
				.addBox(-0.80F, 0.00F, -0.80F, 1.60F, 4.48F, 1.60F),
		PartPose.offset(-1.84F, 2.40F, -3.36F));

		// leg_front_right
		PartDefinition leg_front_right = body.addOrReplaceChild("leg_front_right",
			CubeListBuilder.create()
				.texOffs(166, 0)
				.addBox(-0.80F, 0.00F, -0.80F, 1.60F, 4.48F, 1.60F),
		PartPose.offset(1.84F, 2.40F, -3.36F));

		// leg_rear_left
		PartDefinition leg_rear_left = body.addOrReplaceChild("leg_rear_left",
			CubeListBuilder.create()
				.texOffs(175, 0)
				.addBox(-0.80F, 0.00F, -0.80F, 1.60F, 4.48F, 1.60F),
		PartPose.offset(-1.84F, 2.40F, 3.36F));

		// leg_rear_right
		PartDefinition leg_rear_right = body.addOrReplaceChild("leg_rear_right",
			CubeListBuilder.create()
				.texOffs(184, 0)
				.addBox(-0.80F, 0.00F, -0.80F, 1.60F, 4.48F, 1.60F),
		PartPose.offset(1.84F, 2.40F, 3.36F));

		// paw_front_left
		leg_front_left.addOrReplaceChild("paw_front_left",
			CubeListBuilder.create()
				.texOffs(18, 17)
				.addBox(-0.84F, 3.68F, -0.92F, 1.68F, 0.80F, 1.84F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// paw_front_right
		leg_front_right.addOrReplaceChild("paw_front_right",
			CubeListBuilder.create()
				.texOffs(28, 17)
				.addBox(-0.84F, 3.68F, -0.92F, 1.68F, 0.80F, 1.84F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// paw_rear_left
		leg_rear_left.addOrReplaceChild("paw_rear_left",
			CubeListBuilder.create()
				.texOffs(38, 17)
				.addBox(-0.84F, 3.68F, -0.92F, 1.68F, 0.80F, 1.84F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// paw_rear_right
		leg_rear_right.addOrReplaceChild("paw_rear_right",
			CubeListBuilder.create()
				.texOffs(48, 17)
				.addBox(-0.84F, 3.68F, -0.92F, 1.68F, 0.80F, 1.84F),
		PartPose.offset(0.00F, -0.00F, -0.00F));

		// tail hierarchy
		PartDefinition tail_base = body.addOrReplaceChild("tail_base",
			CubeListBuilder.create()
				.texOffs(193, 0)
				.addBox(-0.72F, -1.115F, 0.00F, 1.44F, 2.231F, 2.899F),
		PartPose.offset(0.00F, -0.80F, 4.311F));

		// Each tail segment is a child of the previous one and is offset 1.60 up, so rotations
		// compound: a yaw on tail_base swings the middle and tip too, and their own yaw adds on
		// top.
		PartDefinition tail_middle = tail_base.addOrReplaceChild("tail_middle",
			CubeListBuilder.create()
				.texOffs(204, 0)
				.addBox(-0.64F, -1.338F, 0.00F, 1.28F, 2.676F, 2.495F),
		PartPose.offset(0.00F, -1.60F, 1.962F));

		tail_middle.addOrReplaceChild("tail_tip",
			CubeListBuilder.create()
				.texOffs(0, 17)
				.addBox(-0.52F, -1.055F, 0.00F, 1.04F, 2.109F, 1.10F),
		PartPose.offset(0.00F, -1.60F, 1.017F));

		// Wing boxes start at a pivot on the body side (x -2.25 or 2.25) and extend 5.20 outward,
		// so zRot swings each wing about its root and xScale shrinks it toward the body.
		body.addOrReplaceChild("morph_wing_left",
			CubeListBuilder.create()
				.texOffs(0, 0)
				.addBox(-5.20F, -0.25F, -1.25F, 5.20F, 0.50F, 2.50F),
		PartPose.offset(-2.25F, -0.60F, -0.60F));

		body.addOrReplaceChild("morph_wing_right",
			CubeListBuilder.create()
				.texOffs(0, 0)
				.addBox(0.00F, -0.25F, -1.25F, 5.20F, 0.50F, 2.50F),
		PartPose.offset(2.25F, -0.60F, -0.60F));

		// Accessory boxes draw from texture areas also used by other parts (105,0 by the collar,
		// 0,0 by the body, 63,17 by the nose).
		body.addOrReplaceChild("accessory_bandana",
			CubeListBuilder.create()
				.texOffs(105, 0)
				.addBox(-1.55F, -0.25F, -0.35F, 3.10F, 2.10F, 0.70F),
		PartPose.offset(0.00F, 0.15F, -5.25F));

		body.addOrReplaceChild("accessory_harness_back",
			CubeListBuilder.create()
				.texOffs(105, 0)
				.addBox(-2.75F, -0.35F, -2.35F, 5.50F, 0.70F, 4.70F),
		PartPose.offset(0.00F, -2.45F, -0.10F));

		body.addOrReplaceChild("accessory_harness_chest",
			CubeListBuilder.create()
				.texOffs(105, 0)
				.addBox(-2.70F, -0.35F, -0.45F, 5.40F, 0.70F, 0.90F),
		PartPose.offset(0.00F, 0.10F, -3.65F));

		body.addOrReplaceChild("accessory_backpack",
			CubeListBuilder.create()
				.texOffs(0, 0)
				.addBox(-2.00F, -1.25F, -1.85F, 4.00F, 2.50F, 3.70F),
		PartPose.offset(0.00F, -3.45F, 0.35F));

		// Goggles hang from head rather than body, so they follow the look, sniff and attack head
		// motion.
		head.addOrReplaceChild("accessory_goggle_left",
			CubeListBuilder.create()
				.texOffs(63, 17)
				.addBox(-2.05F, -1.95F, -4.18F, 1.15F, 1.00F, 0.30F),
		PartPose.offset(0.00F, 0.00F, 0.00F));

		head.addOrReplaceChild("accessory_goggle_right",
			CubeListBuilder.create()
				.texOffs(63, 17)
				.addBox(0.90F, -1.95F, -4.18F, 1.15F, 1.00F, 0.30F),
		PartPose.offset(0.00F, 0.00F, 0.00F));

		// All texOffs values above are laid out within this 256 by 32 sheet.
		return LayerDefinition.create(mesh, 256, 32);
	}

	/**
	 * Order matters: the pose is reset first so the += adjustments below start from the layer
	 * defaults each frame instead of accumulating, and the morph runs last so its scales replace
	 * the breed ones.
	 */
	@Override
	public void setupAnim(BuddyDogEntityRenderState state) {
		super.setupAnim(state);
		this.resetPose();
		applyCustomization(state);

		float speed = state.walkAnimationSpeed;
		float pos = state.walkAnimationPos;
		// Speeds above 0.6 count as sprinting, and gait 1.5 raises both stride frequency and
		// swing: speed 0.8 gives an amplitude of 1.4 × 0.8 × 1.5 = 1.68 rad, against 0.56 rad at
		// speed 0.4.
		boolean sprinting = speed > 0.6F;
		float gait = sprinting ? 1.5F : 1.0F;
		float walkAmp = 1.4F;

		float sit = state.sitBlend;
		float sleep = state.sleepBlend;

		float bodyPitchAngle = 0.0F;
		float bodyDrop = 0.0F;
		// Front-left and rear-right share one phase and the other two are shifted by π, giving a
		// diagonal trot: legFrontOpp feeds the front right leg and legRearAngle the rear left.
		float legFrontAngle = Mth.cos(pos * 0.6662F * gait) * walkAmp * speed * gait;
		float legFrontOpp = Mth.cos(pos * 0.6662F * gait + (float) Math.PI) * walkAmp * speed * gait;
		float legRearAngle = Mth.cos(pos * 0.6662F * gait + (float) Math.PI) * walkAmp * speed * gait;
		float legRearOpp = Mth.cos(pos * 0.6662F * gait) * walkAmp * speed * gait;

		// Two-stage blend: each value moves from the walking pose toward the sit pose by sitBlend,
		// and that result moves toward the sleep pose by sleepBlend below. At sit 1 the walk swing
		// vanishes; at sit 0.5 the body drops 1.725 and each rear leg sits halfway between its
		// swing and 1.38.
		float sitBodyPitch = lerp(bodyPitchAngle, -0.1F, sit);
		float sitBodyDrop = lerp(bodyDrop, 3.45F, sit);
		float sitFrontAngle = lerp(legFrontAngle, -0.05F, sit);
		float sitFrontOpp = lerp(legFrontOpp, -0.05F, sit);
		float sitRearAngle = lerp(legRearAngle, 1.38F, sit);
		float sitRearOpp = lerp(legRearOpp, 1.38F, sit);

		// Paw angles depend only on sitting, since the paws take no walk swing.
		float pawFrontL = lerp(0.0F, 0.04F, sit);
		float pawFrontR = lerp(0.0F, 0.04F, sit);
		float pawRearL = lerp(0.0F, -1.12F, sit);
		float pawRearR = lerp(0.0F, -1.12F, sit);

		this.body.xRot = lerp(sitBodyPitch, 1.45F, sleep);
		// Added to the 17.12 rest offset, so a fully sitting body sits 3.45 lower and a fully
		// sleeping one 3.6 lower.
		this.body.y += lerp(sitBodyDrop, 3.6F, sleep);
		this.body.z = lerp(0.0F, 1.0F, sleep);
		legFrontXRot(lerp(sitFrontAngle, -1.3F, sleep), lerp(sitFrontOpp, -1.3F, sleep));
		legRearXRot(lerp(sitRearAngle, 1.2F, sleep), lerp(sitRearOpp, 1.2F, sleep));
		this.paw_front_left.xRot = lerp(pawFrontL, 0.6F, sleep);
		this.paw_front_right.xRot = lerp(pawFrontR, 0.6F, sleep);
		this.paw_rear_left.xRot = lerp(pawRearL, 0.4F, sleep);
		this.paw_rear_right.xRot = lerp(pawRearR, 0.4F, sleep);

		// These shifts scale with sit alone and sleep does not undo them, moving the rear legs
		// down and back.
		this.leg_rear_left.y += 0.55F * sit;
		this.leg_rear_right.y += 0.55F * sit;
		this.leg_rear_left.z += 0.35F * sit;
		this.leg_rear_right.z += 0.35F * sit;

		// Skipped once sleep reaches 0.9, so the sleep pose takes the head, neck and tail without
		// this extra dip.
		if (sit > 0.01F && sleep < 0.9F) {
			this.neck.xRot -= 0.08F * sit;
			this.head.xRot -= 0.06F * sit;
			this.tail_base.xRot += 0.28F * sit;
			this.tail_middle.xRot += 0.12F * sit;
		}

		// Near-full sleep with no transformation target takes the fixed resting pose and returns
		// early, skipping breathing, look, behaviour flags, tail, mouth, timed animations and the
		// morph; a transformation target keeps the full path.
		if (sleep > 0.95F && state.transformTargetOrdinal < 0) {
			applySleepIdle(state);
			return;
		}

		// Low health makes breathing slower and shallower: a period of 2π/0.035 ≈ 180 ticks at
		// ±0.012 rad, against ≈126 ticks at ±0.02 rad.
		float breathSpeed = state.lowHealth ? 0.035F : 0.05F;
		float breathAmount = state.lowHealth ? 0.012F : 0.02F;
		this.body.xRot += Mth.cos(state.ageInTicks * breathSpeed) * breathAmount;

		// Look direction
		float lookX = Mth.clamp(state.xRot * Mth.DEG_TO_RAD * 0.55F, -0.40F, 0.32F);
		// Yaw is damped to 60% and capped at ±0.65 rad, so a 90° turn gives 1.571 × 0.6 = 0.94,
		// clamped to 0.65; pitch is capped unevenly at -0.40 and 0.32.
		float lookY = Mth.clamp(state.yRot * Mth.DEG_TO_RAD * 0.60F, -0.65F, 0.65F);
		if (state.thinking) {
			lookY += Mth.sin(state.ageInTicks * 0.080F) * 0.055F;
			lookX -= 0.05F;
		}
		// The look adds to the head's pitch, so a sitting dog keeps the dip of its head and neck.
		this.head.xRot += lookX;
		// Yaw is assigned rather than added, so only the look drives it; the neck takes a further
		// 35% of both angles on top of the head's.
		this.head.yRot = lookY;
		this.neck.xRot += lookX * 0.35F;
		this.neck.yRot = lookY * 0.35F;

		// Ears
		if (state.alert) {
			// Alert raises the head by π/30 (6°), sets both ears to a fixed angle and tilts the
			// body by 0.03 rad.
			this.head.xRot -= (float) Math.PI / 30.0F;
			this.ear_left.xRot = -0.35F;
			this.ear_right.xRot = -0.35F;
			this.body.xRot -= 0.030F;
		} else {
			float leftIdle = Mth.cos(state.ageInTicks * 0.081F) * 0.075F;
			float rightIdle = Mth.sin(state.ageInTicks * 0.063F + 1.7F) * 0.065F;
			float leftFlick = Mth.sin(state.ageInTicks * 0.024F + 0.4F);
			float rightFlick = Mth.cos(state.ageInTicks * 0.021F + 1.1F);
			// A flick lasts while the slow sine stays above 0.92, about 0.81 rad of each 2π cycle;
			// at 0.024 rad per tick that is roughly 34 of every 262 ticks, during which the ear
			// drops by 0.34 rad.
			if (leftFlick > 0.92F) {
				leftIdle -= 0.34F;
			}
			if (rightFlick > 0.925F) {
				rightIdle -= 0.30F;
			}
			this.ear_left.xRot = leftIdle;
			this.ear_right.xRot = rightIdle;
			this.ear_left.yRot = Mth.sin(state.ageInTicks * 0.057F) * 0.055F;
			this.ear_right.yRot = Mth.cos(state.ageInTicks * 0.049F + 0.8F) * 0.050F;
		}
		// resting outward ear tilt
		this.ear_left.zRot = 0.12F + Mth.sin(state.ageInTicks * 0.041F) * 0.035F;
		// Set after the alert branch, so both alert and idle ears keep an outward tilt (positive
		// on the left, negative on the right) with a small sway.
		this.ear_right.zRot = -0.12F + Mth.cos(state.ageInTicks * 0.038F + 0.9F) * 0.035F;

		// Flag blocks run in this order and many assign instead of add, so a later flag overrides
		// earlier ones on the parts it sets. Sniffing, digging and chewing replace head.xRot
		// outright, discarding the look and the sitting dip, and each block's ear angles replace
		// those before it.
		if (state.curious) {
			this.head.zRot += 0.20F + Mth.sin(state.ageInTicks * 0.080F) * 0.04F;
			// Reads head.zRot after the curious tilt is added, so the neck leans by 35% of it.
			this.neck.zRot += this.head.zRot * 0.35F;
			this.ear_left.xRot = -0.28F;
			this.ear_right.xRot = -0.18F;
		}
		if (state.sad) {
			this.head.xRot += 0.22F;
			this.head.y += 0.35F;
			this.ear_left.xRot = 0.42F;
			this.ear_right.xRot = 0.42F;
			this.ear_left.zRot = 0.20F;
			this.ear_right.zRot = -0.20F;
			this.tail_base.xRot += 0.48F;
			this.tail_middle.xRot += 0.22F;
		}
		if (state.excited) {
			// The absolute sine gives a bob from 0 to 0.12 that repeats every π/0.35 ≈ 9 ticks.
			this.body.y += Mth.abs(Mth.sin(state.ageInTicks * 0.35F)) * 0.12F;
			this.ear_left.xRot = -0.32F;
			this.ear_right.xRot = -0.32F;
		}

		if (state.sniffing) {
			float sniff = Mth.sin(state.ageInTicks * 0.180F);
			// Replaces the look with its own sweep: ±0.38 rad of yaw, and a pitch nodding between
			// 0.22 and 0.42 at twice that frequency.
			this.head.yRot = sniff * 0.38F;
			this.neck.yRot = this.head.yRot * 0.45F;
			this.head.xRot = 0.22F + Mth.abs(Mth.sin(state.ageInTicks * 0.360F)) * 0.20F;
			this.neck.xRot = this.head.xRot * 0.35F;
			this.ear_left.xRot = -0.22F;
			this.ear_right.xRot = -0.22F;
		}

		if (state.digging) {
			// dig drives the two front legs in opposite phase, each swinging ±0.72 around -0.45,
			// while each paw turns against its leg.
			float dig = Mth.sin(state.ageInTicks * 0.780F);
			this.body.xRot -= 0.12F;
			this.body.y += Mth.abs(Mth.sin(state.ageInTicks * 0.780F)) * 0.08F;
			this.head.xRot = 0.48F;
			this.neck.xRot = 0.18F;
			this.leg_front_left.xRot = -0.45F + dig * 0.72F;
			this.leg_front_right.xRot = -0.45F - dig * 0.72F;
			this.paw_front_left.xRot = 0.35F - dig * 0.28F;
			this.paw_front_right.xRot = 0.35F + dig * 0.28F;
			this.ear_left.xRot = -0.18F;
			this.ear_right.xRot = -0.18F;
		}

		if (state.chewing) {
			float chew = Mth.abs(Mth.sin(state.ageInTicks * 0.700F));
			// Lowers the body by a fixed 0.55 and holds the head pitched down; the jaw itself is
			// set in the mouth chain below.
			this.body.y += 0.55F;
			this.head.xRot = 0.28F + chew * 0.05F;
			this.neck.xRot = 0.12F;
			this.ear_left.xRot = 0.20F;
			this.ear_right.xRot = 0.20F;
		}

		if (state.yawning) {
			// Maps the sine from -1..1 onto 0..1, so the head lift grows from 0.12 to 0.30; the
			// mouth chain repeats the same formula, keeping head and jaw in step.
			float yawn = (Mth.sin(state.ageInTicks * 0.140F - 1.20F) + 1.0F) * 0.5F;
			this.head.xRot -= 0.12F + yawn * 0.18F;
			this.neck.xRot -= 0.05F;
			this.ear_left.xRot = 0.16F + yawn * 0.10F;
			this.ear_right.xRot = 0.11F + yawn * 0.07F;
		}

		if (state.scratching) {
			float scratch = Mth.abs(Mth.sin(state.ageInTicks * 0.720F));
			// Assigns body and head roll; rolling, later in the order, reassigns both when both
			// flags are set.
			this.body.zRot = -0.10F;
			this.head.zRot = 0.20F;
			this.head.yRot += 0.10F;
			// scratch ranges over 0..1, so the rear right leg swings between -1.35 and -0.63 while
			// its paw runs from 1.12 down to 0.50.
			this.leg_rear_right.xRot = -1.35F + scratch * 0.72F;
			this.leg_rear_right.zRot = -0.48F;
			this.paw_rear_right.xRot = 1.12F - scratch * 0.62F;
			this.ear_right.xRot = 0.34F;
			this.ear_left.xRot = -0.06F;
		}

		if (state.begging) {
			// A positive body.y lowers the body, since y grows toward the floor at 24, settling it
			// 1.65 onto the folded rear legs while the front right leg waves ±0.08.
			this.body.y += 1.65F;
			this.body.xRot += 0.10F;
			this.leg_rear_left.xRot = -1.35F;
			this.leg_rear_right.xRot = -1.35F;
			this.paw_rear_left.xRot = 0.95F;
			this.paw_rear_right.xRot = 0.95F;
			this.leg_front_right.xRot = -0.42F + Mth.sin(state.ageInTicks * 0.180F) * 0.080F;
			this.paw_front_right.xRot = 0.35F;
			this.head.xRot -= 0.18F;
			this.ear_left.xRot = -0.30F;
			this.ear_right.xRot = -0.24F;
		}

		if (state.barking) {
			// The jaw is set here and again in the mouth chain, where an attack snap takes
			// precedence over barking.
			this.body.xRot -= 0.060F;
			this.head.xRot -= 0.14F;
			this.ear_left.xRot = -0.42F;
			this.ear_right.xRot = -0.36F;
			this.mouth.xRot = -0.48F;
		}

		if (state.jumping) {
			// Fixed leg and paw angles replace the walk, sit or begging leg pose.
			this.leg_front_left.xRot = -0.72F;
			this.leg_front_right.xRot = -0.72F;
			this.leg_rear_left.xRot = 0.92F;
			this.leg_rear_right.xRot = 0.92F;
			this.paw_front_left.xRot = 0.55F;
			this.paw_front_right.xRot = 0.55F;
			this.paw_rear_left.xRot = -0.62F;
			this.paw_rear_right.xRot = -0.62F;
			this.head.xRot -= 0.12F;
		}

		if (state.rolling) {
			// Body roll swings ±2.35 rad (about 135°) with a period of 2π/0.22 ≈ 29 ticks, and the
			// body is lowered by 2.10.
			float roll = Mth.sin(state.ageInTicks * 0.220F);
			this.body.y += 2.10F;
			this.body.zRot = roll * 2.35F;
			this.neck.zRot = roll * 0.35F;
			this.head.zRot = roll * 0.45F;
			this.leg_front_left.xRot = -1.05F;
			this.leg_front_right.xRot = -0.85F;
			this.leg_rear_left.xRot = 1.05F;
			this.leg_rear_right.xRot = 0.90F;
			this.paw_front_left.xRot = 0.70F;
			this.paw_front_right.xRot = 0.70F;
			this.paw_rear_left.xRot = -0.75F;
			this.paw_rear_right.xRot = -0.75F;
			this.ear_left.zRot += 0.25F * roll;
			this.ear_right.zRot -= 0.25F * roll;
		}

		// Tail
		if (state.tailWagAnimationState.isStarted()) {
			// Wag time is in seconds, so at 14 rad/s one sway lasts about 0.45 s. Each segment
			// lags the previous one by 0.35 rad and swings wider (0.50, 0.75, 1.00), so the motion
			// travels along the tail toward the tip.
			float wagTime = state.tailWagAnimationState.getTimeInMillis(state.ageInTicks) / 1000.0F;
			float sway = Mth.sin(wagTime * 14.0F);
			this.tail_base.yRot = sway * 0.50F;
			this.tail_middle.yRot = Mth.sin(wagTime * 14.0F - 0.35F) * 0.75F;
			this.tail_tip.yRot = Mth.sin(wagTime * 14.0F - 0.70F) * 1.00F;
		} else {
			float baseSway;
			// Without the wag animation the segments share one sway, scaled 1, 1.3 and 1.6 along
			// the tail; excited gives a fast 0.55 swing, and low health halves the idle swing to
			// 0.03.
			if (state.excited) {
				baseSway = Mth.sin(state.ageInTicks * 0.9F) * 0.55F;
			} else {
				baseSway = Mth.cos(state.ageInTicks * 0.12F) * (state.lowHealth ? 0.030F : 0.060F);
			}
			this.tail_base.yRot = baseSway;
			this.tail_middle.yRot = baseSway * 1.3F;
			this.tail_tip.yRot = baseSway * 1.6F;
		}

		// Attack snap
		if (state.attackAnimationState.isStarted()) {
			float attackTime = state.attackAnimationState.getTimeInMillis(state.ageInTicks) / 1000.0F;
			// min caps the argument at π, so strike rises to 1 at about 0.13 s, falls back to 0 at
			// π/12 ≈ 0.26 s and stays there while the animation remains started. At the peak the
			// head pitches by 15° and moves 1 unit toward -z, the side the snout faces.
			float strike = Mth.sin(Math.min(attackTime * 12.0F, (float) Math.PI));
			this.head.xRot -= strike * 15.0F * Mth.DEG_TO_RAD;
			this.head.z -= strike * 1.0F;
			this.mouth.xRot = -strike * 0.5F;
		} else if (state.barking) {
			this.mouth.xRot = -0.48F;
		} else if (state.talking) {
			float jaw = Mth.abs(Mth.sin(state.ageInTicks * 0.55F));
			this.mouth.xRot = -0.08F - jaw * 0.38F;
			this.head.zRot += Mth.sin(state.ageInTicks * 0.10F) * 0.01F;
		} else if (state.yawning) {
			float yawn = (Mth.sin(state.ageInTicks * 0.140F - 1.20F) + 1.0F) * 0.5F;
			this.mouth.xRot = -0.18F - yawn * 0.72F;
		} else if (state.chewing) {
			// The jaw opens between 0.05 and 0.31 rad.
			float chew = Mth.abs(Mth.sin(state.ageInTicks * 0.780F));
			this.mouth.xRot = -0.05F - chew * 0.26F;
		} else {
			this.mouth.xRot = 0.0F;
		}

		if (state.hurtAnimationState.isStarted()) {
			float hurtTime = state.hurtAnimationState.getTimeInMillis(state.ageInTicks) / 1000.0F;
			// The sine is capped at π as in the attack, and the second factor fades linearly over
			// one second. At t = 0.05 s, wobble is sin(1.0) × 0.95 ≈ 0.80, pitching the body by
			// -0.16 and the head by 8°. From π/20 ≈ 0.16 s the sine term is 0.
			float wobble = Mth.sin(Math.min(hurtTime * 20.0F, (float) Math.PI)) * (1.0F - Mth.clamp(hurtTime, 0.0F, 1.0F));
			this.body.xRot -= wobble * 0.20F;
			this.head.xRot += wobble * 10.0F * Mth.DEG_TO_RAD;
		}

		if (state.shakeAnimationState.isStarted()) {
			float shakeTime = state.shakeAnimationState.getTimeInMillis(state.ageInTicks) / 1000.0F;
			float duration = 0.6F;
			// The shake stops after 0.6 s even if the animation state is still started; decay
			// falls linearly from 1 to 0, and the 45 rad/s whirl completes about 4.3 oscillations
			// in that time.
			if (shakeTime < duration) {
				float decay = 1.0F - shakeTime / duration;
				float whirl = Mth.sin(shakeTime * 45.0F) * decay;
				this.body.yRot = whirl * 0.25F;
				this.head.yRot += whirl * 0.12F;
				this.ear_left.zRot += whirl * 0.20F;
				this.ear_right.zRot -= whirl * 0.20F;
				this.tail_base.yRot += whirl * 0.30F;
			}
		}

		// Runs last so its scales replace the breed scales and its lift and jitter add to the
		// finished pose.
		applyTransformationMorph(state);
	}

	private void applyCustomization(BuddyDogEntityRenderState state) {
		// A null breed falls back to LABRADOR, which, like any breed not listed below, leaves the
		// default scales.
		BuddyBreed breed = state.breed == null ? BuddyBreed.LABRADOR : state.breed;
		switch (breed) {
			case GOLDEN:
				this.body.xScale = 1.05F;
				this.body.zScale = 1.06F;
				this.head.xScale = this.head.yScale = this.head.zScale = 1.04F;
				this.tail_base.zScale = this.tail_middle.zScale = this.tail_tip.zScale = 1.14F;
				break;
			case SHEPHERD:
				this.body.zScale = 1.05F;
				this.body.yScale = 1.08F;
				this.leg_front_left.yScale = this.leg_front_right.yScale = 1.13F;
				this.leg_rear_left.yScale = this.leg_rear_right.yScale = 1.13F;
				this.snout.zScale = 1.12F;
				this.ear_left.xScale = this.ear_right.xScale = 0.78F;
				this.ear_left.yScale = this.ear_right.yScale = 1.28F;
				break;
			case HUSKY:
				this.body.zScale = 1.04F;
				this.body.xScale = 1.07F;
				this.ear_left.xScale = this.ear_right.xScale = 0.76F;
				this.ear_left.yScale = this.ear_right.yScale = 1.22F;
				this.tail_base.xScale = this.tail_middle.xScale = this.tail_tip.xScale = 1.18F;
				break;
			case ROTTWEILER:
				this.body.zScale = 1.08F;
				this.body.xScale = 1.12F;
				this.body.yScale = 1.08F;
				this.head.xScale = 1.12F;
				this.head.yScale = 1.08F;
				this.head.zScale = 0.96F;
				this.snout.zScale = 0.84F;
				this.leg_front_left.yScale = this.leg_front_right.yScale = 0.95F;
				this.leg_rear_left.yScale = this.leg_rear_right.yScale = 0.95F;
				break;
			default:
				break;
		}

		// A null pattern falls back to SADDLE, which shows both the back saddle and the face
		// patch; BACK_PATCH and FACE_PATCH show one each, and any other pattern hides both.
		BuddyFurPattern pattern = state.furPattern == null ? BuddyFurPattern.SADDLE : state.furPattern;
		this.back_saddle.visible = pattern == BuddyFurPattern.SADDLE || pattern == BuddyFurPattern.BACK_PATCH;
		this.head_patch.visible = pattern == BuddyFurPattern.SADDLE || pattern == BuddyFurPattern.FACE_PATCH;

		// Every accessory part is hidden before the switch, so only the chosen accessory's parts
		// end up visible, whatever an earlier frame showed.
		this.accessory_bandana.visible = false;
		this.accessory_harness_back.visible = false;
		this.accessory_harness_chest.visible = false;
		this.accessory_backpack.visible = false;
		this.accessory_goggle_left.visible = false;
		this.accessory_goggle_right.visible = false;

		BuddyAccessory accessory = state.accessory == null ? BuddyAccessory.NONE : state.accessory;
		switch (accessory) {
			case BANDANA:
				this.accessory_bandana.visible = true;
				break;
			case HARNESS:
				this.accessory_harness_back.visible = true;
				this.accessory_harness_chest.visible = true;
				break;
			// The backpack also shows the harness back strap.
			case BACKPACK:
				this.accessory_harness_back.visible = true;
				this.accessory_backpack.visible = true;
				break;
			case GOGGLES:
				this.accessory_goggle_left.visible = true;
				this.accessory_goggle_right.visible = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Hides the wings first so they appear only during a bird morph; with no target (a negative
	 * ordinal) or no progress, nothing else changes.
	 */
	private void applyTransformationMorph(BuddyDogEntityRenderState state) {
		this.morph_wing_left.visible = false;
		this.morph_wing_right.visible = false;
		if (state.transformTargetOrdinal < 0 || state.transformProgress <= 0.0F) {
			return;
		}

		float p = Mth.clamp(state.transformProgress, 0.0F, 1.0F);
		// pulse rises from 0 to 1 at p = 0.5 and returns to 0 at p = 1, so the body lift (up to
		// 0.55, y decreasing) and the yaw jitter peak mid-transformation and vanish at both ends.
		float pulse = Mth.sin(p * (float) Math.PI);
		this.body.y -= pulse * 0.55F;
		this.body.yRot += Mth.sin(state.ageInTicks * 0.55F) * pulse * 0.025F;

		// The target is matched against CompanionForm ordinals; any other target gets only the
		// lift and jitter.
		boolean morphingToHorse = state.transformTargetOrdinal == CompanionForm.HORSE.ordinal();
		boolean morphingToBird = state.transformTargetOrdinal == CompanionForm.BIRD.ordinal();
		if (morphingToHorse) {
			// Scales are interpolated from 1.0 rather than multiplied onto the breed scale, so
			// these parts lose the breed proportions during the morph; at p = 0.5 the body is 1.12
			// wide, 1.15 tall and 1.14 long.
			this.body.xScale = lerp(1.0F, 1.24F, p);
			this.body.yScale = lerp(1.0F, 1.30F, p);
			this.body.zScale = lerp(1.0F, 1.28F, p);
			this.leg_front_left.yScale = this.leg_front_right.yScale = lerp(1.0F, 1.72F, p);
			this.leg_rear_left.yScale = this.leg_rear_right.yScale = lerp(1.0F, 1.72F, p);
			this.leg_front_left.xScale = this.leg_front_right.xScale = lerp(1.0F, 1.12F, p);
			this.leg_rear_left.xScale = this.leg_rear_right.xScale = lerp(1.0F, 1.12F, p);
			this.paw_front_left.xScale = this.paw_front_right.xScale = lerp(1.0F, 1.30F, p);
			this.paw_rear_left.xScale = this.paw_rear_right.xScale = lerp(1.0F, 1.30F, p);
			this.head.xScale = lerp(1.0F, 1.20F, p);
			this.head.yScale = lerp(1.0F, 1.20F, p);
			this.head.zScale = lerp(1.0F, 1.32F, p);
			this.neck.yScale = lerp(1.0F, 1.55F, p);
			this.tail_base.zScale = this.tail_middle.zScale = this.tail_tip.zScale = lerp(1.0F, 1.45F, p);
			this.ear_left.xScale = this.ear_right.xScale = lerp(1.0F, 0.72F, p);
			this.ear_left.yScale = this.ear_right.yScale = lerp(1.0F, 1.35F, p);
			return;
		}

		if (morphingToBird) {
			this.body.xScale = lerp(1.0F, 0.78F, p);
			this.body.yScale = lerp(1.0F, 0.82F, p);
			this.body.zScale = lerp(1.0F, 0.72F, p);
			this.leg_front_left.yScale = this.leg_front_right.yScale = lerp(1.0F, 0.12F, p);
			this.leg_rear_left.yScale = this.leg_rear_right.yScale = lerp(1.0F, 0.38F, p);
			this.paw_front_left.xScale = this.paw_front_right.xScale = lerp(1.0F, 0.15F, p);
			this.paw_rear_left.xScale = this.paw_rear_right.xScale = lerp(1.0F, 0.55F, p);
			this.ear_left.xScale = this.ear_right.xScale = lerp(1.0F, 0.25F, p);
			this.ear_left.yScale = this.ear_right.yScale = lerp(1.0F, 0.35F, p);
			this.snout.zScale = lerp(1.0F, 0.45F, p);
			this.tail_base.yScale = this.tail_middle.yScale = this.tail_tip.yScale = lerp(1.0F, 0.35F, p);

			this.morph_wing_left.visible = true;
			this.morph_wing_right.visible = true;
			// Width starts at 0.02 rather than 0. At p = 0.5 the left wing is 0.5 wide and tilted
			// lerp(0.15, -0.78, 0.5) - 0.12 = -0.435 rad, mirrored on the right.
			this.morph_wing_left.xScale = this.morph_wing_right.xScale = Math.max(0.02F, p);
			this.morph_wing_left.yScale = this.morph_wing_right.yScale = lerp(0.08F, 1.0F, p);
			this.morph_wing_left.zScale = this.morph_wing_right.zScale = lerp(0.25F, 1.0F, p);
			this.morph_wing_left.zRot = lerp(0.15F, -0.78F, p) - pulse * 0.12F;
			this.morph_wing_right.zRot = lerp(-0.15F, 0.78F, p) + pulse * 0.12F;
		}
	}

	private void legFrontXRot(float left, float right) {
		this.leg_front_left.xRot = left;
		this.leg_front_right.xRot = right;
	}

	private void legRearXRot(float left, float right) {
		this.leg_rear_left.xRot = left;
		this.leg_rear_right.xRot = right;
	}

	/**
	 * t is not clamped, so values outside 0..1 extrapolate past a or b; t = 0 returns a and t = 1
	 * returns b.
	 */
	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/**
	 * Assigns the head, neck and ear angles outright, replacing the look and the sit dip, and
	 * lowers the head by 1. Breathing uses the full-health rate and depth (0.05, 0.02), and the
	 * tail follows the same breath with the 1.3 and 1.6 ratios used while awake.
	 */
	private void applySleepIdle(BuddyDogEntityRenderState state) {
		this.head.xRot = 0.55F;
		this.head.y += 1.0F;
		this.neck.xRot = 0.3F;
		this.head.yRot = 0.0F;
		this.ear_left.xRot = 0.1F;
		this.ear_right.xRot = 0.1F;
		this.ear_left.zRot = 0.0F;
		this.ear_right.zRot = 0.0F;
		float breathe = Mth.cos(state.ageInTicks * 0.05F) * 0.02F;
		this.body.xRot += breathe;
		this.tail_base.yRot = breathe;
		this.tail_middle.yRot = breathe * 1.3F;
		this.tail_tip.yRot = breathe * 1.6F;
		this.mouth.xRot = 0.0F;
	}
}
