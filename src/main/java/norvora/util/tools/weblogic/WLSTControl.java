/*
 * Builds WebLogic Scripting Tool (WLST) scripts as newline-separated command strings and runs each
 * one through a single embedded interpreter. main first reads settings from the "AppServer"
 * resource bundle, then reads command-line flags, then creates the interpreter. It then sends
 * control to one script builder, chosen by the -target value. All builders read the same static
 * fields, so both loading steps must finish before any builder runs. Every builder except
 * createDomain connects over t3 to localhost on the configured port, makes its edits in an edit
 * session, saves, and activates with block='true', so a server must already be running.
 */
package norvora.util.tools.weblogic;

import norvora.util.security.EncryptionUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import weblogic.management.scripting.utils.WLSTInterpreter;

/**
  * Interface to WLST scripts.
  */
public final class WLSTControl {

  // ___________________________________________________________________________
  private static final String kNewLine = "\n";

  /**
   * Appended straight after stTemplateJarLoc with no separator, so the -wlstemplate value must end
   * in a slash. For example, "C:\wls\" becomes "C:/wls/" and gives "C:/wls/wls.jar".
   */
  private static final String stTemplateJar = "wls.jar";

  /**
   * Created in main only after the settings are loaded; run calls exec on it, so run cannot be
   * called before main has set it.
   */
  private static WLSTInterpreter stInterpreter;

  /**
   * Read from the bundle key security.username. Used as the renamed domain user, as the connect
   * user and as the authenticator's AdminUsername.
   */
  private static String stUserName;

  /**
   * The result of EncryptionUtil.decryptPassword on the bundle's security.password value. It is
   * put into connect commands and into the domain user's Password.
   */
  private static String stPassword;

  /**
   * Taken unchanged from the -password flag and used only as the authenticator's AdminPassword.
   */
  private static String stEncryptedPassword;

  /**
   * Names both the domain directory under user_projects/domains and the SecurityConfiguration
   * MBean path segment.
   */
  private static String stNode;

  private static String stServerName;

  /**
   * Kept as text because it is spliced into scripts. createDomain also parses it to derive the SSL
   * port.
   */
  private static String stServerPort;

  /**
   * Boolean options default to false when their bundle key is absent. The String options below
   * stay null, and a null String suppresses the matching set command.
   */
  private static boolean stCheckIdentityOnly;

  private static boolean stUserRegistryEnabled;

  private static String stUserRegistryEnabledTypes;

  private static String stUserRegistryDisabledTypes;

  private static String stExcludeUsernames;

  private static String stExcludeUsernamesDelimiter;

  private static boolean stLoginTrace;

  /**
   * Backslashes are turned into forward slashes, so Windows paths can be placed inside quoted
   * script strings. The domain path is built as wlshome/../../user_projects/domains/node.
   */
  private static String stWLSHome;

  private static String stJavaHome;

  /**
   * Must be supplied with -target. If it is null, main's first equalsIgnoreCase call throws before
   * any script runs.
   */
  private static String stTarget;

  /**
   * Optional. It is only written to the authenticator when the runas.user key exists.
   */
  private static String stRunAsUser;

  private static String stTemplateJarLoc;

  // ___________________________________________________________________________
  /**
   * Constructor.
   */
  private WLSTControl() {
  }

