package com.ui;

import static com.ui.StandInPort.imageBytes;
import static com.ui.StandInPort.simplexImage;
import static com.ui.StandInPort.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as it starts under a display: UIController.main, its window, its own chooser.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UIControllerTest {

    /**
     * Set once by startProgram and shared by every test, which is why the test order matters.
     */
    static UpdateUI ui;
    /**
     * Static, so JUnit makes one directory for the whole class rather than one per test.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void startProgram() throws Exception {
        // The window may not be showing yet when main returns, so the loop polls for a showing
        // UpdateUI for up to 10 s (100 × 100 ms).
        UIController.main(new String[0]);
        for (int i = 0; i < 100 && ui == null; i++) {
            for (Frame frame : Frame.getFrames())
                if (frame instanceof UpdateUI && frame.isShowing())
                    ui = (UpdateUI) frame;
            Thread.sleep(100);
        }
        assertNotNull(ui);
    }

    /** The first dialog showing that holds a component of the given type. */
    static <T> T dialogWith(Class<T> type) throws InterruptedException {
        // Polls for up to 30 s. The chooser and the option pane are told apart only by the first
        // component of each showing JDialog's content pane.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing()) {
                    Container pane = ((JDialog) window).getContentPane();
                    if (type.isInstance(pane.getComponent(0)))
                        return type.cast(pane.getComponent(0));
                }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    static void awaitText(JLabel label, String expected) throws InterruptedException {
        awaitText(label::getText, expected);
    }

    static void awaitText(Supplier<String> text, String expected) throws InterruptedException {
        for (int i = 0; i < 300 && !text.get().startsWith(expected); i++)
            Thread.sleep(100);
        // Compares only the first expected.length characters, so text after the expected start
        // still passes; a shorter text is compared whole, so a failure shows it.
        assertEquals(expected, text.get().substring(0, Math.min(expected.length(), text.get().length())));
    }

    /** Presses "...", then picks the file in the window's own chooser as a user would. */
    static void choose(File file) throws Exception {
        // invokeLater rather than invokeAndWait, so the test thread is not held while the click
        // handler runs and can look for the chooser it opens.
        EventQueue.invokeLater(() -> ui.getButtonFileSelect().doClick());
        JFileChooser chooser = dialogWith(JFileChooser.class);
        // Selection and approval run together on the event thread; approveSelection closes the
        // chooser as pressing Open would.
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @Test
    @Order(1)
    void startShowsTheWindow() throws Exception {
        assertEquals("Contoso Detector Update Tool", ui.getTitle());
        assertEquals("v0.5", ui.getLabelVersion().getText());
        assertEquals("Select binary file to load.", ui.getLabelFirmwareInfo().getText());
        // No file has been chosen yet, so no update can start.
        assertFalse(ui.getButtonUpdate().isEnabled());
    }

    @Test
    @Order(2)
    void wrongFilesAreRefused() throws Exception {
        // A valid Simplex image under a .txt name is refused for its name alone.
        choose(write(dir, "firmware.txt", simplexImage(0x0A, 1, 1, 3, imageBytes(600))));
        awaitText(ui.getLabelMessage(), "The file is not a binary file!");

        byte[] badClassCheck = simplexImage(0x0A, 1, 1, 3, imageBytes(600));
        // Flipping byte 15 breaks only the class ID check byte that simplexImage computes, and
        // this time the name ends in .bin.
        badClassCheck[15] ^= 1;
        choose(write(dir, "check.bin", badClassCheck));
        awaitText(ui.getLabelMessage(), "Binary file is not valid!");
        // After both refusals the update button is still disabled.
        assertFalse(ui.getButtonUpdate().isEnabled());
    }

    @Test
    @Order(3)
    void simplexFileIsScannedUpdatedAndScannedAgain() throws Exception {
        try (StandInPort standIn = new StandInPort("simplex")) {
            // "Close after update" unchecked, as in test-team mode: the program stays open.
            ui.getCheckCloseAfter().setSelected(false);
            choose(write(dir, "simplex.bin", simplexImage(0x0A, 1, 1, 3, imageBytes(1100))));
            awaitText(ui.getLabelFirmwareInfo(), "Firmware to load : Simplex Pro SysV1.3");
            awaitText(ui.getLabelMessage(), "Device is ready to update.");
            assertEquals("Device : Simplex Pro SysV1.2_CoilV3.0", ui.getLabelDevice().getText());

            // invokeAndWait returns once the click handler does; the completion dialog is then
            // found the same way as the chooser.
            EventQueue.invokeAndWait(() -> ui.getButtonUpdate().doClick());
            JOptionPane done = dialogWith(JOptionPane.class);
            assertEquals("Update completed!", done.getMessage());
            // Setting the value closes the option pane's dialog as pressing OK would.
            EventQueue.invokeAndWait(() -> done.setValue(JOptionPane.OK_OPTION));
            // The message read "Updating..." until then, so only the new scan brings this back.
            awaitText(ui.getLabelMessage(), "Device is ready to update.");
            assertTrue(ui.getButtonUpdate().isEnabled());
        }
    }
}
