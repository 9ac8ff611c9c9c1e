/*
 * Checks the capability table of CompanionForm for every constant. FOLLOW, COME, AI_CHAT and
 * GROUND hold for all forms, DIG and SIT only for DOG, RIDEABLE for every form except DOG, and
 * FLYING and TAKE_OFF only for BIRD. It also checks how fromNameSafe parses names and applies its
 * fallback.
 */
package com.valbetor.aibuddy.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.valbetor.aibuddy.entity.CompanionForm.Capability;
import org.junit.jupiter.api.Test;

class CompanionFormTest {
    @Test
    void capabilitiesPerForm() {
        for (CompanionForm form : CompanionForm.values()) {
            assertTrue(form.supports(Capability.FOLLOW), form.name());
            assertTrue(form.supports(Capability.COME), form.name());
            assertTrue(form.supports(Capability.AI_CHAT), form.name());
            assertTrue(form.supports(Capability.GROUND), form.name());
            assertEquals(form == CompanionForm.DOG, form.supports(Capability.DIG), form.name());
            assertEquals(form == CompanionForm.DOG, form.supports(Capability.SIT), form.name());
            assertEquals(form != CompanionForm.DOG, form.supports(Capability.RIDEABLE), form.name());
            assertEquals(form == CompanionForm.BIRD, form.supports(Capability.FLYING), form.name());
            assertEquals(form == CompanionForm.BIRD, form.supports(Capability.TAKE_OFF), form.name());
        }
        // capabilities() builds a new set on each call, so removing DIG from the returned set
        // leaves the form unchanged.
        CompanionForm.DOG.capabilities().remove(Capability.DIG);
        assertTrue(CompanionForm.DOG.supports(Capability.DIG), "each call builds its own set");
    }

    @Test
    void fromNameSafe() {
        // Names are trimmed and matched regardless of case; an unknown or empty name gives the
        // fallback, and null with a null fallback gives null.
        assertEquals(CompanionForm.BIRD, CompanionForm.fromNameSafe(" bird ", CompanionForm.DOG));
        assertEquals(CompanionForm.HORSE, CompanionForm.fromNameSafe("HORSE", CompanionForm.DOG));
        assertEquals(CompanionForm.HORSE, CompanionForm.fromNameSafe("cat", CompanionForm.HORSE));
        assertEquals(CompanionForm.DOG, CompanionForm.fromNameSafe("", CompanionForm.DOG));
        assertNull(CompanionForm.fromNameSafe(null, null));
    }
}
