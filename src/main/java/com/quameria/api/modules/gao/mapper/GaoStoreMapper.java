/*
 * Finds a user's store id in the gao_store_user link table.
 */
package com.quameria.api.modules.gao.mapper;

import org.apache.ibatis.annotations.Select;

/**
 * 告氏门店
 */
public interface GaoStoreMapper {

    @Select("SELECT `store_id` FROM `gao_store_user` WHERE `user_id` = #{userId}")
    String selectBelongIdByUserId(String userId);
}
