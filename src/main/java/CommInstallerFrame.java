/*
 * Installs serial and USB communication library files into a Java runtime directory and writes two
 * Windows batch launchers, all driven from a small Swing window. The text field starts with the
 * running JVM's java.home and can be replaced through a directory chooser. The install button's
 * adapter calls install(). That copies four files from the relative Library folder into the bin,
 * lib and lib\ext folders under the chosen directory. It then scans Library for jar names to build
 * JCL_Loader.bat and TestProgram_Loader.bat in the working directory. Success, failure and closing
 * the window all end the process.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CommInstallerFrame extends JFrame 
{
    private static final long serialVersionUID = 1L;
    JPanel contentPane;
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel1 = new JPanel();
    Box box1;
    Box box2;
    Box box3;
    JLabel jLabel1 = new JLabel();
    JTextField jreLocation = new JTextField();
    JButton findFile = new JButton();
    Component component1;
    Component component2;
    JButton installFiles = new JButton();
    Component component3;
    Component component4;

    /**
     * Source paths are relative to the working directory, so the installer only finds them when
     * started from the folder that holds Library; each destination suffix is appended to the field
     * text as typed, with Windows separators.
     */
    private static String COMM_SERIAL_JAR_FILE = "Library\\comm.jar";
    private static String COMM_SERIAL_JAR_PATH = "\\lib\\ext\\comm.jar";

    private static String COMM_SERIAL_PROPERTIES_FILE = "Library\\javax.comm.properties";
    private static String COMM_SERIAL_PROPERTIES_PATH = "\\lib\\javax.comm.properties";

    private static String COMM_SERIAL_DLL_FILE = "Library\\win32com.dll";
    private static String COMM_SERIAL_DLL_PATH = "\\bin\\win32com.dll";

    private static String COMM_USB_DLL_FILE = "Library\\win32usb.dll";
    private static String COMM_USB_DLL_PATH = "\\bin\\win32usb.dll";
    
    /**
     * Substrings that getMatchFileName looks for inside Library entry paths, to find the jar names
     * placed in the generated class paths.
     */
    private static String CONTROL = "-control-";
    private static String JCL = "-JCL-";
    private static String SERVICE = "-service-";
    private static String TESTPROGRAM = "Testprogram-";

    /**
     * While false, getJRELocation returns java.home unchanged; no code in this class sets it to
     * true.
     */
    private boolean isAbsolute = false;
    
    public CommInstallerFrame() 
    {
        // Window events must be enabled for processWindowEvent to receive the closing event.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try 
        {
            jbInit();
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    public void install()
    {
        // Copying runs first, so a copy failure skips batch-file creation; both branches exit, so
        // each run allows one install attempt.
        try
        {
           copyFiles();
           createBatchFiles();
           JOptionPane.showMessageDialog(null, "Installation is complelted.", "Information", JOptionPane.INFORMATION_MESSAGE);
           System.exit(0);
        }
        catch(Exception e)
        {
            // The dialog shows the exception's own message, for example the FileNotFoundException
            // text naming a Library file that could not be opened.
            JOptionPane.showMessageDialog(null, "Installation is failed.\n" + e.getMessage(), "Warning", JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
        }
    }
    
    /**
     * Returns the first Library entry whose path contains matchCase, with the "Library\" prefix
     * cut off, or "" if none matches; with several matches the pick depends on listFiles order.
     */
    private String getMatchFileName(String matchCase)
    {
        String ret = "";
        final String libStr = "Library\\";
        File lib = new File(libStr);
        File[] list = lib.listFiles();
        for (int i = 0; i < list.length; i++)
        {
        	System.out.println(list[i].toString());
            if (list[i].toString().contains(matchCase))
            {
            	// libStr has 8 characters, so "Library\x-JCL-y.jar" becomes "x-JCL-y.jar", the
            	// form the batch scripts prefix with ./Library/.
            	ret = list[i].toString().substring(libStr.length());
            	break;
            }
        }
        return ret;
    }
    
    private void createBatchFiles() throws Exception
    {
        // An empty match is not an error; the script then gets the entry "./Library/;" in place of
        // that jar.
        createJCLBatchFile(getMatchFileName(JCL));
        createTestProgramBatchFile(getMatchFileName(CONTROL), getMatchFileName(SERVICE), getMatchFileName(TESTPROGRAM));
    }
    
    private void createJCLBatchFile(String JCLFilename) throws IOException
    {
        File f = null;
        FileOutputStream fos = null;
        // Written to the working directory; an existing file of this name is truncated and
        // overwritten.
        f = new File("JCL_Loader.bat");
        fos = new FileOutputStream(f);
        fos.write(getJCLScript(JCLFilename));
        if(fos != null)
        {
            fos.close();
        }
    }
    
    private byte[] getJCLScript(String JCLFilename)
    {
        StringBuilder temp = new StringBuilder();
        // JAVA_HOME is the installer JVM's java.home, independent of the directory typed into the
        // field; lines end in CRLF for the Windows command shell.
        temp.append("set JAVA_HOME=" + System.getProperty("java.home") + "\r\n");
        temp.append("set PATH=%PATH%;%JAVA_HOME%/bin\r\n");
        temp.append("set MY_CLASSPATH=./Library/"+JCLFilename+";./Library/xerces.jar;./Library/commons-lang-2.2.jar;\r\n");
        temp.append("java -cp %MY_CLASSPATH% jpos.config.simple.editor.JposEntryEditor\r\n");
        // getBytes uses the platform default charset.
        return temp.toString().getBytes();
    }
    
    private void createTestProgramBatchFile(String controlName, String serviceName, String testprogramName) throws IOException
    {
        File f = null;
        FileOutputStream fos = null;
        // Like createJCLBatchFile, this replaces any existing launcher in the working directory.
        f = new File("TestProgram_Loader.bat");
        fos = new FileOutputStream(f);
        fos.write(getTestprogramScript(controlName, serviceName, testprogramName));
        if(fos != null)
        {
            fos.close();
        }
    }
    
    private byte[] getTestprogramScript(String controlName, String serviceName, String testprogramName)
    {
        StringBuilder temp = new StringBuilder();
        temp.append("set JAVA_HOME=" + System.getProperty("java.home") + "\r\n");
        temp.append("set PATH=%PATH%;%JAVA_HOME%/bin\r\n");
        // Class path order is xerces, control jar, service jar, commons-lang, test program jar; an
        // unmatched name leaves an empty ./Library/ entry.
        temp.append("set MY_CLASSPATH=./Library/xerces.jar;./Library/"+controlName+";./Library/"+serviceName+";./Library/commons-lang-2.2.jar;./Library/"+testprogramName+";\r\n");
        temp.append("java -cp %MY_CLASSPATH% com.jpos.POStest.POStest\r\n");
        return temp.toString().getBytes();
    }


    
    /**
     * The four copies run in a fixed order, and the first failure propagates, leaving earlier
     * copies in place.
     */
    private void copyFiles() throws Exception
    {
        File src = null;
        File dest = null;
        String destPath = null;
        String jrePath = jreLocation.getText();
        
        // comm.jar
        src = new File(COMM_SERIAL_JAR_FILE);
        destPath = jrePath + COMM_SERIAL_JAR_PATH;
        dest = new File(destPath);
        copyFile(src, dest);
        
        // javax.comm.properties
        src = new File(COMM_SERIAL_PROPERTIES_FILE);
        destPath = jrePath + COMM_SERIAL_PROPERTIES_PATH;
        dest = new File(destPath);
        copyFile(src, dest);
        
        // Serial Communication Dll
        src = new File(COMM_SERIAL_DLL_FILE);
        destPath = jrePath + COMM_SERIAL_DLL_PATH;
        dest = new File(destPath);
        copyFile(src, dest);

        // Usb Communication Dll
        src = new File(COMM_USB_DLL_FILE);
        destPath = jrePath + COMM_USB_DLL_PATH;
        dest = new File(destPath);
        copyFile(src, dest);
    }
    
    /**
     * Makes sure the target folder exists, opens both files, then moves the whole source through
     * FileChannel.transferTo, closing both streams on each failure path after a stream is opened.
     */
    private void copyFile(File source, File dest) throws Exception
    {
        FileInputStream srcFile = null;
        FileOutputStream destFile = null;
        try
        {
            // The target normally does not exist yet, so isDirectory is false and the parent
            // chain, such as lib\ext, is created; the mkdirs result is not checked.
            if(!dest.isDirectory())
            {
                File dir = dest.getParentFile();
                dir.mkdirs();
            }
            else
            {
                // For an existing directory the FileOutputStream below throws
                // FileNotFoundException, which the catch rethrows.
                dest.mkdirs();
            }
            srcFile = new FileInputStream(source.getAbsolutePath());
            destFile = new FileOutputStream(dest.getAbsolutePath());
        }
        catch(java.io.FileNotFoundException e)
        {
            e.printStackTrace();
            // destFile is opened last, so it is always null here and only the source may need
            // closing.
            if(srcFile != null)
            {
                srcFile.close();
            }
            throw e;
        }
        
        FileChannel sourceChannel = srcFile.getChannel();
        FileChannel destChannel = destFile.getChannel();
        int bytesWritten = 0;
        long byteCount=0;
        try
        {
            // Size is read once; bytes added to the source later are not copied.
            byteCount = sourceChannel.size();
        }
        catch(java.io.IOException e1)
        {
            e1.printStackTrace();
            srcFile.close();
            destFile.close();
            throw e1;
        }

        // transferTo can move fewer bytes than asked, so each pass starts at the running total:
        // for a 10,000 byte file, a first pass of 8,192 makes the next call start at position
        // 8,192.
        while (bytesWritten < byteCount)
        {
            try
            {
                bytesWritten +=
                        sourceChannel.transferTo(bytesWritten, byteCount, destChannel);
            }
            catch(java.io.IOException e)
            {
                e.printStackTrace();
                srcFile.close();
                destFile.close();
                throw e;
            }
        }
        // Closing each stream also closes its channel.
        srcFile.close();
        destFile.close();
    }
    
    /**
     * Supplies the field's initial text; with isAbsolute false this is just the JVM's java.home.
     */
    private String getJRELocation()
    {
        String retVal = System.getProperty("java.home");
        if(isAbsolute)
        {
            File checkFile = new File(retVal);
            retVal = checkFile.getParent() + "\\jre6";
            retVal = "C:\\OracleRetailStore\\Common\\jre1.5.0_13";
        }
        return retVal;
    }
    //Component initialization
    private void jbInit() throws Exception  
    {
        contentPane = (JPanel) getContentPane();
        box1 = Box.createVerticalBox();
        box2 = Box.createHorizontalBox();
        box3 = Box.createHorizontalBox();
        // Strut sizes in pixels: 11 and 9 space the label, field and browse button; 14 separates
        // the rows; 198 pushes the install button to the right.
        component1 = Box.createHorizontalStrut(11);
        component2 = Box.createHorizontalStrut(9);
        component3 = Box.createVerticalStrut(14);
        component4 = Box.createHorizontalStrut(198);
        contentPane.setMinimumSize(new Dimension(0,0));
        contentPane.setLayout(borderLayout1);
        // Fixed 400 by 115 window, sized for the single field row and button row.
        this.setSize(new Dimension(400, 115));
        this.setTitle("Communication Files Installer");
        jLabel1.setVerifyInputWhenFocusTarget(true);
        jLabel1.setText("JRE Location :");
        findFile.setPreferredSize(new Dimension(25, 25));
        findFile.setText("...");
        // The adapters hold this frame and forward clicks to the package-private handlers at the
        // end of the class.
        findFile.addActionListener(new Frame1_findFile_actionAdapter(this));
        jreLocation.setOpaque(true);
        jreLocation.setPreferredSize(new Dimension(260, 21));
        jreLocation.setText(getJRELocation());
        jreLocation.setAlignmentX(Component.RIGHT_ALIGNMENT);
        installFiles.setHorizontalAlignment(SwingConstants.CENTER);
        installFiles.setText("Install Communication Files");
        installFiles.setPreferredSize(new Dimension(150, 25));
        installFiles.addActionListener(new Frame1_installFiles_actionAdapter(this));
        jPanel1.add(box1, null);
        box1.add(box2, null);
        box2.add(jLabel1, null);
        box2.add(component1, null);
        box2.add(jreLocation, null);
        box2.add(component2, null);
        box2.add(findFile, null);
        box1.add(component3, null);
        box1.add(box3, null);
        box3.add(component4, null);
        box3.add(installFiles, null);
        contentPane.add(jPanel1, BorderLayout.NORTH);
    }
    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) 
    {
        // The superclass runs first so registered window listeners still see the event before the
        // process exits.
        super.processWindowEvent(e);
        if(e.getID() == WindowEvent.WINDOW_CLOSING) 
        {
            System.exit(0);
        }
    }


    /**
     * Only an approved choice replaces the field text; cancelling keeps the current path.
     */
    void findFile_actionPerformed(ActionEvent e) 
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = chooser.showOpenDialog(null);
        if(returnVal == JFileChooser.APPROVE_OPTION) 
        {
            jreLocation.setText(chooser.getSelectedFile().toString());
        }
    }

    void installFiles_actionPerformed(ActionEvent e) 
    {
        // Runs on the event dispatch thread, so the window stays blocked during copying and the
        // dialog.
        install();
    }
}
