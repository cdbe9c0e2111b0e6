/*
 * Checks how ModuleQueryBuilder splits name[@version][:arch] text into a ModuleQuery, which texts
 * it refuses and with what code and message, and how Version orders and prints values.
 */
package com._1c.ring.cli.parser.step;

import com._1c.ring.framework.definition.Architecture;
import com._1c.ring.framework.definition.Version;
import com._1c.ring.framework.registry.ModuleQuery;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The rules of the version and of the module syntax name[@version][:arch].
 */
class ModuleQueryBuilderTest {

    private final ModuleQueryBuilder builder = new ModuleQueryBuilder();

    @Test
    void parsesNameVersionAndArchitecture() {
        // The name keeps its inner @, since only the last @ starts the version, and the
        // architecture is matched whatever its case but printed in lower case.
        ModuleQuery query = builder.makeQuery("my@mod@1.10.0:X86_64");
        assertEquals("my@mod", query.getName());
        assertEquals(Version.valueOf("1.10.0"), query.getVersion());
        assertEquals(Architecture.X86_64, query.getArchitecture());
        assertEquals("my@mod@1.10.0:x86_64", query.toString());
        // Version and architecture are each optional, and whichever is left out reads back as
        // null.
        query = builder.makeQuery("mod:x86");
        assertEquals(null, query.getVersion());
        assertEquals(Architecture.X86, query.getArchitecture());
        assertEquals(null, builder.makeQuery("mod@2").getArchitecture());
    }

    private BadCommandException badSyntax(String text) {
        try {
            builder.makeQuery(text);
        } catch (BadCommandException ex) {
            assertEquals(ITerminator.BAD_COMMAND_CODE, ex.getCode());
            return ex;
        }
        // This is reached only when no exception came. fail throws, and its generic return type
        // lets this line compile.
        return fail(text);
    }

    @Test
    void refusesBadSyntax() {
        assertEquals("The architecture is not supported or not specified.", badSyntax("mod@1.0:").getMessage());
        // Empty, dot-edged, doubled-dot, non-digit, negative and too-large parts all give the same
        // version message.
        for (String version : new String[] {"mod@", "mod@1.", "mod@.1", "mod@1..2", "mod@1.a", "mod@-1",
                                            "mod@99999999999:x86"}) {
            assertEquals("The version is invalid or not specified.", badSyntax(version).getMessage());
        }
        assertTrue(badSyntax("@1.0:x86").getMessage().startsWith("The module name is required."));
    }

    @Test
    void versionsComparePartByPart() {
        // Parts compare as numbers, so 10 beats 9. With equal leading parts the shorter version is
        // lower, and leading zeros are ignored in comparison but kept when printed.
        assertTrue(Version.valueOf("1.10").compareTo(Version.valueOf("1.9.9")) > 0);
        assertTrue(Version.valueOf("1.0").compareTo(Version.valueOf("1.0.0")) < 0);
        assertEquals(0, Version.valueOf("01.2").compareTo(Version.valueOf("1.2")));
        assertEquals("01.2", Version.valueOf("01.2").toString());
    }
}
