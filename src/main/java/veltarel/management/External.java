package veltarel.management;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import veltarel.util.DbConn;

/**
 * Provides some methods plugins can used to execute internal code
 */
public class External {

    /**
     * These values are static and are set by main before the target method runs, so code it calls
     * can read the login through the getters below.
     */
    private static boolean _externalCall = false;
    private static String _dbHost = "";
    private static String _dbInstance = "";
    private static String _dbUsername = "";
    private static String _dbUserpassword = "";

    

    /**
     * Run External from commandline
     * 
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        Class cls = null, argsCls[] = null;
        Method method = null;

        System.err.println("Veltarel3.jar external interface.");
        // A single /H or -H argument, in any case, prints the usage line. Any other call with
        // fewer than six arguments only prints the version lines.
        if (args.length == 1 && ("/H".equalsIgnoreCase(args[0]) || "-H".equalsIgnoreCase(args[0])) ) {
            System.err.println("  Arguments: <host> <instance> <user> <password> <class> <method> <argument 1> ... <argument N>");
        } else if (args.length < 6) {
            System.err.println("  User data structure version: 7.00.26");
            System.err.println("  System structure version: 7.00.41");
        } else {
            try {
                External._externalCall = true;
                _dbHost         = args[0];
                _dbInstance     = args[1];
                _dbUsername     = args[2];
                _dbUserpassword = args[3];

                // Open and close a connection to verify the login
                DbConn.getConnection().close();

                // Find class
                cls = Class.forName(args[4]);

                // Copy the given parameter into the arguments
                argsCls = new Class[args.length - 6];
                // Every argument after the sixth is passed as a String. The target must therefore
                // be a public method with exactly that many String parameters; for example, eight
                // arguments need two String parameters.
                String callArgs[] = new String[args.length - 6];
                for (int i = 0; i < argsCls.length; i++) {
                    argsCls[i] = String.class;
                    callArgs[i] = args[i + 6];
                }

                // Call extern method
                method = cls.getMethod(args[5], argsCls);
                // The receiver is null, so the target method must be static.
                method.invoke(null, (Object[]) callArgs);

            } catch (SQLException e) {
                // The password is echoed as one asterisk per character, so the output shows its
                // length but not its value.
                char pwd[] = args[3].toCharArray();
                for (int i = 0; i < pwd.length; i++){
                    pwd[i] = '*';
                }
                System.err.println("  Database failure: " + args[0] + " " + args[1] + " " + args[2] + " " + new String(pwd));
            } catch (ClassNotFoundException e) {
                System.err.println("  Class not found: " + args[4]);
            } catch (NoSuchMethodException e) {
                System.err.println("  Method not found: " + args[5]);
            } catch (IllegalAccessException e) {
                System.err.println("  Method not accessible: " + args[5]);
            } catch (InvocationTargetException e) {
                System.err.print("  Exception occured: ");
                e.getTargetException().printStackTrace(System.err);
            } finally {
                // The flag is cleared on every path, so isExtenalCall is true only while main is
                // running the target.
                External._externalCall = false;
            }
        }
    }

    /**
     * Returns true while an external call is running.
     * 
     * @return True if this call is an external call
     */
    public static boolean isExtenalCall() {
        return External._externalCall;
    }

    /**
     * Returns the database server, set if this call is an external call.
     * 
     * @return Database server
     */
    public static String getDbHost() {
        return External._dbHost;
    }

    /**
     * Returns the database instance, set if this call is an external call.
     * 
     * @return Database instance
     */
    public static String getDbInstance() {
        return External._dbInstance;
    }

    /**
     * Returns the database user name, set if this call is an external call.
     * 
     * @return Database user name
     */
    public static String getDbUserName() {
        return External._dbUsername;
    }

    /**
     * Returns the database user password, set if this call is an external call.
     * 
     * @return Database user password
     */
    public static String getDbUserPassword() {
        return External._dbUserpassword;
    }

}
