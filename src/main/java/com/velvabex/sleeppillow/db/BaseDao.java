package com.velvabex.sleeppillow.db;

import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;

/**
 * Common operations for the per-entity DAOs. The boolean results report success, not the number of
 * rows affected.
 */
interface BaseDao<T> {
    /**
     * 插入一条数据
     */
    public boolean insert(T baseDomain);

    /**
     * 插入多条数据
     */
    public boolean insert(List<T> datas);

    /**
     * 存在则覆盖插入一条数据
     */
    public boolean replace(T baseDomain);

    /**
     * 存在则覆盖插入多条数据
     */
    public boolean replace(List<T> datas);

    /**
     * 更新一条数据
     */
    public boolean update(T baseDomain);
    /**
     * 查询多个
     */
    public List<T> queryList();

    /**
     * 根据唯一id查找数据
     */
    public T queryById(Object id);

    /**
     * 查询
     *
     * @param orderBy 排序字段
     * @param descending 是否倒序
     */
    public List<T> queryList(String orderBy, boolean descending);

    /**
     * 查询 分页查询
     *
     * @param orderBy    排序字段
     * @param descending 是否倒序
     * @param page       第几页
     * @param limit      多少条
     */
    public List<T> queryList(String orderBy, boolean descending, int page, int limit);

    /**
     * Same as the paged query, narrowed by a condition. Callers here pass limit 0 (DownloadDao)
     * and 1 (OrderDao) with page 0.
     */
    public List<T> queryList(String orderBy, boolean descending, int page, int limit, WhereBuilder whereBuilder);


    /**
     * 删除全部
     */
    public boolean deleteAll();

    /**
     * 根据唯一id删除
     */
    public boolean deleteById(Object id);

}
