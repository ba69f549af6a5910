/*
 * Generic data-access object for one entity class that runs each xUtils DbManager operation
 * against the database handed out by the DaoManager singleton. Writes go through execute, which
 * turns a DbException into a logged error and a false return, so callers only ever see success or
 * failure. Reads catch the same exception and return null instead. The entity class given to the
 * constructor drives lookups, selectors and deletes, while writes take their table from the
 * objects passed in.
 */
package com.velvabex.sleeppillow.db;

import com.sum.xlog.core.XLog;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.Selector;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * BaseDao 经 DaoManager 的 DbManager 的实现
 */
public class BaseDaoImpl<T> implements BaseDao<T> {

    private static final String TAG = "BaseDaoImpl";

    /**
     * Class used by findById, selector and both deletes; fixed for the life of this DAO.
     */
    private Class<T> entityType;

    public BaseDaoImpl(Class<T> entityType) {
        this.entityType = entityType;
    }

    private interface DbAction {
        void run(DbManager db) throws DbException;
    }

    /**
     * Runs one action on the shared DbManager and returns true if it completes, or false after
     * logging if it throws DbException. The method string only labels the log entry.
     */
    private boolean execute(String method, DbAction action) {
        try {
            action.run(DaoManager.getInstance().getDbManager());
            return true;
        } catch (DbException e) {
            XLog.e(TAG, method, e);
            return false;
        }
    }

    /**
     * 已存在的数据会被更新
     */
    @Override
    public boolean insert(final T baseDomain) {
        return execute("insert", db -> db.saveOrUpdate(baseDomain));
    }

    @Override
    public boolean insert(final List<T> datas) {
        // Uses the same saveOrUpdate for every element and reports a single result for the whole
        // batch.
        return execute("insert", db -> db.saveOrUpdate(datas));
    }

    @Override
    public boolean replace(final T baseDomain) {
        return execute("replace", db -> db.replace(baseDomain));
    }

    @Override
    public boolean replace(final List<T> datas) {
        return execute("replace", db -> db.replace(datas));
    }

    @Override
    public boolean update(final T baseDomain) {
        return execute("update", db -> db.update(baseDomain));
    }

    @Override
    public List<T> queryList() {
        // Has no filter, order or limit, so it returns every row of the table, or null on error.
        return queryList(null, false, 0, 0, null);
    }

    @Override
    public T queryById(Object id) {
        try {
            // A failed query is logged and yields null, so callers must null-check the result.
            return DaoManager.getInstance().getDbManager().findById(entityType, id);
        } catch (DbException e) {
            XLog.e(TAG, "queryById", e);
            return null;
        }
    }

    @Override
    public List<T> queryList(String orderBy, boolean descending) {
        return queryList(orderBy, descending, 0, 0, null);
    }

    @Override
    public List<T> queryList(String orderBy, boolean descending, int page, int limit) {
        return queryList(orderBy, descending, page, limit, null);
    }

    /**
     * limit 为0时不限条数
     */
    @Override
    public List<T> queryList(String orderBy, boolean descending, int page, int limit, WhereBuilder whereBuilder) {
        try {
            Selector<T> selector = DaoManager.getInstance().getDbManager().selector(entityType);
            if (whereBuilder != null) {
                selector.where(whereBuilder);
            }
            if (orderBy != null) {
                selector.orderBy(orderBy, descending);
            }
            // Both page and limit are zero-based counts: page 2 with limit 10 gives offset 20,
            // which returns rows 21 to 30. When limit is 0 or negative, page is ignored and no
            // limit is applied.
            if (limit > 0) {
                selector.limit(limit).offset(page * limit);
            }
            return selector.findAll();
        } catch (DbException e) {
            XLog.e(TAG, "queryList", e);
            return null;
        }
    }

    @Override
    public boolean deleteAll() {
        // Deletes every row of this entity's table, not one object.
        return execute("deleteAll", db -> db.delete(entityType));
    }

    @Override
    public boolean deleteById(final Object id) {
        return execute("deleteById", db -> db.deleteById(entityType, id));
    }
}
