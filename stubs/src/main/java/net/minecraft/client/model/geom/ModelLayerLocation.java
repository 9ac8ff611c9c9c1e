// Host stand-in for Minecraft's ModelLayerLocation: names one model layer, such as aibuddy:buddy_dog#main.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
