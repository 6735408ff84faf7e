/*
 * Runs the installer through CommInstaller.main and drives its window from the test thread,
 * checking the title, the folder field, the Browse chooser and both outcomes of an install. Each
 * test starts with a security manager that allows everything but turns each System.exit request
 * into a recorded status and a SecurityException, so the JVM keeps running. Clicks run on the
 * event thread, and helpers poll for the dialogs and exits they cause. Disposing all windows and
 * restoring the old manager returns the JVM to its prior state.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the installer as a user would: started through CommInstaller.main, clicked through the
 * frame's own buttons. Runs in Surefire's working folder, where Linux sees the Windows payload
 * paths as file names holding backslashes. System.exit is stopped and recorded.
 */
public class CommInstallerTest 
{
    /**
     * Payload names in the order the install test pairs them with their target paths under the JRE
     * folder.
     */
    private static final String[] PAYLOAD = {"comm.jar", "javax.comm.properties", "win32com.dll", "win32usb.dll"};
    /**
     * The JCL launcher must name the first of these jar files, and the test launcher the other
     * three.
     */
    private static final String[] JARS = {"a-JCL-1.jar", "b-control-1.jar", "c-service-1.jar", "Testprogram-1.jar"};
    /**
     * Synchronized because the event thread appends exit codes while the test thread reads them.
     */
    private final List<Integer> exits = Collections.synchronizedList(new ArrayList<Integer>());
    private SecurityManager oldManager;
    private JFrame frame;

