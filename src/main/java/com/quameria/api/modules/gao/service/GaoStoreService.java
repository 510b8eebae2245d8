package com.quameria.api.modules.gao.service;

/**
 * 告氏门店
 */
public interface GaoStoreService {

    /**
     * 获取当前登录用户所属门店 ID（非空）
     *
     * @return 门店 ID
     */
    String getBelongIdByRequiredLoginUserId();
}
