/*
 * Tests the inspect application's -ccs.product, -ccs.devices and -ccs.deviceDetails modes by
 * running it through a Ccs fixture rooted in a JUnit temporary folder and matching fragments of
 * its text, XML or JSON output. Each test builds its own product folder by adding compilers with
 * Ccs.compiler and adding products and Energia platforms as plain directories and boards.txt
 * files, so the expected listings follow from what the test placed there. Each assertion passes
 * the whole output as its failure message, so a mismatch shows what was printed.
 */
package com.ti.ccstudio.apps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InspectDevicesTest {

    /**
     * JUnit creates a fresh directory for each test, so fixtures built on it never share files
     * between tests.
     */
    @TempDir
    Path temp;

    /**
     * Builds a fixture whose product folder holds one Energia msp430 platform with two boards.
     * Board fake has the MCU NOPE and no variant, which gives the tests a board that must not
     * appear in any listing.
     */
    private Ccs energia() throws Exception {
        Ccs ccs = new Ccs(temp);
        // createDirectories returns the created path, so the chain writes boards.txt straight into
        // hardware/msp430, with lines of the form boardId.property=value.
        Files.writeString(Files.createDirectories(ccs.productDir.resolve("energia-1.8.10E23/hardware/msp430")).resolve("boards.txt"),
            "MSP-EXP430F5529LP.name=LaunchPad w/ msp430f5529\nMSP-EXP430F5529LP.build.mcu=MSP430F5529\n"
                + "MSP-EXP430F5529LP.build.variant=launchpad_f5529\nfake.name=Unknown\nfake.build.mcu=NOPE\n");
        return ccs;
    }

    @Test
    void productListsCompilersAndProducts() throws Exception {
        Ccs ccs = new Ccs(temp);
        String out = ccs.run("inspect", "-ccs.product").expect(0).out();
        assertTrue(out.contains("Product folder: " + ccs.productDir) && out.contains("\tMSP430:\n\t\t<none>"), out);

        ccs.compiler("ti-cgt-msp430_21.6.1.LTS");
        ccs.compiler("gcc-arm-none-eabi_9.2.1");
        Files.createDirectories(ccs.productDir.resolve("products/com.ti.SIMPLELINK_SDK_7.10.00.98"));
        out = ccs.run("inspect", "-ccs.product").expect(0).out();
        // The folder ti-cgt-msp430_21.6.1.LTS is expected under MSP430 as vendor TI, version
        // 21.6.1.LTS, followed by its full path in brackets.
        assertTrue(out.contains("\tMSP430:\n\t\tTI v21.6.1.LTS [" + ccs.productDir.resolve("tools/compiler/ti-cgt-msp430_21.6.1.LTS") + "]"), out);
        assertTrue(out.contains("\tARM:\n\t\tGNU v9.2.1 [") && out.contains("\tC2000:\n\t\t<none>"), out);
        assertTrue(out.contains("\tcom.ti.SIMPLELINK_SDK [SIMPLELINK SDK]:\n\t\t7.10.00.98 ["), out);
    }

    /**
     * The default listing groups cores by target XML file. groupBy:family regroups the same cores
     * under ISA families and switches the Energia section from boards to platforms.
     */
    @Test
    void devicesAreListedPerTargetOrFamilyWithEnergiaBoards() throws Exception {
        Ccs ccs = energia();
        String out = ccs.run("inspect", "-ccs.devices").expect(0).out();
        // The XML is tab-indented with attributes on their own lines, so the expectations include
        // the newline and tabs between an element and its attributes.
        assertTrue(out.contains("<target\n\t\tname=\"TMS320F28379D\"\n\t\tfile=\"" + ccs.productDir), out);
        assertTrue(out.contains("<core isa=\"C28xx\" id=\"TMS320C28XX.TMS320F28379D\"></core>"), out);
        assertTrue(out.contains("<energia-boards>") && out.contains("<board name=\"LaunchPad w/ msp430f5529\" id=\"MSP-EXP430F5529LP\"></board>"), out);
        // The board fake must not appear anywhere, not even by its id.
        assertFalse(out.contains("fake"), out);

        out = ccs.run("inspect", "-ccs.devices", "-ccs.devices:groupBy:family").expect(0).out();
        assertTrue(out.contains("<isa-family\n\t\tname=\"C2000\">") && out.contains("<core name=\"TMS320F28379D\" id=\"TMS320C28XX.TMS320F28379D\"></core>"), out);
        assertTrue(out.contains("<energia-platforms>") && out.contains("<platform\n\t\tname=\"msp430\">"), out);
    }

    /**
     * Each filter is checked for what it keeps and what it drops. filterBy:id takes a regular
     * expression, so MSP430F.* keeps F5529 and FR5969 but not G2553.
     */
    @Test
    void filtersNarrowTheDeviceListing() throws Exception {
        Ccs ccs = new Ccs(temp);
        String out = ccs.run("inspect", "-ccs.devices", "-ccs.devices:filterBy:family", "C2000").expect(0).out();
        assertTrue(out.contains("TMS320F28027") && !out.contains("MSP430") && !out.contains("Cortex"), out);
        out = ccs.run("inspect", "-ccs.devices", "-ccs.devices:filterBy:variant", "CORTEX_M4F").expect(0).out();
        assertTrue(out.contains("TM4C123GH6PM") && out.contains("MSP432P401R") && !out.contains("MSPM0") && !out.contains("Generic"), out);
        out = ccs.run("inspect", "-ccs.devices", "-ccs.devices:filterBy:id", "MSP430F.*").expect(0).out();
        assertTrue(out.contains("MSP430F5529") && out.contains("MSP430FR5969") && !out.contains("MSP430G2553"), out);
    }

    /**
     * showBasicDetails adds per-core attributes (family, ISA, variant, endianness, default
     * toolchain) and, for Energia boards, the variant folder, device id and connection file.
     * -ccs.format:json prints the same listing as JSON.
     */
    @Test
    void basicDetailsInXmlAndJson() throws Exception {
        Ccs ccs = energia();
        // The F5529 board details are still expected under the id filter Cortex R.*, so that
        // filter does not narrow the Energia section here.
        String out = ccs.run("inspect", "-ccs.devices", "-ccs.devices:showBasicDetails", "-ccs.devices:filterBy:id", "Cortex R.*").expect(0).out();
        assertTrue(out.contains("family=\"ARM\"") && out.contains("isa=\"Cortex_R4\"") && out.contains("variant=\"CORTEX_R4\""), out);
        assertTrue(out.contains("supported-endianness=\"[big]\"") && out.contains("default-toolchain=\"TI\""), out);
        // The board's file attribute is the folder named by build.variant, resolved inside the
        // platform's variants directory.
        assertTrue(out.contains("file=\"" + ccs.productDir.resolve("energia-1.8.10E23/hardware/msp430/variants/launchpad_f5529") + "\""), out);
        assertTrue(out.contains("device-id=\"MSP430F5529\"") && out.contains("connection=\"TIMSP430-USB.xml\""), out);

        out = ccs.run("inspect", "-ccs.devices", "-ccs.devices:filterBy:family", "C2000", "-ccs.format:json").expect(0).out();
        // The JSON keeps the tab indentation and opens with a targets array.
        assertTrue(out.contains("{ \"targets\":[\n\t{\n\t\t\"name\":\"TMS320F28379D\","), out);
        assertTrue(out.contains("\"id\":\"TMS320C28XX.TMS320F28027\""), out);
        assertTrue(out.contains("\"energia-boards\":["), out);
    }

    /**
     * Details for one core id list its target file, its connections and the installed compilers
     * that can build it: the ARM clang compiler appears, and the MSP430 one (cl430) does not.
     */
    @Test
    void deviceDetailsListTheSupportingCompilers() throws Exception {
        Ccs ccs = new Ccs(temp);
        ccs.compiler("ti-cgt-armllvm_2.1.3.LTS");
        ccs.compiler("ti-cgt-msp430_21.6.1.LTS");
        String out = ccs.run("inspect", "-ccs.deviceDetails", "Cortex M.TM4C123GH6PM").expect(0).out();
        assertTrue(out.contains("<name>Tiva TM4C123GH6PM</name>") && out.contains("<defaultToolChain>TICLANG</defaultToolChain>"), out);
        assertTrue(out.contains("\t<file>" + ccs.productDir.resolve("ccs_base/common/targetdb/devices/tm4c123gh6pm.xml") + "</file>\n"), out);
        assertTrue(out.contains("<connection name=\"Stellaris In-Circuit Debug Interface\" type=\"Stellaris ICDI\""), out);
        assertTrue(out.contains("<compiler name=\"TICLANG v2.1.3.LTS\" toolChain=\"TICLANG\" version=\"2.1.3.LTS\""), out);
        // Compiler attributes give the tool path relative to the compiler folder and give flags
        // per configuration, with the device name defined as a macro in Debug.
        assertTrue(out.contains("clang=\"bin/tiarmclang\"") && out.contains("compilerFlags_Debug=\"-DTM4C123GH6PM -g -O0\""), out);
        assertTrue(out.contains("linkerScript=\"" + ccs.productDir.resolve("ccs_base/arm/include/tm4c123gh6pm.cmd") + "\""), out);
        assertFalse(out.contains("cl430"), out);

        // An unknown id still exits 0 and prints the error in place of the details.
        out = ccs.run("inspect", "-ccs.deviceDetails", "NOPE").expect(0).out();
        assertTrue(out.contains("!ERROR: Unknown device ID: 'NOPE'!") && !out.contains("<name>"), out);
    }

    /**
     * ti-cgt-arm is installed but is expected not to be offered for the MSPM0 core, so only GNU is
     * listed, and createProject with -ccs.toolChain TI exits 1.
     */
    @Test
    void aDevicesToolChainsAreWholeNames() throws Exception {
        Ccs ccs = new Ccs(temp);
        ccs.compiler("ti-cgt-arm_20.2.7.LTS");
        ccs.compiler("gcc-arm-none-eabi_9.2.1");
        String out = ccs.run("inspect", "-ccs.deviceDetails", "Cortex M.MSPM0G3507").expect(0).out();
        assertTrue(out.contains("toolChain=\"GNU\"") && !out.contains("toolChain=\"TI\""), out);
        out = ccs.run("createProject", "-ccs.name", "p", "-ccs.device", "Cortex M.MSPM0G3507", "-ccs.toolChain", "TI").expect(1).out();
        assertTrue(out.contains("!ERROR: No TI compiler for 'Cortex M.MSPM0G3507' is installed."), out);
    }
}
