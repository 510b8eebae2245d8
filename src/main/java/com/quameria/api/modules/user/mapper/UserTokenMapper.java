/*
 * Maps login tokens to user ids, one row per issued token, so a user can hold several sessions at
 * once.
 */
package com.quameria.api.modules.user.mapper;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 登录 Token
 */
public interface UserTokenMapper {

    @Insert("INSERT INTO `user_token` (`token`, `user_id`) VALUES (#{token}, #{userId})")
    void insert(@Param("token") String token, @Param("userId") String userId);

    /**
     * Returns null when the token is unknown or has been removed by logout or deactivation.
     */
    @Select("SELECT `user_id` FROM `user_token` WHERE `token` = #{token}")
    String selectUserId(String token);

    @Delete("DELETE FROM `user_token` WHERE `token` = #{token}")
    void delete(String token);

    /**
     * Removes every session of the user; deactivation uses this to log the account out everywhere.
     */
    @Delete("DELETE FROM `user_token` WHERE `user_id` = #{userId}")
    void deleteByUserId(String userId);
}
