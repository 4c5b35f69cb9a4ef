/*
 * Declares the storage operations the rest of the program needs: saving log, fault, operation and
 * statistics records, reading the user and task lists by a string key, checking a table, and
 * closing storage. DataRepository implements it over two SQLite helpers.
 */
package data.local;

import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;

import java.util.List;

public interface DataAccess {

    boolean saveAll(List list);

    void close();

    boolean saveParaModifyLog(ParaModifyLog paraModifyLog);

    boolean checkTable(Class table);

    boolean saveConnectError(ConnectErrorLog connectErrorLog);

    boolean saveAllFaults(List entityList);

    User getUser();

    boolean saveAllOperations(List entityList);

    List getWriteTasks(String keys);

    List getReadTasks(String mfg);

    boolean saveConnectLog(ConnectLog connectLog);

    boolean saveStatistics(StatisticalData statisticalData);
}