    @Before
    public void startProgram() throws Exception 
    {
        oldManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() 
        {
            public void checkPermission(Permission perm) 
            {
            }
            // Recording before throwing keeps the status even though the exit is stopped and its
            // caller sees an exception.
            public void checkExit(int status) 
            {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        // Deleting launchers left by an earlier test keeps them from passing the content checks or
        // failing the no-launcher check.
        new File("JCL_Loader.bat").delete();
        new File("TestProgram_Loader.bat").delete();
        CommInstaller.main(new String[0]);
        // main calls setVisible on this thread, so the frame is already visible here; the last
        // visible JFrame found is kept.
        for (Frame f : Frame.getFrames())
        {
            if (f.isVisible() && f instanceof JFrame) 
            {
                frame = (JFrame) f;
            }
        }
    }

    @After
    public void stopProgram() throws Exception 
    {
        SwingUtilities.invokeAndWait(new Runnable() 
        {
            public void run() 
            {
                for (Window w : Window.getWindows())
                {
                    w.dispose();
                }
            }
        });
        System.setSecurityManager(oldManager);
    }

    @Test
    public void startShowsWindowAndClosingExits() throws Exception 
    {
        assertEquals("Communication Files Installer", frame.getTitle());
        // The folder field starts out holding the running JVM's java.home.
        assertEquals(System.getProperty("java.home"), find(frame, JTextField.class, null).getText());
        try 
        {
            SwingUtilities.invokeAndWait(new Runnable() 
            {
                public void run() 
                {
                    // If closing calls System.exit during dispatch, the recorder's
                    // SecurityException reaches invokeAndWait as an InvocationTargetException,
                    // which is expected here.
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            });
        }
        catch (InvocationTargetException expected) 
        {
        }
        // Exactly one exit request, with status 0.
        assertEquals("[0]", exits.toString());
    }

    @Test
    public void browsePutsChosenFolderInFieldAndCancelKeepsIt() throws Exception 
    {
        JTextField field = find(frame, JTextField.class, null);
        final File dir = new File("chosen").getAbsoluteFile();
        dir.mkdirs();
        click("...");
        final JFileChooser chooser = find(awaitDialog(), JFileChooser.class, null);
        assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
        SwingUtilities.invokeAndWait(new Runnable() 
        {
            public void run() 
            {
                chooser.setSelectedFile(dir);
                chooser.approveSelection();
            }
        });
        // Gives the event thread time to return from the modal chooser and update the field before
        // it is read.
        Thread.sleep(500);
        assertEquals(dir.toString(), field.getText());

        click("...");
        final JFileChooser second = find(awaitDialog(), JFileChooser.class, null);
        SwingUtilities.invokeAndWait(new Runnable() 
        {
            public void run() 
            {
                second.setSelectedFile(new File("other").getAbsoluteFile());
                second.cancelSelection();
            }
        });
        Thread.sleep(500);
        // After a cancel the field still holds the folder chosen the first time.
        assertEquals(dir.toString(), field.getText());
    }

    @Test
    public void installCopiesPayloadWritesLaunchersAndExits() throws Exception 
    {
        layOutPayload();
        String jre = new File("jre").getAbsolutePath();
        find(frame, JTextField.class, null).setText(jre);
        click("Install Communication Files");
        assertEquals("Installation is complelted.", closeMessage());
        // The stopped exit ends in install()'s own catch, which shows a second dialog.
        closeMessage();
        // Two requests are expected because the second dialog's handler also asks to exit;
        // awaitExits itself never fails, so the assertions after it catch a timeout.
        awaitExits(2);
        assertEquals(0, (int) exits.get(0));
        // On Linux these strings, appended to the absolute jre path, produce single file names
        // holding backslashes in the working folder.
        String[] targets = {"\\lib\\ext\\comm.jar", "\\lib\\javax.comm.properties", "\\bin\\win32com.dll", "\\bin\\win32usb.dll"};
        for (int i = 0; i < PAYLOAD.length; i++) 
        {
            assertArrayEquals(content(PAYLOAD[i]), Files.readAllBytes(new File(jre + targets[i]).toPath()));
        }
        String jcl = new String(Files.readAllBytes(new File("JCL_Loader.bat").toPath()));
        String test = new String(Files.readAllBytes(new File("TestProgram_Loader.bat").toPath()));
        // Each launcher sets JAVA_HOME to the running JVM's java.home, not to the folder typed
        // into the field.
        assertTrue(jcl, jcl.contains("set JAVA_HOME=" + System.getProperty("java.home")) && jcl.contains(JARS[0]));
        assertTrue(test, test.contains("set JAVA_HOME=" + System.getProperty("java.home")) && test.contains(JARS[1]) && test.contains(JARS[2]) && test.contains(JARS[3]));
    }

    @Test
    public void installWithMissingFileReportsItAndWritesNoLauncher() throws Exception 
    {
        layOutPayload();
        // Removes one payload file so the install fails on it.
        new File("Library\\win32com.dll").delete();
        find(frame, JTextField.class, null).setText(new File("jre").getAbsolutePath());
        click("Install Communication Files");
        String message = closeMessage();
        assertTrue(message, message.startsWith("Installation is failed.\n") && message.contains("Library\\win32com.dll"));
        awaitExits(1);
        // A failed install makes a single exit request, with status 0.
        assertEquals("[0]", exits.toString());
        assertFalse(new File("JCL_Loader.bat").exists() || new File("TestProgram_Loader.bat").exists());
    }

    private static byte[] content(String name) 
    {
        // 300 bytes derived from the name, so a file copied to the wrong target would probably
        // fail the byte comparison.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) (i + name.hashCode());
        }
        return data;
    }

    private static void layOutPayload() throws Exception 
    {
        for (String name : PAYLOAD)
        {
            // Where a backslash is not a separator, each payload is a plain file in the working
            // folder, so no folder has to exist first.
            Files.write(new File("Library\\" + name).toPath(), content(name));
        }
        // This folder, named with a trailing backslash, holds the jar files; the payload files are
        // not inside it.
        new File("Library\\").mkdirs();
        for (String name : JARS)
        {
            new File("Library\\", name).createNewFile();
        }
    }

    private void click(String text) 
    {
        // invokeLater, not invokeAndWait, because a click that opens a modal dialog would hold the
        // test thread until that dialog closed.
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() 
            {
                find(frame, AbstractButton.class, text).doClick();
            }
        });
    }

    private void awaitExits(int count) throws InterruptedException 
    {
        // Waits at most about ten seconds (200 tries of 50 ms) and returns quietly if fewer exits
        // have arrived.
        for (int tries = 0; tries < 200 && exits.size() < count; tries++)
        {
            Thread.sleep(50);
        }
    }

    private static JDialog awaitDialog() throws InterruptedException 
    {
        // Polls about ten seconds for the first showing JDialog, then fails the test.
        for (int tries = 0; tries < 200; tries++) 
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing()) 
                {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog opened");
    }

    /** Reads the open message dialog's text, then closes the dialog. */
    private static String closeMessage() throws Exception 
    {
        final JDialog dialog = awaitDialog();
        // String.valueOf turns a message object into its text.
        String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
        SwingUtilities.invokeAndWait(new Runnable() 
        {
            public void run() 
            {
                dialog.dispose();
            }
        });
        return message;
    }

    /**
     * Depth-first search returning the first match, or null; a non-null text casts the component
     * to AbstractButton, so text suits button types only.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text) 
    {
        for (Component c : root.getComponents()) 
        {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) 
            {
                return type.cast(c);
            }
            if (c instanceof Container) 
            {
                T found = find((Container) c, type, text);
                if (found != null) 
                {
                    return found;
                }
            }
        }
        return null;
    }
}
