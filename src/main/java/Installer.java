/*
 * Runs a Swing installer that asks for a download base URL and a drive-letter install folder,
 * builds the folder tree, and downloads a fixed list of files into it behind a progress bar. It
 * then writes and imports a registry file and runs two registration commands. The constructor
 * drives every step in order, and each step reads the distsite and destpath fields set by the two
 * dialogs, so those dialogs must run first. The progress bar relies on estimateTotalLength having
 * summed the remote content lengths before any download starts. Errors appear in a message box and
 * end the process through System.exit.
 */
import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A JFrame whose constructor performs the whole installation; the process ends through System.exit
 * rather than by the constructor returning.
 */
class Installer extends JFrame{

  
  /**
   * Parent for every dialog and for the progress internal frame; internal input dialogs must be
   * placed inside a JDesktopPane.
   */
  private JDesktopPane desktop;

  /**
   * Download base URL, ending in '/' once set, so a file name can be appended directly.
   */
  private String distsite;
  /**
   * Install folder typed by the user, ending in a backslash after the dialog, e.g. c:\arakne\.
   */
  private String destpath;

  public Installer(){
    super("Arakne Installer v0.1");

    // Closing the window ends the JVM at once, even in the middle of a download.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    setLocation(100,100);
    setSize(350, 350);
    getContentPane().setLayout(new BorderLayout(0, 0));
    desktop = new JDesktopPane();
    getContentPane().add(desktop,BorderLayout.CENTER);
    
    validate();
    setVisible (true);
    show();

    // The two dialogs must run first, because every later step builds its paths from distsite and
    // destpath.
    showDistributionSiteDialog();

    showDestinationPathDialog();

    createDirectories();
    // createProgressBar must come before downloadFiles, since it sets totallength and the static
    // pbar that updateProgressBar uses.
    createProgressBar();
    downloadFiles();
    // The registry file is written only after the scripts it points to have been downloaded;
    // executeRegistryFile then imports it.
    generateRegistryFile();
    executeRegistryFile();
    registerJIntegra();
    presentInformation();
    System.exit(0);

  }
  
  /**
   * Modal information box over the desktop pane; tag becomes the box title.
   */
  private void showMsg(String tag,String msg){
    JOptionPane.showMessageDialog(desktop,
				msg,
				tag,
				JOptionPane.INFORMATION_MESSAGE);

  }

  /**
   * Cancel returns null and exits with status 0. Empty text, or text the URL constructor rejects,
   * exits with status 1.
   */
  private void showDistributionSiteDialog(){
    Object dialog =  JOptionPane.showInternalInputDialog
      (desktop,
       "Type URL:",
       "Distribution site",
       JOptionPane.QUESTION_MESSAGE,
       null,
       null,
       "http://downloads.example/arakne/distribution/");
    if(dialog != null){
      String name = (String)dialog;
      if (name.length() == 0){
	showMsg("Error:","Empty input not accepted!");
	System.exit(1);
      }
      else {

	try{
	  // The URL object is built only to check the syntax and is then dropped.
	  new URL(name);
	  distsite = name;
	  // A site typed without a trailing slash gets one added, so concatenations such as distsite +
	  // "arakne.jar" form a proper file URL.
	  if(distsite.charAt(distsite.length()-1) != '/'){
	    distsite = distsite + "/";
	  }
	} catch (MalformedURLException e){
	  showMsg("Error:","Bad URL format!!!");
	  System.exit(1);
	}

      }

    } else {
      System.exit(0);
    }
    
  }


  /**
   * The caller passes the first three characters of destpath. Matching ignores case, so "c:\"
   * matches a root listed as "C:\".
   */
  private boolean verifyDiskDrive(String root){ // is the drive one of the file system roots?
    File[] roots = File.listRoots();
    for(int i =0 ; i < roots.length; i++){
      if(root.equalsIgnoreCase(roots[i].toString())){
        return true;
      }
    }
    return false;
  }

  private boolean verifyDiskSpace(){ // disk space is not checked
    return true;
  }

