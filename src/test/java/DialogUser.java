/*
 * A daemon thread polls every 100 ms and scans all windows for option panes. The scan runs on the
 * Swing event thread while the installer runs on the main thread. It walks each window's component
 * tree and hands every newly showing pane to answer exactly once. Answers come from a shared queue
 * that main fills from the arguments before polling starts. Dialog lines go to standard output and
 * stack traces go to standard error.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/* Test helper, run in a child JVM: acts as the installer's user. It prints each
   dialog as title|message|default, types the next answer from the command line
   into an input dialog and presses OK, or presses Cancel when no answer is left;
   a message dialog gets OK. */
class DialogUser {

  /**
   * Remaining answers, taken from the front; only an input dialog that has a text field consumes
   * one.
   */
  private static final LinkedList<String> answers = new LinkedList<String>();
  /**
   * Panes already handled, so a pane that is still showing on a later poll is not answered a
   * second time.
   */
  private static final List<JOptionPane> answered = new ArrayList<JOptionPane>();

  /**
   * Depth-first walk that appends every descendant of parent to found and returns that same list.
   */
  private static List<Component> components(Container parent, List<Component> found){
    for(Component child : parent.getComponents()){
      found.add(child);
      if(child instanceof Container){
        components((Container)child, found);
      }
    }
    return found;
  }

  private static void answerShowingDialogs(){
    for(Window window : Window.getWindows()){
      for(Component c : components(window, new ArrayList<Component>())){
        if(c instanceof JOptionPane && c.isShowing() && !answered.contains(c)){
          answered.add((JOptionPane)c);
          answer((JOptionPane)c);
        }
      }
    }
  }

  private static void answer(JOptionPane pane){
    JInternalFrame frame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, pane);
    // A pane inside an internal frame takes the frame's title; otherwise the title comes from its
    // enclosing dialog window.
    String title = frame != null ? frame.getTitle() : ((Dialog)SwingUtilities.getWindowAncestor(pane)).getTitle();
    // A message dialog has no initial selection value, so its line ends in null.
    System.out.println(title + "|" + pane.getMessage() + "|" + pane.getInitialSelectionValue());
    String button = "OptionPane.okButtonText";
    List<Component> parts = components(pane, new ArrayList<Component>());
    if(pane.getWantsInput()){
      // With the queue empty the input is cancelled, so a run without arguments stops at the first
      // input dialog.
      if(answers.isEmpty()){
        button = "OptionPane.cancelButtonText";
      } else {
        for(Component c : parts){
          if(c instanceof JTextField){
            ((JTextField)c).setText(answers.removeFirst());
            break;
          }
        }
      }
    }
    for(Component c : parts){
      // Buttons are matched by the look and feel's text for the pane's locale; if none matches,
      // nothing is clicked.
      if(c instanceof AbstractButton && ((AbstractButton)c).getText().equals(UIManager.getString(button, pane.getLocale()))){
        ((AbstractButton)c).doClick();
        return;
      }
    }
  }

  public static void main(String[] argv){
    answers.addAll(Arrays.asList(argv));
    Thread user = new Thread(){
      public void run(){
        try{
          while(true){
            Thread.sleep(100);
            // invokeAndWait keeps the component scan on the event thread and stops two scans from
            // overlapping.
            SwingUtilities.invokeAndWait(new Runnable(){
              public void run(){
                answerShowingDialogs();
              }
            });
          }
        } catch (Exception e){
          // Any exception, interruption included, ends polling for the rest of the run.
          e.printStackTrace();
        }
      }
    };
    // Daemon, so this endless loop does not keep the JVM alive after the installer finishes.
    user.setDaemon(true);
    user.start();
    Installer.main(new String[0]);
  }
}
