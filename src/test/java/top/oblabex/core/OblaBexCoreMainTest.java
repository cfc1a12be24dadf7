/*
 * Runs the program's main method with no arguments while capturing standard output. It then checks
 * the printed report for an IPFS CID starting with "Qm", a passed verification and a pinned
 * confirmation.
 */
package top.oblabex.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J1: the program's IPFS round trip against the IPFS node stand-in.
 */
class OblaBexCoreMainTest {

    @Test
    void programUploadsDownloadsAndPinsTheDocument() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so everything main prints reaches the buffer before it is read.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            OblaBexCoreMain.main(new String[0]);
        } finally {
            // Restoring in finally keeps System.out working for later tests even if main throws.
            System.setOut(out);
        }
        String printed = captured.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("📦 IPFS CID: Qm"), printed);
        assertTrue(printed.contains("Verification passed"), printed);
        assertTrue(printed.contains("Pinned: ✅ Yes"), printed);
    }
}
