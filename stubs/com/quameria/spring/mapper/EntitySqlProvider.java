package com.quameria.spring.mapper;

import com.quameria.spring.annotation.table.AutoUUID;
import com.quameria.spring.annotation.table.Id;
import com.quameria.spring.annotation.table.Transient;
import com.quameria.spring.bean.Page;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.ibatis.builder.annotation.ProviderContext;
import org.springframework.core.ResolvableType;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the maker's SQL builder: the table is the entity class name in snake_case, each
 * field that is not static or {@link Transient} a snake_case column, and every value a parameter.
 */
public class EntitySqlProvider {

    public String insert(Object entity, ProviderContext context) {
        List<Field> fields = fields(entityClass(context));
        for (Field field : fields) {
            if (field.isAnnotationPresent(AutoUUID.class) && ReflectionUtils.getField(field, entity) == null) {
                ReflectionUtils.setField(field, entity, UUID.randomUUID().toString().replace("-", ""));
            }
        }
        return "INSERT INTO " + table(context) + " (" + fields.stream().map(f -> column(f)).collect(Collectors.joining(", "))
                + ") VALUES (" + fields.stream().map(f -> "#{" + f.getName() + "}").collect(Collectors.joining(", ")) + ")";
    }

    public String selectById(ProviderContext context) {
        return "SELECT * FROM " + table(context) + " WHERE " + column(idField(context)) + " = #{id}";
    }

    public String update(ProviderContext context) {
        Field id = idField(context);
        return "UPDATE " + table(context) + " SET " + fields(entityClass(context)).stream().filter(f -> f != id)
                .map(f -> column(f) + " = #{" + f.getName() + "}").collect(Collectors.joining(", "))
                + " WHERE " + column(id) + " = #{" + id.getName() + "}";
    }

    public String delete(ProviderContext context) {
        return "DELETE FROM " + table(context) + " WHERE " + column(idField(context)) + " = #{id}";
    }

    public String selectAllByExample(Object example, ProviderContext context) {
        return "SELECT * FROM " + table(context) + where(example, "", context);
    }

    public String countByExample(Object example, ProviderContext context) {
        return "SELECT COUNT(*) FROM " + table(context) + where(example, "", context);
    }

    public String selectPage(Page<?> page, ProviderContext context) {
        return "SELECT * FROM " + table(context) + where(page.getEqualsExample(), "equalsExample.", context)
                + " ORDER BY " + column(idField(context)) + " LIMIT #{size} OFFSET #{offset}";
    }

    /**
     * One equality condition for each non-null field of the example.
     */
    private String where(Object example, String prefix, ProviderContext context) {
        if (example == null) {
            return "";
        }
        List<String> conditions = new ArrayList<>();
        for (Field field : fields(entityClass(context))) {
            if (ReflectionUtils.getField(field, example) != null) {
                conditions.add(column(field) + " = #{" + prefix + field.getName() + "}");
            }
        }
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private static Class<?> entityClass(ProviderContext context) {
        return ResolvableType.forClass(context.getMapperType()).as(BaseMapper.class).getGeneric(0).resolve();
    }

    private static String table(ProviderContext context) {
        return "`" + snakeCase(entityClass(context).getSimpleName()) + "`";
    }

    private static String column(Field field) {
        return "`" + snakeCase(field.getName()) + "`";
    }

    private static Field idField(ProviderContext context) {
        return fields(entityClass(context)).stream().filter(f -> f.isAnnotationPresent(Id.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no @Id field in " + entityClass(context)));
    }

    /**
     * The column fields of the class and its superclasses; a field redeclared in a subclass counts once.
     */
    private static List<Field> fields(Class<?> type) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Transient.class)) {
                    ReflectionUtils.makeAccessible(field);
                    fields.putIfAbsent(field.getName(), field);
                }
            }
        }
        return new ArrayList<>(fields.values());
    }

    private static String snakeCase(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }
}