  /**
   * Requires ':' as the second character and '\' as the third, and rejects any run of two or more
   * backslashes. The first character is not checked. Example: c:\arakne\ passes. c:\\arakne fails
   * because slash reaches 2 at index 3. arakne\ fails the prefix test.
   */
  private boolean verifyDestination(String path){ // is the path correctly formatted? ex: c:\...\...\
    if(path.length() > 2 && path.charAt(1) == ':' && path.charAt(2) == '\\'){ 
      // Counts consecutive backslashes; any other character resets the count to zero.
      int slash = 0;
      for(int i = 0; i< path.length(); i++){          
	if(path.charAt(i) == '\\'){ 
	  slash++;
	} else {
	  slash = 0;
	}
	if (slash > 1){
	  return false;
	}
      }
      return true;
    }
    return false;
  }

  private void showDestinationPathDialog(){
    Object dialog =  JOptionPane.showInternalInputDialog
      (desktop,
       "Destination directory",
       "Choose destination:",
       JOptionPane.QUESTION_MESSAGE,
       null,
       null,
       "c:\\arakne\\");
    if(dialog != null){
      String name = (String)dialog;
      if (name.length() == 0){
	showMsg("Error:","Empty input not accepted!");
	System.exit(1);
      }
      else {
	// The trailing backslash is added before validation, so c:\arakne is checked and stored as
	// c:\arakne\.
	destpath = name;
	if(destpath.charAt(destpath.length()-1) != '\\'){
	  destpath = destpath + "\\";
	}
	if(!verifyDestination(destpath)){
	  showMsg("Error:","Corrupted input not accepted!");
	  System.exit(0);
	}
	// substring(0,3) cannot go out of range here, because verifyDestination already required more
	// than two characters.
	if(!verifyDiskDrive(destpath.substring(0,3))){
	  showMsg("Error:","Incorrect disk drive choosen!");
	  System.exit(0);
	}
      }
    }
    else {
      System.exit(0);
    }
  }
  
  /**
   * Doubles each backslash in destpath for use inside quoted .reg string values, where a backslash
   * is escaped. Example: c:\arakne\ becomes c:\\arakne\\.
   */
  private String addSeparators(){
    String result = "";
    for(int i = 0; i<destpath.length(); i++){
      if(destpath.charAt(i) == '\\'){ //'\'
	result = result + "\\\\";
      } else{
	result = result + destpath.charAt(i);
      }
    }
    return result;
  }

  /**
   * An existing target is refused, exiting with status 1, so no files are overwritten. Failure to
   * create the main folder is fatal, while a failed subfolder is only reported and installation
   * goes on.
   */
  private void createDirectories(){
    File file = new File(destpath);
    if (file.exists()){
      showMsg("Error:","Target directory exists. Please choose another destination or delete current files!");
      System.exit(1);
    }
    // mkdirs also creates any missing parent folders of destpath.
    boolean result = file.mkdirs();
    if(!result){
      showMsg("Error:","Directory " + destpath + "not created! - check space, permissions etc.");
      System.exit(1);
    }
    file = new File(destpath + "\\jars");
    result = file.mkdir();
    if(!result){
      showMsg("Error:","Directory " + destpath + "\\jars" + "not created! - check space, permissions etc.");
    }
    file = new File(destpath + "\\navletJars");
    result = file.mkdir();
    if(!result){
      showMsg("Error:","Directory " + destpath + "\\navletJars" + "not created! - check space, permissions etc.");
    }
    file = new File(destpath + "\\serviceJars");
    result = file.mkdir();
    if(!result){
      showMsg("Error:","Directory " + destpath + "\\serviceJars" + "not created! - check space, permissions etc.");
    }
    file = new File(destpath + "\\scripts");
    result = file.mkdir();
    if(!result){
      showMsg("Error:","Directory " + destpath + "\\scripts" + "not created! - check space, permissions etc.");
    }
    file = new File(destpath + "\\prefs");
    result = file.mkdir();
    if(!result){
      showMsg("Error:","Directory " + destpath + "\\prefs" + "not created! - check space, permissions etc.");
    }
  }

  /**
   * Returns null instead of throwing when the URL is malformed or opening the connection fails.
   */
  private URLConnection openConnection(String urlName){
    try{
      URL url = new URL(urlName);
      return url.openConnection();
    } catch (MalformedURLException e){
      return null;
    } catch (IOException e){
      return null;
    }
  }
    

  /**
   * Gets the reply length of one remote file by reading the reply headers without reading the
   * body; path is not used.
   */
  private int estimateFileLength(String name, String path){
    URLConnection urlConn = openConnection(name);
    return urlConn.getContentLength();
  }
    
