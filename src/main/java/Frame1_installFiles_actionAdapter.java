/*
 * Forwards clicks on the install button to CommInstallerFrame.installFiles_actionPerformed, which
 * copies files, writes the launchers, then exits.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame1_installFiles_actionAdapter implements ActionListener 
{
    CommInstallerFrame adaptee;

    Frame1_installFiles_actionAdapter(CommInstallerFrame adaptee) 
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) 
    {
        adaptee.installFiles_actionPerformed(e);
    }
}
