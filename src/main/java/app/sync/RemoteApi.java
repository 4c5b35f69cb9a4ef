package app.sync;

import java.util.Arrays;
import java.util.List;

/**
 * The maker's server API. Here only the names of the reference tables the server supplies, which
 * DbSchema drops before they are downloaded again; the calls themselves come with the server part.
 */
public abstract class RemoteApi {

    public static List<String> getTableNames() {
        return Arrays.asList("mfgsepc", "faultdescription", "xdrpara", "xdrmod", "basesm", "pda_pwd", "desspec");
    }
}
