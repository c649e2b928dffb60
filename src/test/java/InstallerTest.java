/*
 * Each test starts DialogUser in a fresh JVM with a list of answers, reads back the dialog lines
 * it printed, and checks them along with the exit code. run stores that exit code in a field, so
 * assertError is only meaningful after a run call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/* Runs the installer in a child JVM driven by DialogUser; needs a display (xvfb-run). */
public class InstallerTest {

  private static final String SITE = "http://localhost/distribution/";

  private int exitCode;

  private List<String> run(String... answers) throws Exception {
    // Uses the current JRE's java binary and the build output folders as the class path; the
    // answers follow the main class as arguments.
    List<String> cmd = new ArrayList<String>(Arrays.asList(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", "target/classes" + File.pathSeparator + "target/test-classes", "DialogUser"));
    cmd.addAll(Arrays.asList(answers));
    File out = File.createTempFile("dialogs", ".txt");
    out.deleteOnExit();
    // Stdout goes to a temp file for parsing, and stderr passes through so stack traces appear in
    // the test log.
    Process child = new ProcessBuilder(cmd).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // A hung installer is killed and the test fails with the dialogs printed so far.
    if(!child.waitFor(60, TimeUnit.SECONDS)){
      child.destroyForcibly();
      throw new AssertionError("installer still running after 60s: " + Files.readAllLines(out.toPath(), Charset.defaultCharset()));
    }
    exitCode = child.exitValue();
    return Files.readAllLines(out.toPath(), Charset.defaultCharset());
  }

  private void assertError(String message, int code, List<String> dialogs){
    // The error dialog must be the last one shown.
    assertEquals("Error:|" + message + "|null", dialogs.get(dialogs.size() - 1));
    assertEquals(code, exitCode);
  }

  @Test
  public void cancelAtTheSiteDialogEndsWithoutMessage() throws Exception {
    List<String> dialogs = run();
    assertEquals(1, dialogs.size());
    // The bar is escaped because a bare | means alternation in a regex; index 0 is the title and
    // index 2 the default.
    String[] site = dialogs.get(0).split("\\|");
    assertEquals("Distribution site", site[0]);
    assertEquals("http", new URL(site[2]).getProtocol());
    assertEquals(0, exitCode);
  }

  @Test
  public void siteUrlMustBeGiven() throws Exception {
    assertError("Empty input not accepted!", 1, run(""));
    assertError("Bad URL format!!!", 1, run("not a url"));
  }

  @Test
  public void destinationMustBeAWellFormedPathOnADrive() throws Exception {
    List<String> dialogs = run(SITE, "");
    assertEquals(3, dialogs.size());
    String[] destination = dialogs.get(1).split("\\|");
    assertEquals("Choose destination:", destination[0]);
    // The default must be a drive letter, a colon, a backslash, a word and a trailing backslash,
    // for example c:\setup\.
    assertTrue(destination[2].matches("[a-z]:\\\\\\w+\\\\"));
    assertError("Empty input not accepted!", 1, dialogs);
    // The literal holds c:\setup\\jars with a doubled backslash; destination errors expect exit
    // code 0, while site errors expect 1.
    assertError("Corrupted input not accepted!", 0, run(SITE, "c:\\setup\\\\jars"));
    assertError("Incorrect disk drive choosen!", 0, run(SITE, "c:\\setup"));
  }
}
