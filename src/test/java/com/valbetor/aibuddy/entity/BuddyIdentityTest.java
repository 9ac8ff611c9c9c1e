package com.valbetor.aibuddy.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.customization.BuddyAccessory;
import com.valbetor.aibuddy.customization.BuddyBreed;
import com.valbetor.aibuddy.customization.BuddyVoice;
import com.valbetor.aibuddy.memory.NamedLocation;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class BuddyIdentityTest {
    private static final UUID OWNER = UUID.randomUUID();

    @Test
    void sanitizeNameStripsCodesAndControlsAndCollapsesWhitespace() {
        assertEquals("Rex", BuddyIdentity.sanitizeName("\u00A7aR\u00A7lex"));
        assertEquals("Rex", BuddyIdentity.sanitizeName("R\u0000e\u0007x"));
        assertEquals("Rex Jr", BuddyIdentity.sanitizeName("  Rex \t  Jr "));
        assertEquals("O'Neil_the-2nd", BuddyIdentity.sanitizeName("O'Neil_the-2nd"));
        assertEquals("Zoë", BuddyIdentity.sanitizeName("Zoë"));
        assertEquals("Rex", BuddyIdentity.sanitizeName("Rex\u00A7"));
    }

    @Test
    void sanitizeNameRejects() {
        assertNull(BuddyIdentity.sanitizeName(null));
        assertNull(BuddyIdentity.sanitizeName("   "));
        assertNull(BuddyIdentity.sanitizeName("\u00A7a"));
        assertNull(BuddyIdentity.sanitizeName("Rex!"));
        assertNull(BuddyIdentity.sanitizeName("Rex.Jr"));
        assertNull(BuddyIdentity.sanitizeName("SHITZU"));
        assertNull(BuddyIdentity.sanitizeName("sh\u00A7ait"), "codes are stripped before the word check");
        assertEquals("ABCDEFGHIJKLMNOP", BuddyIdentity.sanitizeName("  ABCDEFGHIJKLMNOP  "));
        assertNull(BuddyIdentity.sanitizeName("ABCDEFGHIJKLMNOPQ"));
    }

    @Test
    void bondLevelThresholdsAndPointCap() {
        BuddyIdentity id = BuddyIdentity.fresh(OWNER, "Rex");
        int[][] levels = {{24, 0}, {25, 1}, {74, 1}, {75, 2}, {149, 2}, {150, 3}, {299, 3}, {300, 4}, {1000, 4}};
        for (int[] pair : levels) {
            id.bondPoints = pair[0];
            assertEquals(pair[1], id.bondLevel(), "points " + pair[0]);
        }
        id.bondPoints = 990;
        id.addBondPoints(20);
        assertEquals(1000, id.bondPoints);
        id.bondPoints = 10;
        id.addBondPoints(-5);
        id.addBondPoints(0);
        assertEquals(10, id.bondPoints);
    }

    @Test
    void fromJsonFallsBackToFreshIdentity() {
        for (String json : new String[] {null, "", "   ", "null", "{oops", "[1,2]"}) {
            BuddyIdentity id = BuddyIdentity.fromJson(json, OWNER, "Fallback");
            assertEquals(OWNER, id.ownerUUID, String.valueOf(json));
            assertEquals("Fallback", id.name);
            assertEquals(CompanionForm.DOG, id.currentForm);
            assertNotNull(id.memory);
        }
    }

    @Test
    void fromJsonBackfillsNullsAndClamps() {
        BuddyIdentity id = BuddyIdentity.fromJson("{\"name\":\"Rex\",\"memory\":null,\"currentForm\":null,"
                + "\"mode\":\"NOPE\",\"breed\":\"NOPE\",\"accessory\":null,\"voice\":null,\"bondPoints\":5000,"
                + "\"playfulness\":9,\"curiosity\":-3,\"voiceVolume\":0.0}", OWNER, "Fallback");
        assertEquals("Rex", id.name);
        assertNotNull(id.memory);
        assertEquals(CompanionForm.DOG, id.currentForm);
        assertEquals(BuddyMode.FOLLOW, id.mode);
        assertEquals(BuddyBreed.LABRADOR, id.breed);
        assertEquals(BuddyAccessory.NONE, id.accessory);
        assertEquals(BuddyVoice.TROY, id.voice);
        assertEquals(1000, id.bondPoints);
        assertEquals(4, id.playfulness);
        assertEquals(0, id.curiosity);
        assertEquals(1.0F, id.voiceVolume);
        assertEquals(0.5F, BuddyIdentity.fromJson("{\"voiceVolume\":0.3}", OWNER, "F").voiceVolume);
        assertEquals(1.15F, BuddyIdentity.fromJson("{\"voiceVolume\":2.0}", OWNER, "F").voiceVolume);
    }

    @Test
    void fromJsonMigratesOldSchema() {
        BuddyIdentity old = BuddyIdentity.fromJson("{\"customizationSchemaVersion\":1,\"voiceInputEnabled\":false,"
                + "\"spokenRepliesEnabled\":false,\"diggingEnabled\":false,\"addressOwnerAsMaster\":true,"
                + "\"familyMateName\":\" \",\"familyLitterSize\":9,\"bondPoints\":-5,"
                + "\"familyPuppyRecall\":[{\"name\":\"Pip\"}]}", OWNER, "F");
        assertEquals(7, old.customizationSchemaVersion);
        assertTrue(old.voiceInputEnabled);
        assertTrue(old.spokenRepliesEnabled);
        assertTrue(old.diggingEnabled);
        assertFalse(old.addressOwnerAsMaster);
        assertEquals("Luna", old.familyMateName);
        assertEquals(3, old.familyLitterSize);
        assertEquals(0, old.bondPoints);
        assertArrayEquals(new BuddyIdentity.FamilyRecallState[3], old.familyPuppyRecall);

        BuddyIdentity current = BuddyIdentity.fromJson("{\"diggingEnabled\":false,\"addressOwnerAsMaster\":true,"
                + "\"familyPuppyRecall\":[{\"name\":\"Pip\"}]}", OWNER, "F");
        assertFalse(current.diggingEnabled);
        assertTrue(current.addressOwnerAsMaster);
        assertEquals(3, current.familyPuppyRecall.length);
        assertEquals("Pip", current.familyPuppyRecall[0].name);
        assertNull(current.familyPuppyRecall[2]);
        BuddyIdentity longer = BuddyIdentity.fromJson("{\"familyPuppyRecall\":[{\"name\":\"a\"},null,null,{\"name\":\"d\"}]}",
                OWNER, "F");
        assertEquals(3, longer.familyPuppyRecall.length);
        assertEquals("a", longer.familyPuppyRecall[0].name);
    }

    @Test
    void jsonRoundTripKeepsState() {
        BuddyIdentity id = BuddyIdentity.fresh(OWNER, "Rex");
        id.currentForm = CompanionForm.BIRD;
        id.mode = BuddyMode.GUARD;
        id.bondPoints = 120;
        id.voiceVolume = 0.8F;
        id.diggingEnabled = false;
        id.memory.rememberLocation("Base", new NamedLocation("minecraft:overworld", 1, 2, 3, 42L));
        id.familyPuppyRecall[1] = new BuddyIdentity.FamilyRecallState();
        id.familyPuppyRecall[1].name = "Pip";

        BuddyIdentity back = BuddyIdentity.fromJson(id.toJson(), UUID.randomUUID(), "Other");
        assertEquals(id.persistentId, back.persistentId);
        assertEquals(OWNER, back.ownerUUID);
        assertEquals("Rex", back.name);
        assertEquals(CompanionForm.BIRD, back.currentForm);
        assertEquals(BuddyMode.GUARD, back.mode);
        assertEquals(120, back.bondPoints);
        assertEquals(0.8F, back.voiceVolume);
        assertFalse(back.diggingEnabled);
        assertEquals(3.0, back.memory.findLocation("base").z);
        assertEquals("Pip", back.familyPuppyRecall[1].name);
    }
}
