// Host stand-in for Minecraft's SignBlockEntity: a sign's front and back text and its wax.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;

    public boolean setText(SignText text, boolean front) {
        if (front) {
            frontText = text;
        } else {
            backText = text;
        }
        setChanged();
        // Always true here; Minecraft returns false when the same text is set again.
        return true;
    }

    public SignText getText(boolean front) {
        return front ? frontText : backText;
    }

    public boolean setWaxed(boolean waxed) {
        if (this.waxed == waxed) {
            return false;
        }
        this.waxed = waxed;
        setChanged();
        return true;
    }

    public boolean isWaxed() {
        return waxed;
    }
}