  // ___________________________________________________________________________
  private static void createDomain() {
    // Builds an offline script that needs no server connection: it reads the template, sets the
    // user and admin server, adds SSL and writes the domain.
    StringBuffer commands = new StringBuffer();
    commands.append("readTemplate('" + stTemplateJarLoc
        + stTemplateJar + "')");
    commands.append(kNewLine);
    commands.append("setOption('JavaHome','" + stJavaHome + "')");
    commands.append(kNewLine);
    // This path names the template's own domain and its default user, so the cd must come before
    // that user's Name is changed.
    commands.append("cd('/Security/base_domain/User/weblogic')");
    commands.append(kNewLine);
    commands.append("set('Name','" + stUserName + "')");
    commands.append(kNewLine);
    commands.append("set('Password','" + stPassword + "')");
    commands.append(kNewLine);
    // The admin server is renamed to stServerName, so every later path, in this script and the
    // others, uses the new name.
    commands.append("cd('/Servers/AdminServer')");
    commands.append(kNewLine);
    commands.append("set('Name','" + stServerName + "')");
    commands.append(kNewLine);
    commands.append("set('ListenPort'," + stServerPort + ")");
    commands.append(kNewLine);
    // configure SSL listen-port assuming its current value +1,
    // create SSL Configuration
    commands.append("create('" + stServerName + "','SSL')");
    commands.append(kNewLine);
    commands.append("cd('/Servers/" + stServerName + "/SSL/" + stServerName
        + "')");
    commands.append(kNewLine);
    commands.append("set('Enabled', 'true')");
    commands.append(kNewLine);
    // SSL listens one port above the plain port; for example, 7001 gives 7002. A non-numeric port
    // throws NumberFormatException here, before run, so no part of the script executes.
    int sslport = Integer.parseInt(stServerPort) + 1;
    commands.append("set('ListenPort'," + sslport + ")");
    commands.append(kNewLine);

    // The domain folder is named after stNode, two levels above the WLS home.
    commands.append("writeDomain('" + stWLSHome + "/../../user_projects/domains/"
        + stNode + "')");
    commands.append(kNewLine);
    commands.append("closeTemplate()");
    commands.append(kNewLine);
    // Asks WLST to print the stack of its last error, so a failure earlier in the script becomes
    // visible in the output.
    commands.append("dumpStack()");
    commands.append(kNewLine);
    run(commands.toString());
  }

  // ___________________________________________________________________________
  private static void createSecuritySettings() {
    // Swaps the realm's authentication provider for the custom one and copies the optional
    // settings onto it, in a single edit session.
    StringBuffer commands = new StringBuffer();
    commands.append("connect('" + stUserName + "','" + stPassword
        + "', 't3://localhost:" + stServerPort + "')");
    commands.append(kNewLine);
    commands.append("edit()");
    commands.append(kNewLine);
    commands.append("startEdit()");
    commands.append(kNewLine);
    commands.append("cd('/SecurityConfiguration/" + stNode
        + "/Realms/myrealm')");
    commands.append(kNewLine);
    // The custom provider is created before the default one is deleted, so the realm always has an
    // authentication provider defined within the session.
    commands
        .append("create('myrealmNorvoraAuthenticator','norvora.util.security.NorvoraAuthenticator', 'AuthenticationProvider')");
    commands.append(kNewLine);
    commands
        .append("delete('DefaultAuthenticator','AuthenticationProvider')");
    commands.append(kNewLine);
    commands.append("cd('/SecurityConfiguration/" + stNode
        + "/Realms/myrealm/AuthenticationProviders/myrealmNorvoraAuthenticator')");
    commands.append(kNewLine);
    // REQUIRED means this provider must succeed for a login to succeed.
    commands.append("set('ControlFlag','REQUIRED')");
    commands.append(kNewLine);
    commands.append("set('AdminPassword','" + stEncryptedPassword + "')");
    commands.append(kNewLine);
    commands.append("set('AdminUsername','" + stUserName + "')");
    commands.append(kNewLine);
    // Java string concatenation turns the boolean into 'true' or 'false' inside the quotes.
    commands.append("set('CheckIdentityOnly','" + stCheckIdentityOnly + "')");
    commands.append(kNewLine);
    commands.append("set('UserRegistryEnabled','" + stUserRegistryEnabled + "')");
    commands.append(kNewLine);
    // Each optional setting is written only when its bundle key was present. Otherwise the
    // provider keeps whatever value it already has.
    if (stUserRegistryEnabledTypes != null) {
      commands.append("set('UserRegistryEnabledTypes','" + stUserRegistryEnabledTypes + "')");
      commands.append(kNewLine);
    }
    if (stUserRegistryDisabledTypes != null) {
      commands.append("set('UserRegistryDisabledTypes','" + stUserRegistryDisabledTypes + "')");
      commands.append(kNewLine);
    }
    if (stExcludeUsernames != null) {
      commands.append("set('ExcludeUsernames','" + stExcludeUsernames + "')");
      commands.append(kNewLine);
    }
    if (stExcludeUsernamesDelimiter != null) {
      commands.append("set('ExcludeUsernamesDelimiter','" + stExcludeUsernamesDelimiter + "')");
      commands.append(kNewLine);
    }
    commands.append("set('LoginTrace','" + stLoginTrace + "')");
    commands.append(kNewLine);        
    // appends if set
    if(stRunAsUser != null) {
      commands.append("set('RunAsUser','" + stRunAsUser + "')");
      commands.append(kNewLine);
    }
    commands.append("cd('/SecurityConfiguration/" + stNode
        + "/Realms/myrealm/UserLockoutManager/UserLockoutManager')");
    commands.append(kNewLine);
    // Turns off user lockout for the realm, so repeated failed logins do not lock accounts.
    commands.append("set('LockoutEnabled','false')");
    commands.append(kNewLine);
    commands.append("save()");
    commands.append(kNewLine);
    // block='true' makes activate wait until the changes are applied, so disconnect does not run
    // while activation is still in progress.
    commands.append("activate(block='true')");
    commands.append(kNewLine);
    commands.append("dumpStack()");
    commands.append(kNewLine);
    commands.append("disconnect()");
    commands.append(kNewLine);
    run(commands.toString());
  }

