/**
 * Starts the installer: opens the Communication Files Installer window.
 */
public class CommInstaller 
{
    public static void main(String[] args) 
    {
        CommInstallerFrame frame = new CommInstallerFrame();
        frame.setVisible(true);
    }
}
