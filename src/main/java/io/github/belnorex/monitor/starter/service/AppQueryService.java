package io.github.belnorex.monitor.starter.service;

import java.util.List;

/**
 * 应用查询服务
 */
public interface AppQueryService {

    /**
     * @return the distinct names of the applications that stored records, sorted
     */
    List<String> queryAllAppNames();
}