  // ___________________________________________________________________________
  private static void createDataSource() {
    // Creates a JDBC system resource, fills in its pool and driver settings, and targets it at the
    // admin server.
    StringBuffer commands = new StringBuffer();
    commands.append("connect('" + stUserName + "','" + stPassword
        + "', 't3://localhost:" + stServerPort + "')");
    commands.append(kNewLine);
    commands.append("edit()");
    commands.append(kNewLine);
    commands.append("cd('Servers/" + stServerName + "')");
    commands.append(kNewLine);
    // cmo is the MBean at the current path, here the server. Storing it in the script variable
    // target lets addTarget use it after the cd back to the root.
    commands.append("target=cmo");
    commands.append(kNewLine);
    // Two levels up from Servers/<name> is the root, where the JDBCSystemResource is created.
    commands.append("cd('../..')");
    commands.append(kNewLine);
    commands.append("startEdit()");
    commands.append(kNewLine);
    // create datasource named MedRecPool-Oracle
    commands.append("jdbcSR = create('MedRecPool-Oracle',"
        + "'JDBCSystemResource')");
    commands.append(kNewLine);
    // get the JDBCResource object for the DataSource just created
    commands.append("theJDBCResource = jdbcSR.getJDBCResource()");
    commands.append(kNewLine);
    // set the name of the datasource
    commands.append("theJDBCResource.setName('MedRecPool-Oracle')");
    commands.append(kNewLine);
    // set the name again, to 'jdbc/curamb'
    commands.append("theJDBCResource.setName('jdbc/curamb')");
    commands.append(kNewLine);
    // get a reference to the connection pool parameters
    commands
        .append("connectionPoolParams = theJDBCResource.getJDBCConnectionPoolParams()");
    commands.append(kNewLine);
    // Connection Pool Parameters
    commands.append("connectionPoolParams.setMaxCapacity(10)");
    commands.append(kNewLine);
    commands.append("connectionPoolParams.setInitialCapacity(4)");
    commands.append(kNewLine);
    commands.append("connectionPoolParams.setLoginDelaySeconds(1)");
    commands.append(kNewLine);
    // A value of 900 seconds means idle connections are checked for shrinking every 15 minutes,
    // down toward the initial capacity of 4.
    commands.append("connectionPoolParams.setShrinkFrequencySeconds(900)");
    commands.append(kNewLine);
    commands.append("connectionPoolParams.setShrinkingEnabled(1)");
    commands.append(kNewLine);
    commands.append("connectionPoolParams.setTestConnectionsOnRelease(0)");
    commands.append(kNewLine);
    commands.append("connectionPoolParams.setTestTableName('dual')");
    commands.append(kNewLine);
    // get a reference to the JDBC driver parameters
    commands.append("driverParams = theJDBCResource.getJDBCDriverParams()");
    commands.append(kNewLine);
    // set the parameters
    commands.append("driverParams."
        + "setDriverName('oracle.jdbc.OracleDriver')");
    commands.append(kNewLine);
    commands.append("driverParams.setUrl("
        + "'jdbc:oracle:thin:@dbhost.example:1531:orcl')");
    commands.append(kNewLine);
    commands.append("driverParams.setPassword('<db-password>')");
    commands.append(kNewLine);
    // get a reference to the driver properties
    commands.append("driverProperties = driverParams.getProperties()");
    commands.append(kNewLine);
    // create a new property
    commands.append("proper = driverProperties.createProperty('medrec')");
    commands.append(kNewLine);
    // set its name and value
    commands.append("proper.setName('user')");
    commands.append(kNewLine);
    commands.append("proper.setValue('scott')");
    commands.append(kNewLine);
    // add the target for the datasource
    commands.append("jdbcSR.addTarget(target)");
    commands.append(kNewLine);
    commands.append("save()");
    commands.append(kNewLine);
    commands.append("activate(block='true')");
    commands.append(kNewLine);
    run(commands.toString());
  }

