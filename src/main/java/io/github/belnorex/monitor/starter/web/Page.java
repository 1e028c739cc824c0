package io.github.belnorex.monitor.starter.web;

import java.util.List;

import lombok.Data;

/**
 * 分页结果
 */
@Data
public class Page<T> {

    /**
     * Page number, from 1
     */
    private int pageNum;

    private int pageSize;

    /**
     * Every matching record, not only this page's
     */
    private long total;

    private List<T> records;
}
