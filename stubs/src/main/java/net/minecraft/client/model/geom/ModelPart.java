// Host stand-in for Minecraft's ModelPart: a baked part with its pose, scale, visibility and named children; its boxes are not kept, as nothing is drawn.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final PartPose initialPose;
    private final Map<String, ModelPart> children;

    public ModelPart(PartPose initialPose, Map<String, ModelPart> children) {
        this.initialPose = initialPose;
        this.children = children;
        resetPose();
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** Back to the baked pose and scale 1; visibility is left as it is. */
    public void resetPose() {
        x = initialPose.x();
        y = initialPose.y();
        z = initialPose.z();
        xRot = initialPose.xRot();
        yRot = initialPose.yRot();
        zRot = initialPose.zRot();
        xScale = yScale = zScale = 1.0F;
    }

    /** This part and all below it. */
    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    /**
     * For the host: one line for each shown part whose pose differs from the baked one, with the
     * offset, rotation and scale that differ; a hidden part is not drawn, nor anything below it.
     */
    public void describeChanges(String name, List<String> lines, List<String> hidden) {
        if (!visible) {
            hidden.add(name);
            return;
        }
        StringBuilder line = new StringBuilder();
        if (moved(x, initialPose.x()) || moved(y, initialPose.y()) || moved(z, initialPose.z())) {
            line.append(" offset ").append(triple(x, y, z));
        }
        if (moved(xRot, initialPose.xRot()) || moved(yRot, initialPose.yRot()) || moved(zRot, initialPose.zRot())) {
            line.append(" rot ").append(triple(xRot, yRot, zRot));
        }
        if (moved(xScale, 1.0F) || moved(yScale, 1.0F) || moved(zScale, 1.0F)) {
            line.append(" scale ").append(triple(xScale, yScale, zScale));
        }
        if (line.length() > 0) {
            lines.add(name + ":" + line);
        }
        children.forEach((childName, child) -> child.describeChanges(childName, lines, hidden));
    }

    /** Changed by as much as the two decimals printed show. */
    private static boolean moved(float value, float rest) {
        return Math.abs(value - rest) >= 0.005F;
    }

    private static String triple(float a, float b, float c) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", a, b, c);
    }
}
