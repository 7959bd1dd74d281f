/*
 * Checks the WLST scripts that WLSTControl builds for each target by calling its main with
 * command-line options and capturing standard output, where WLSTInterpreter.exec prints each
 * script it receives. The script helper swaps System.out for a buffer, runs main and splits the
 * capture into lines that tests match exactly or search for. Targets that act on a running server
 * are expected to begin with a connect line. One test loads WLSTControl afresh through its own
 * class loader to check the defaults used when optional properties are absent.
 */
package norvora.util.tools.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs each target as a user does and reads the script that reached the
 * interpreter; the AppServer.properties of src/test/resources is loaded.
 */
public class WLSTControlTest {

  /**
   * Every call passes the same options, so expected values such as the template and domain paths
   * are derived from these arguments.
   */
  private static List<String> script(String target) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      WLSTControl.main(new String[] {"-target", target,
          "-javahome", "C:\\java\\jdk17", "-wlshome", "/opt/wls/server",
          "-wlstemplate", "/opt/wls/templates/", "-password", "ENC+pw=="});
    } finally {
      // Restoring System.out in finally keeps later output going to the console even when main
      // throws, as it does for an unknown target.
      System.setOut(out);
    }
    // Splitting on "\n" gives one element per script line, which the exact equality checks rely
    // on.
    return Arrays.asList(buffer.toString().split("\n"));
  }

  private static void assertConnects(List<String> lines) {
    // The expected password is not the -password argument 'ENC+pw==', which appears only in
    // set('AdminPassword',...), so connect does not take it from that argument.
    assertEquals("connect('admin','Secret-42', 't3://localhost:8001')",
        lines.get(0));
  }

  @Test
  public void createDomain() {
    List<String> lines = script("createdomain");
    // The template path is the -wlstemplate value with wls.jar appended: '/opt/wls/templates/'
    // plus 'wls.jar'.
    assertEquals("readTemplate('/opt/wls/templates/wls.jar')", lines.get(0));
    // Backslashes in -javahome become forward slashes, so C:\java\jdk17 is expected as
    // C:/java/jdk17.
    assertTrue(lines.contains("setOption('JavaHome','C:/java/jdk17')"));
    assertTrue(lines.contains("set('Name','admin')"));
    assertTrue(lines.contains("set('Password','Secret-42')"));
    assertTrue(lines.contains("set('Name','TestServer')"));
    assertTrue(lines.contains("set('ListenPort',8001)"));
    assertTrue(lines.contains("set('ListenPort',8002)"));
    // The domain directory is -wlshome, then '/../../user_projects/domains/', then the domain name
    // TestDomain.
    assertTrue(lines.contains(
        "writeDomain('/opt/wls/server/../../user_projects/domains/TestDomain')"));
  }

  @Test
  public void configureSecurity() {
    List<String> lines = script("configuresecurity");
    assertConnects(lines);
    // Unlike connect, AdminPassword carries the -password argument exactly as it was passed.
    assertTrue(lines.contains("set('AdminPassword','ENC+pw==')"));
    assertTrue(lines.contains("set('AdminUsername','admin')"));
    assertTrue(lines.contains("set('CheckIdentityOnly','true')"));
    assertTrue(lines.contains("set('UserRegistryEnabled','true')"));
    assertTrue(lines.contains("set('UserRegistryEnabledTypes','internal')"));
    assertTrue(lines.contains("set('UserRegistryDisabledTypes','external')"));
    assertTrue(lines.contains("set('ExcludeUsernames','sysadmin;guest')"));
    assertTrue(lines.contains("set('ExcludeUsernamesDelimiter',';')"));
    assertTrue(lines.contains("set('LoginTrace','true')"));
    assertTrue(lines.contains("set('RunAsUser','batchuser')"));
  }

  @Test
  public void configureSecurityLeavesUnsetOptionsUnset() throws Exception {
    // a fresh class loader, so that its own AppServer.properties holds only
    // the required keys
    Path conf = Files.createTempDirectory("conf");
    // Only the required keys are written, so every optional security setting is absent.
    Files.writeString(conf.resolve("AppServer.properties"),
        "security.username=admin\nsecurity.password=vi76+kGJhxCxOeCHv8XE4I==\n"
        + "node.name=TestDomain\nnorvora.server.name=TestServer\n"
        + "norvora.server.port=8001\n");
    URL classes = WLSTControl.class.getProtectionDomain().getCodeSource()
        .getLocation();
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    // conf comes first in the URL list and the parent is the platform loader, not the application
    // loader, so both WLSTControl and its AppServer.properties resolve from these two locations
    // rather than from the test classpath.
    try (URLClassLoader loader = new URLClassLoader(
        new URL[] {conf.toUri().toURL(), classes},
        ClassLoader.getPlatformClassLoader())) {
      // Reflection is needed because the class defined by this loader is distinct from the
      // WLSTControl imported here.
      loader.loadClass(WLSTControl.class.getName())
          .getMethod("main", String[].class).invoke(null, (Object)
              new String[] {"-target", "configuresecurity", "-password", "E"});
    } finally {
      System.setOut(out);
    }
    String script = buffer.toString();
    // With no LoginTrace property the option falls back to false, and no unset value may be
    // printed as the word null.
    assertTrue(script.contains("set('LoginTrace','false')"));
    assertFalse(script.contains("null"));
  }

  @Test
  public void createDataSource() {
    List<String> lines = script("createdatasource");
    assertConnects(lines);
    assertTrue(lines.contains("cd('Servers/TestServer')"));
    assertTrue(lines.contains("jdbcSR.addTarget(target)"));
  }

  @Test
  public void configureTestSslCert() {
    List<String> lines = script("configuretestsslcert");
    assertConnects(lines);
    assertTrue(lines.contains("cd('/Servers/TestServer/SSL/TestServer')"));
    assertTrue(lines.contains("set('KeyStores', 'CustomIdentityAndCustomTrust')"));
  }

  @Test
  public void configureWebServerPlugin() {
    List<String> lines = script("configurewebserverplugin");
    assertConnects(lines);
    assertTrue(lines.contains("cd('/Servers/TestServer')"));
    assertTrue(lines.contains("set('WeblogicPluginEnabled', true)"));
  }

  @Test
  public void unknownTarget() {
    // main rejects a target name it does not recognise by throwing a RuntimeException.
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> script("deletedomain"));
    assertEquals("Unknown target.", e.getMessage());
  }
}
