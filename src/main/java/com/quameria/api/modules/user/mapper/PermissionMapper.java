/*
 * SQL for the permission model: permissions keyed by module and value, their links to roles, and a
 * check for whether a user holds a permission through any of their roles.
 */
package com.quameria.api.modules.user.mapper;

import com.quameria.api.bean.ModuleCode;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 权限与角色授权
 */
public interface PermissionMapper {

    /**
     * The database generates the id. INSERT IGNORE turns a repeat call into a no-op when the row
     * clashes with an existing key.
     */
    @Insert("INSERT IGNORE INTO `permission` (`id`, `module_code`, `value`, `name`) VALUES (REPLACE(UUID(), '-', ''), #{moduleCode}, #{value}, #{name})")
    void insertIfAbsent(@Param("moduleCode") ModuleCode moduleCode, @Param("value") String value, @Param("name") String name);

    /**
     * Joins one CORE role with one permission and inserts the pair; nothing is inserted when
     * either the role or the permission is missing. The role's module is fixed to CORE in the SQL.
     */
    @Insert("INSERT IGNORE INTO `role_permission` (`role_id`, `permission_id`) SELECT r.`id`, p.`id` FROM `role` r JOIN `permission` p"
            + " WHERE r.`module_code` = 'CORE' AND r.`code` = #{roleCode} AND p.`module_code` = #{moduleCode} AND p.`value` = #{value}")
    void grantToCoreRole(@Param("roleCode") String roleCode, @Param("moduleCode") ModuleCode moduleCode, @Param("value") String value);

    /**
     * A count above zero means the user holds at least one of the listed values through some role.
     * Callers check that the array is not empty first, because the foreach would otherwise produce
     * an empty IN list.
     */
    @Select("<script>SELECT COUNT(*) FROM `user_role` ur JOIN `role_permission` rp ON rp.`role_id` = ur.`role_id`"
            + " JOIN `permission` p ON p.`id` = rp.`permission_id`"
            + " WHERE ur.`user_id` = #{userId} AND p.`module_code` = #{moduleCode} AND p.`value` IN"
            + " <foreach collection='values' item='value' open='(' separator=',' close=')'>#{value}</foreach></script>")
    long countUserPermission(@Param("userId") String userId, @Param("moduleCode") ModuleCode moduleCode, @Param("values") String[] values);
}
