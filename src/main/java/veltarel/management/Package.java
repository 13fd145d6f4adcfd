package veltarel.management;

import java.sql.SQLException;

import veltarel.dictionary.NoRowInTbInfoFoundException;

/**
 * This class represent all VELTAREL packages as java objects.<br/>
 * Use the static object to get this package.
 */
public class Package extends AbstractPackageObject {

    // Static object
    public final static Package DataCheck = new PackageDataCheck();
    /**
     * Each constant is a subclass instance, so calling deploy on it runs that subclass's own drop,
     * create and compile steps.
     */
    public final static Package TBPointNumber = new PackageTBPointNumber();
    // The name of this package
    private final String _name;

    /**
     * Creates a package with the given name.
     */
    public Package(String name) {
        this._name = name;
    }

    /**
     * Returns the name of this package
     */
    public String getName() {
        return _name;
    }
    
     /**
      * The base version does nothing. Only overriding subclasses create database objects.
      */
     public void deploy() throws SQLException, ManagementException, NoRowInTbInfoFoundException {
     }
}
