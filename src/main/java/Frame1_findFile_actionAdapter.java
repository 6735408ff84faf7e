/*
 * Forwards clicks on the frame's "..." button to CommInstallerFrame.findFile_actionPerformed,
 * which opens the directory chooser.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame1_findFile_actionAdapter implements ActionListener 
{
    CommInstallerFrame adaptee;

    Frame1_findFile_actionAdapter(CommInstallerFrame adaptee) 
    {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) 
    {
        adaptee.findFile_actionPerformed(e);
    }
}