  /**
   * Saves one remote file under path, named after the part of the URL following the last '/'. It
   * then advances the progress bar by its byte count and returns that count. Example: distsite +
   * "sax.jar" with a path ending in \jars\ writes sax.jar into the jars folder.
   */
  private int downloadFile(String name, String path){
    try{
      URLConnection urlConn = openConnection(name);
      int length = urlConn.getContentLength();
      DataInputStream  dis = new DataInputStream(urlConn.getInputStream());
      if(length < 0){ // no content length given: read the whole reply to learn it
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for(int read; (read = dis.read(buffer)) != -1; ){
          reply.write(buffer, 0, read);
        }
        dis.close();
        // length now holds the buffered byte count. dis is replaced by a stream over the buffer,
        // so the readFully below works the same way whether or not the server sent a length.
        length = reply.size();
        dis = new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
      }
      // The whole file is held in memory at once. readFully blocks until exactly length bytes
      // arrive, or throws EOFException (an IOException) if the stream ends early.
      byte[] jarData = new byte[length];
      String localName = name.substring(name.lastIndexOf('/')+1);
      FileOutputStream fileOutputStream = new FileOutputStream(path+localName);
      dis.readFully(jarData);
      fileOutputStream.write(jarData);
      fileOutputStream.close();
      dis.close();
      updateProgressBar(length);
      return length;
    } catch (FileNotFoundException fe) {
      // FileNotFoundException must be caught before its superclass IOException. It comes from a
      // missing remote file or from a local file that cannot be created.
      showMsg("Error:","File Not Found. Please re-check the distributon URL!");
      System.exit(1);
    } catch (IOException e) {
      showMsg("Error:","IO Exception, Please contact Arakne Team!");
      System.out.println(e.toString());
      System.exit(1);
    }
    return 0;
  }
  

  /**
   * Running percentage kept as a double, so fractions from small files add up instead of being cut
   * off at each update.
   */
  double currentValue = 0;
  /**
   * Static so the nested ProgressBar constructor can assign it; it is null until createProgressBar
   * runs.
   */
  private static JProgressBar pbar;
  /**
   * Sum of all remote content lengths from estimateTotalLength, used as the denominator of every
   * update.
   */
  private int totallength;
  private void updateProgressBar( int length){
    // Casting length first forces double division. Example: totallength 2000 and a 500-byte file
    // add 25.0 to currentValue.
    double value = (double) length / totallength * 100;
    currentValue = currentValue + value;
    pbar.setValue((int) currentValue);

  }

  /**
   * Panel that creates the shared JProgressBar with a 0 to 100 range, matching the percentage
   * updateProgressBar computes; the installer argument is not used.
   */
  private static class ProgressBar extends JPanel {
    static final int Maximum = 100;
    static final int Minimum = 0;

    public ProgressBar(Installer installer){
      super(true);
      pbar = new JProgressBar();
      pbar.setMinimum(Minimum);
      pbar.setMaximum(Maximum);
      add(pbar);
    }

  }
  
  private void createProgressBar(){
    // The total must be known before any file is downloaded, since each update divides by it.
    totallength = estimateTotalLength();
    JInternalFrame progress = new JInternalFrame("Progress",true,true,false,false);
    progress.setContentPane(new ProgressBar(this));
    progress.pack();
    // Centres the frame in the window. pack must run first so the frame has its final size.
    progress.setLocation(this.getWidth() / 2 - progress.getWidth() / 2, this.getHeight() / 2 - progress.getHeight() / 2);
    progress.setVisible(true);
    desktop.add(progress);
    progress.moveToFront();

  }
  