  // ___________________________________________________________________________
  /**
   * Main method.
   * @param arguments
   *          Arguments.
   */
  public static void main(String[] arguments) {
    // The order matters: bundle values first, then command-line flags, then the interpreter. Each
    // builder relies on all of these being set before it runs.
    loadProperties();
    parseArguments(arguments);
    stInterpreter = new WLSTInterpreter();

    // Target names are matched ignoring case. A value that matches none of them throws
    // RuntimeException, and no script is run.
    if (stTarget.equalsIgnoreCase("createdomain")) {
      createDomain();
    } else if (stTarget.equalsIgnoreCase("createdatasource")) {
      createDataSource();
    } else if (stTarget.equalsIgnoreCase("configuresecurity")) {
      createSecuritySettings();
    } else if (stTarget.equalsIgnoreCase("configuretestsslcert")) {
      createCustomKeystoreTrustKsSSLSettings();
    } else if ("configurewebserverplugin".equalsIgnoreCase(stTarget)) {
      configureWebServerPlugin();
    } else {
      throw new RuntimeException("Unknown target.");
    }
  }

  // ___________________________________________________________________________
  /**
   * Configure WebServer plugin.
   */
  private static void configureWebServerPlugin() {
    // Turns on the server's WeblogicPluginEnabled flag in a short edit session.
    StringBuilder commands = new StringBuilder();
    commands.append("connect('" + stUserName + "','" + stPassword
        + "', 't3://localhost:" + stServerPort + "')");
    commands.append(kNewLine);
    commands.append("edit()");
    commands.append(kNewLine);
    commands.append("cd('/Servers/" + stServerName + "')");
    commands.append(kNewLine);
    commands.append("startEdit()");
    commands.append(kNewLine);
    commands.append("set('WeblogicPluginEnabled', true)");
    commands.append(kNewLine);
    commands.append("save()");
    commands.append(kNewLine);
    commands.append("activate(block='true')");
    commands.append(kNewLine);
    commands.append("dumpStack()");
    commands.append(kNewLine);
    commands.append("disconnect()");
    commands.append(kNewLine);
    run(commands.toString());
  }

  // ___________________________________________________________________________
  private static void createCustomKeystoreTrustKsSSLSettings() {
    // Switches the server to a custom identity keystore and a custom trust keystore. Both point to
    // the same JKS file in the domain directory.
    StringBuilder commands = new StringBuilder();
    commands.append("connect('" + stUserName + "','" + stPassword
        + "', 't3://localhost:" + stServerPort + "')");
    commands.append(kNewLine);
    commands.append("edit()");
    commands.append(kNewLine);
    commands.append("cd('/Servers/" + stServerName + "')");
    commands.append(kNewLine);
    commands.append("startEdit()");
    commands.append(kNewLine);
    // KeyStores must be set to the custom mode, or the CustomIdentity and CustomTrust file
    // settings below have no effect.
    commands.append("set('KeyStores', 'CustomIdentityAndCustomTrust')");
    commands.append(kNewLine);
    commands.append("set('CustomTrustKeyStorePassPhrase', 'changeit')");
    commands.append(kNewLine);
    commands.append("set ('CustomTrustKeyStoreType', 'JKS')");
    commands.append(kNewLine);
    commands
        .append("set('CustomIdentityKeyStoreFileName','"
            + stWLSHome
            + "/../../user_projects/domains/"
            + stNode + "/testtrustkeyfile.jks')");
    commands.append(kNewLine);
    commands.append("set ('CustomIdentityKeyStorePassPhrase', 'changeit')");
    commands.append(kNewLine);
    commands.append("set ('CustomIdentityKeyStoreType', 'JKS')");
    commands.append(kNewLine);
    commands.append("set('CustomTrustKeyStoreFileName', '" + stWLSHome + "/../../user_projects/domains/"
        + stNode + "/testtrustkeyfile.jks')");
    commands.append(kNewLine);
    // This first save records the keystore settings. The SSL settings after it join the same edit
    // session and are activated together with them.
    commands.append("save()");
    commands.append(kNewLine);

    // This is the SSL MBean path that createDomain creates under the renamed server.
    commands.append("cd('/Servers/" + stServerName + "/SSL/" + stServerName
        + "')");
    commands.append(kNewLine);
    commands.append("set ('ServerPrivateKeyAlias', 'curamkey')");
    commands.append(kNewLine);
    commands.append("set ('ServerPrivateKeyPassPhrase', 'changeit')");
    commands.append(kNewLine);

    commands.append("save()");
    commands.append(kNewLine);
    commands.append("activate(block='true')");
    commands.append(kNewLine);
    commands.append("dumpStack()");
    commands.append(kNewLine);
    commands.append("disconnect()");
    commands.append(kNewLine);

    run(commands.toString());
  }

