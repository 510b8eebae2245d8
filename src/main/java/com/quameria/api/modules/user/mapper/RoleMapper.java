/*
 * SQL for module-scoped roles: creating a role when it is absent, and counting a user's roles
 * among a set of codes.
 */
package com.quameria.api.modules.user.mapper;

import com.quameria.api.bean.ModuleCode;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 角色
 */
public interface RoleMapper {

    /**
     * The id comes from the database's UUID() with the dashes removed. A repeat call is ignored
     * when it clashes with an existing key.
     */
    @Insert("INSERT IGNORE INTO `role` (`id`, `module_code`, `code`) VALUES (REPLACE(UUID(), '-', ''), #{moduleCode}, #{code})")
    void insertIfAbsent(@Param("moduleCode") ModuleCode moduleCode, @Param("code") String code);

    /**
     * A count above zero means the user holds at least one listed code in that module. RoleChecker
     * skips this call when the code list is empty.
     */
    @Select("<script>SELECT COUNT(*) FROM `user_role` ur JOIN `role` r ON r.`id` = ur.`role_id`"
            + " WHERE ur.`user_id` = #{userId} AND r.`module_code` = #{moduleCode} AND r.`code` IN"
            + " <foreach collection='codes' item='code' open='(' separator=',' close=')'>#{code}</foreach></script>")
    long countUserRole(@Param("userId") String userId, @Param("moduleCode") ModuleCode moduleCode, @Param("codes") String[] codes);
}