  /**
   * Sums the content lengths of the same files that downloadFiles fetches, contacting the server
   * once per file. The two lists must be kept in step, or the bar will not finish at 100.
   */
  private int estimateTotalLength(){
    int length = 0;
    if(openConnection(distsite) == null){
      throw new IllegalArgumentException("unable to connect to url '" + "url" + "'");
      
    } 
    length += estimateFileLength(distsite + "arakne.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "backend.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "ircclient.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "testnavlet.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "activation.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "aelfred.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "com.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "domtlb.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "icons.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "edu.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "iedll.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "jaws.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "jozart.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "jintegra.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "org.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "pat132.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "sax.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "xml.jar",destpath+"\\jars\\");
    length += estimateFileLength(distsite + "runme.bat",destpath);
    length += estimateFileLength(distsite + "spatialparser.properties",destpath);
    length += estimateFileLength(distsite + "arakne_dk_DK.properties",destpath);
    length += estimateFileLength(distsite + "arakne_en_US.properties",destpath);
    length += estimateFileLength(distsite + "BasicService.jar",destpath);
    length += estimateFileLength(distsite + "NavService.jar",destpath);
    length += estimateFileLength(distsite + "SessionService.jar",destpath);
    length += estimateFileLength(distsite + "SubscriptionService.jar",destpath);
    length += estimateFileLength(distsite + "NameLocService.jar",destpath);
    length += estimateFileLength(distsite + "webviselib.js",destpath+"\\scripts\\");
    length += estimateFileLength(distsite + "findParentsUrls.js",destpath+"\\scripts\\");
    length += estimateFileLength(distsite + "addendpointscript.htm",destpath+"\\scripts\\");
    length += estimateFileLength(distsite + "addnotescript.htm",destpath+"\\scripts\\");
    length += estimateFileLength(distsite + "addpagescript.htm",destpath+"\\scripts\\");
    length += estimateFileLength(distsite + "newlinkscript.htm",destpath+"\\scripts\\");
    length += estimateFileLength(distsite + "startHsHm.bat",destpath);
    length += estimateFileLength(distsite + "startMSIS.bat",destpath);
    length += estimateFileLength(distsite + "startNameLoc.bat",destpath);
    length += estimateFileLength(distsite + "hshm.script",destpath);
    length += estimateFileLength(distsite + "reg.bat",destpath);
    length += estimateFileLength(distsite + "unreg.bat",destpath);

    return length;
  }

  /**
   * Files are fetched one after another on the thread that built the installer. Each folder
   * argument ends in a backslash so downloadFile can append the file name.
   */
  private void downloadFiles(){
    if(openConnection(distsite) == null){
      throw new IllegalArgumentException("unable to connect to url '" + "url" + "'");
      
    } 
    downloadFile(distsite + "arakne.jar",destpath+"\\jars\\");
    downloadFile(distsite + "backend.jar",destpath+"\\jars\\");
    downloadFile(distsite + "ircclient.jar",destpath+"\\jars\\");
    downloadFile(distsite + "testnavlet.jar",destpath+"\\jars\\");
    downloadFile(distsite + "activation.jar",destpath+"\\jars\\");
    downloadFile(distsite + "aelfred.jar",destpath+"\\jars\\");
    downloadFile(distsite + "com.jar",destpath+"\\jars\\");
    downloadFile(distsite + "domtlb.jar",destpath+"\\jars\\");
    downloadFile(distsite + "icons.jar",destpath+"\\jars\\");
    downloadFile(distsite + "edu.jar",destpath+"\\jars\\");
    downloadFile(distsite + "iedll.jar",destpath+"\\jars\\");
    downloadFile(distsite + "jaws.jar",destpath+"\\jars\\");
    downloadFile(distsite + "jozart.jar",destpath+"\\jars\\");
    downloadFile(distsite + "jintegra.jar",destpath+"\\jars\\");
    downloadFile(distsite + "org.jar",destpath+"\\jars\\");
    downloadFile(distsite + "pat132.jar",destpath+"\\jars\\");
    downloadFile(distsite + "sax.jar",destpath+"\\jars\\");
    downloadFile(distsite + "xml.jar",destpath+"\\jars\\");

    downloadFile(distsite + "runme.bat",destpath);
    downloadFile(distsite + "spatialparser.properties",destpath);
    downloadFile(distsite + "arakne_dk_DK.properties",destpath);
    downloadFile(distsite + "arakne_en_US.properties",destpath);

    downloadFile(distsite + "webviselib.js",destpath+"\\scripts\\");
    downloadFile(distsite + "findParentsUrls.js",destpath+"\\scripts\\");
    downloadFile(distsite + "addendpointscript.htm",destpath+"\\scripts\\");
    downloadFile(distsite + "addnotescript.htm",destpath+"\\scripts\\");
    downloadFile(distsite + "addpagescript.htm",destpath+"\\scripts\\");
    downloadFile(distsite + "newlinkscript.htm",destpath+"\\scripts\\");

    // Service jars are saved to serviceJars here. estimateTotalLength passes destpath for them,
    // but it ignores the path, so their sizes still count.
    downloadFile(distsite + "NavService.jar",destpath+"\\serviceJars\\");
    downloadFile(distsite + "BasicService.jar",destpath+"\\serviceJars\\");
    downloadFile(distsite + "SessionService.jar",destpath+"\\serviceJars\\");
    downloadFile(distsite + "SubscriptionService.jar",destpath+"\\serviceJars\\");
    downloadFile(distsite + "NameLocService.jar",destpath+"\\serviceJars\\");

    downloadFile(distsite + "startHsHm.bat",destpath);
    downloadFile(distsite + "startMSIS.bat",destpath);
    downloadFile(distsite + "startNameLoc.bat",destpath);
    downloadFile(distsite + "hshm.script",destpath);
    downloadFile(distsite + "reg.bat",destpath);
    downloadFile(distsite + "unreg.bat",destpath);


  }
  
  /**
   * Writes ie.reg in regedit format: a header line, then four keys under MenuExt. Each key has a
   * default value holding the path of a downloaded script and a Contexts value.
   */
  private void generateRegistryFile(){
    try{
      // The PrintStream flushes automatically and never throws IOException itself, so the catch
      // covers only the FileOutputStream constructor.
      PrintStream aStream = new PrintStream
	(new FileOutputStream
	 (new File
	  (destpath + "\\ie.reg\\")),true);

      aStream.println("REGEDIT4");
      aStream.println("[HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Explorer\\MenuExt\\Arakne - Add Endpoint]");
      aStream.println("\"Contexts\"=dword:00000010");
      // Example: with destpath c:\arakne\ this line writes
      // @="c:\\arakne\\scripts\\addendpointscript.htm".
      aStream.println("@=\"" + addSeparators() + "scripts\\\\addendpointscript.htm\"");

      aStream.println("[HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Explorer\\MenuExt\\Arakne - Add Annotation]");
      aStream.println("@=\"" + addSeparators() + "scripts\\\\addnotescript.htm\"");
      aStream.println("\"Contexts\"=dword:00000010");

      aStream.println("[HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Explorer\\MenuExt\\Arakne - Add Page]");
      aStream.println("@=\"" + addSeparators() + "scripts\\\\addpagescript.htm\"");
      aStream.println("\"Contexts\"=dword:00000010");

      aStream.println("[HKEY_CURRENT_USER\\Software\\Microsoft\\Internet Explorer\\MenuExt\\Arakne - Create Link]");
      aStream.println("@=\"" + addSeparators() + "scripts\\\\newlinkscript.htm\"");
      aStream.println("\"Contexts\"=dword:00000010");
      aStream.flush();
      aStream.close();
    } catch (IOException e){
      e.printStackTrace();
      showMsg("Error:","File " + destpath + "ie.reg not created! - check space, permissions etc.");
      System.exit(1);
    }
    
  }
  
  /**
   * Starts regedit on the generated file. exec passes each array element as a separate argument
   * and returns without waiting for regedit to finish.
   */
  private void executeRegistryFile(){
    Runtime runtime = Runtime.getRuntime();
    try{
      
      String[] cmds = { "regedit", destpath + "ie.reg" };

      
      runtime.exec(cmds);

    } catch (IOException e){
      e.printStackTrace();
      showMsg("Error:","Could not run regedit on " + destpath + "ie.reg!");
      System.exit(1);
    }
    
  }

  /**
   * Starts two external registration commands without waiting for them. An IOException, such as a
   * command that cannot be found, stops the install with status 1.
   */
  private void registerJIntegra(){
    Runtime runtime = Runtime.getRuntime();
    try{
      String[] cmds = {"regprogid", "/marksafe", "java.rightclick.MessengerConnection", "\"araknejvm:dk.coconut.arakne.rightclick.MessengerConnection\""};
      runtime.exec(cmds);
      cmds = new String[]{"regjvmcmd", "araknejvm", "localhost[1350]"};
      runtime.exec(cmds);
    } catch (IOException e){
      e.printStackTrace();
      showMsg("Error:","Could not run regprogid or regjvmcmd! - check that J-Integra is installed.");
      System.exit(1);
    }
  }
  

  /**
   * Last message before the constructor exits with status 0.
   */
  private void presentInformation(){
    showMsg("Finished","Congratulations, Arakne is now installed!");
  }

  /**
   * Constructing the installer runs the whole installation.
   */
  public static void main (String [] argv){
    new Installer();
  }

}
