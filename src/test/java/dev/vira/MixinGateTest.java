/*
 * Unit checks of MixinGate.familyOf, which maps a version string to its family or null, and of
 * belongs, which takes a mixin class name, the family and, as the Iris cases show, whether Iris is
 * present.
 */
package dev.vira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Which family a version is, and which mixins the gate lets through. */
class MixinGateTest {
    @Test
    void familiesTakeTheirPatchReleasesAndNothingElse() {
        assertEquals("26.1", MixinGate.familyOf("26.1"));
        assertEquals("26.2", MixinGate.familyOf("26.2.4"));
        assertEquals("26.3", MixinGate.familyOf("26.3"));
        // 26.10 must not be read as 26.1, so the family is matched on whole version parts, not as
        // a string prefix; older and null versions have no family.
        assertNull(MixinGate.familyOf("26.10"));
        assertNull(MixinGate.familyOf("1.21.4"));
        assertNull(MixinGate.familyOf(null));
    }

    @Test
    void pinnedMixinsApplyOnlyOnTheirFamily() {
        // A mixin in a v262 package applies only on 26.2, whatever the Iris flag.
        assertTrue(MixinGate.belongs("dev.vira.mixin.v262.MainTargetAccessor", "26.2", false));
        assertFalse(MixinGate.belongs("dev.vira.mixin.v262.MainTargetAccessor", "26.3", true));
        // A mixin directly in dev.vira.mixin, with no family package, is let through on none here.
        assertFalse(MixinGate.belongs("dev.vira.mixin.MinecraftAccessor", "26.1", true));
        // With no family, even a matching-looking package is refused.
        assertFalse(MixinGate.belongs("dev.vira.mixin.v263.GameRendererMixin", null, true));
    }

    @Test
    void irisMixinsNeedIrisAndKeepTheirPin() {
        // An Iris mixin without a family package needs Iris; one in iris.v263 needs both Iris and
        // the 26.3 family.
        assertTrue(MixinGate.belongs("dev.vira.mixin.iris.ClearPassMixin", "26.1", true));
        assertFalse(MixinGate.belongs("dev.vira.mixin.iris.ClearPassMixin", "26.1", false));
        assertTrue(MixinGate.belongs("dev.vira.mixin.iris.v263.Some", "26.3", true));
        assertFalse(MixinGate.belongs("dev.vira.mixin.iris.v263.Some", "26.2", true));
    }
}