  // ___________________________________________________________________________
  private static void loadProperties() {
    try {
      // The bundle is looked up by base name on the classpath. The five keys read first are
      // required.
      ResourceBundle resourceBundle = ResourceBundle.getBundle("AppServer");
      stUserName = resourceBundle.getString("security.username");
      // A missing required key jumps to the outer catch. Every field after it stays at its
      // default, and scripts then contain the text "null".
      stPassword = EncryptionUtil.decryptPassword(resourceBundle
          .getString("security.password"));
      stNode = resourceBundle.getString("node.name");
      stServerName = resourceBundle.getString("norvora.server.name");
      stServerPort = resourceBundle.getString("norvora.server.port");

      // Each optional key has its own try block, so a missing key leaves only that field at its
      // default and does not stop the keys after it.
      try {
        stRunAsUser = resourceBundle.getString("runas.user");
      } catch (MissingResourceException mre) {
        // run as user not specified
      }

      try {
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other value
        // gives false.
        stCheckIdentityOnly = Boolean.parseBoolean(resourceBundle.getString("norvora.security.check.identity.only"));
      } catch (MissingResourceException mre) {
        // property not being set so default to false
      }      
      try {
        stUserRegistryEnabled = Boolean.parseBoolean(resourceBundle.getString("norvora.security.user.registry.enabled"));
      } catch (MissingResourceException mre) {
        // property not being set so default to false
      }
      try {
        stExcludeUsernames = resourceBundle.getString("norvora.security.excludeUsernames");
      } catch (MissingResourceException mre) {
        // property not being set so left unset
      }
      try {
        stExcludeUsernamesDelimiter = resourceBundle.getString("norvora.security.excludeUsernamesDelimiter");
      } catch (MissingResourceException mre) {
        // property not being set so left unset
      }
      try {
        stUserRegistryEnabledTypes = resourceBundle.getString("norvora.security.user.registry.enabled.types");
      } catch (MissingResourceException mre) {
        // property not being set so left unset
      }
      try {
        stUserRegistryDisabledTypes = resourceBundle.getString("norvora.security.user.registry.disabled.types");
      } catch (MissingResourceException mre) {
        // property not being set so left unset
      }
      try {
        stLoginTrace = Boolean.parseBoolean(resourceBundle.getString("norvora.security.login.trace"));
      } catch (MissingResourceException mre) {
        // property not being set so default to false
      }
    } catch (Exception e) {
      // Errors are printed and then ignored. main goes on and runs the script with whatever fields
      // were loaded.
      e.printStackTrace();
    }
  }

  // ___________________________________________________________________________
  private static void parseArguments(String[] arguments) {
    // Each recognized flag uses the next element as its value by advancing i. A flag given as the
    // last argument throws ArrayIndexOutOfBoundsException. Unrecognized tokens are skipped, and if
    // a flag is repeated the last value wins.
    for (int i = 0; i < arguments.length; i++) {
      if (arguments[i].equalsIgnoreCase("-target")) {
        stTarget = arguments[++i];
      } else if (arguments[i].equalsIgnoreCase("-javahome")) {
        stJavaHome = arguments[++i].replace('\\', '/');
      } else if (arguments[i].equalsIgnoreCase("-wlshome")) {
        stWLSHome = arguments[++i].replace('\\', '/');
      } else if (arguments[i].equalsIgnoreCase("-password")) {
        // The password is not converted like the paths, so any backslashes in it are kept.
        stEncryptedPassword = arguments[++i];
      } else if (arguments[i].equalsIgnoreCase("-wlstemplate")) {
        stTemplateJarLoc = arguments[++i].replace('\\', '/');
      }
    }
  }

  // ___________________________________________________________________________
  /**
   * Runs the specified command.
   * @param line
   *          Command to be run.
   */
  private static void run(String line) {
    // The whole multi-line script is passed to the interpreter in one exec call, and its commands
    // run in order.
    stInterpreter.exec(line);
  }
}
