/*
 * Wraps one xUtils DbManager as a shared database access point reached by client(). setup must run
 * before any query: it opens the database named AppConfig.DB_NAME in the app's databases directory
 * at schema version 1. The find methods build selectors on the mapped class and return lists or
 * single objects, and the save methods write entities back. Query and save methods pass every
 * DbException on to the caller.
 */
package mo.gov.gcs.yearbook.helpers;

import android.content.Context;

import java.io.File;
import java.util.List;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class Octopus {
  /**
   * Static, so all callers share one handle; it stays null until setup succeeds.
   */
  private static DbManager _db;

  private static Octopus _instance = new Octopus();
  private Context _ctx;

  private Octopus() {
    _db = null;
    _ctx = null;
  }

  public static Octopus client() {
    return _instance;
  }

  public void setup(final Context ctx) {
    _ctx = ctx.getApplicationContext();

    try {
      DbManager.DaoConfig config = new DbManager.DaoConfig()
                                                  .setDbDir(new File("/data/data/" + _ctx.getPackageName() + "/databases/"))
                                                  .setDbName(AppConfig.DB_NAME)
                                                  .setDbVersion(1);

      // If getDb throws, the stack trace is printed and _db keeps its previous value, which is
      // null on a first call.
      _db = x.getDb(config);
    } catch (DbException e) {
      e.printStackTrace();
    }
  }

  public List findAll(Class cls) throws DbException {
    return _db.findAll(cls);
  }

  public List findAllOrder(Class cls, String orderByColName, boolean desc) throws DbException {
    return _db.selector(cls).orderBy(orderByColName, desc).findAll();
  }

  public List findAllWith(Class cls, String whereColName, Object value) throws DbException {
    SimpleLog.warn("findAllWith cls: " + cls.getName());
    return _db.selector(cls).where(whereColName,"=",value).findAll();
  }

  public List findAllWithOrder(Class cls, String whereColName, Object value, String orderByColName, boolean desc) throws DbException {
    return _db.selector(cls).where(whereColName, "=", value).orderBy(orderByColName, desc).findAll();
  }
  public List findAllLikeOrder(Class cls, String whereColName, Object value, String orderByColName, boolean desc) throws DbException {
    // The value goes in as the LIKE pattern exactly as given, so the caller supplies any % or _
    // wildcards.
    return _db.selector(cls).where(whereColName, "LIKE", value).orderBy(orderByColName, desc).findAll();
  }

  public <T> T findFirstWith(Class<T> cls, String whereColName, Object value) throws DbException {
    return _db.selector(cls).where(whereColName, "=", value).findFirst();
  }

  public Object findFirstOrder(Class cls, String orderByColName, boolean desc) throws DbException {
    // The where clause compares event_at with null whatever cls is, so the table mapped by cls
    // must have an event_at column.
    return _db.selector(cls).where("event_at", "<>", null).orderBy(orderByColName, desc).findFirst();
  }

  public <T> T findFirstWith(Class<T> cls, WhereBuilder where) throws DbException {
    return _db.selector(cls).where(where).findFirst();
  }

  public Object findAllCustom(Class cls, WhereBuilder where) throws DbException {
    return _db.selector(cls).where(where).findAll();
  }

  public void saveOrUpdateAll(List<?> objs) throws DbException {
    // Each object is written by its own call. If one call throws, the objects before it stay
    // written and the ones after it are skipped.
    for(Object obj : objs) {
      _db.saveOrUpdate(obj);
    }
  }

  public void saveOrUpdate(Object obj) throws DbException {
    _db.saveOrUpdate(obj);
  }

  public void save(Object obj) throws DbException {
    _db.save(obj);
  }
}
